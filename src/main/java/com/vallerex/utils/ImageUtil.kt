package com.vallerex.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.vallerex.jni.PhotoDecoder

/**
 * 身份证照片转 Bitmap
 */
object ImageUtil {
    /** 卡内照片数据，本地解码 */
    fun getBitmap(data: ByteArray?): Bitmap? = if (data == null || data.isEmpty()) null else PhotoDecoder.decode(data)

    /** 服务器已解码的图片数据 */
    fun getBitmapNoDecode(data: ByteArray?): Bitmap? =
        if (data == null || data.isEmpty()) null else BitmapFactory.decodeByteArray(data, 0, data.size)
}
