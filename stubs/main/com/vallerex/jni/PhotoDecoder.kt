// Stand-in for the native ID-card photo decoder, which is not in this repository: it decodes the
// image bytes that the card holds with BitmapFactory and returns null when they are not an image.
package com.vallerex.jni

import android.graphics.Bitmap
import android.graphics.BitmapFactory

object PhotoDecoder {
    fun decode(data: ByteArray): Bitmap? = BitmapFactory.decodeByteArray(data, 0, data.size)
}
