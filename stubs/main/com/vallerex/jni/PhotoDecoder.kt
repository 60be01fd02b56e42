// Stand-in for the native ID-card photo decoder, which is not in this repository: it decodes the
// image bytes that the card holds with BitmapFactory and returns null when they are not an image
// (no PNG, JPEG, GIF, BMP or WebP signature; under Robolectric BitmapFactory does not fail).
package com.vallerex.jni

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.vallerex.utils.BytesUtils

object PhotoDecoder {
    private val signatures = listOf("89504E47", "FFD8FF", "47494638", "424D", "52494646")

    fun decode(data: ByteArray): Bitmap? =
        if (signatures.none { BytesUtils.bytesToHexString(data.copyOf(4)).startsWith(it) }) null
        else BitmapFactory.decodeByteArray(data, 0, data.size)
}
