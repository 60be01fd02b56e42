/*
 * Turns ID-card photo bytes into a Bitmap, decoding them locally with PhotoDecoder or with
 * BitmapFactory. It returns null when photos are turned off or the data is empty, and otherwise
 * may blank out the white background.
 */
package com.vallerex.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import com.vallerex.constants.Constant
import com.vallerex.jni.PhotoDecoder

/**
 * 身份证照片转 Bitmap：buildNeedIdCardPhoto(false) 时不出照片；buildDelIdCardPhotoWhiteBg(true) 时白色背景变透明
 */
object ImageUtil {
    /** 卡内照片数据，本地解码 */
    fun getBitmap(data: ByteArray?): Bitmap? =
        if (!Constant.idCardPhoto || data == null || data.isEmpty()) null else delWhiteBg(PhotoDecoder.decode(data))

    /** 服务器已解码的图片数据 */
    fun getBitmapNoDecode(data: ByteArray?): Bitmap? =
        if (!Constant.idCardPhoto || data == null || data.isEmpty()) null else delWhiteBg(BitmapFactory.decodeByteArray(data, 0, data.size))

    /** 从四边连到的白色像素是背景，改为透明；其余像素不变 */
    private fun delWhiteBg(bitmap: Bitmap?): Bitmap? {
        if (bitmap == null || !Constant.delIdCardPhotoWhiteBg) return bitmap
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        // Seeds the search with every border pixel. Corners appear twice, which is harmless
        // because a cleared pixel fails the white test.
        val queue = ArrayDeque((0 until w).flatMap { listOf(it, (h - 1) * w + it) } + (0 until h).flatMap { listOf(it * w, it * w + w - 1) })
        while (queue.isNotEmpty()) {
            val i = queue.removeFirst()
            // Only exact opaque white counts, so off-white edges stay, as do white areas enclosed
            // by other colors.
            if (pixels[i] != Color.WHITE) continue
            pixels[i] = Color.TRANSPARENT
            val x = i % w
            if (x > 0) queue.add(i - 1)
            if (x < w - 1) queue.add(i + 1)
            // The index checks keep the fill inside the image: x bounds the left and right steps,
            // and i bounds the steps into the rows above and below.
            if (i >= w) queue.add(i - w)
            if (i < (h - 1) * w) queue.add(i + w)
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
    }
}
