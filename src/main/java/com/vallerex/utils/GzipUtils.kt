/*
 * uncompress undoes the Base64, then the gzip, and reads the result as UTF-8 text; malformed input
 * throws.
 */
package com.vallerex.utils

import android.util.Base64
import java.util.zip.GZIPInputStream

/**
 * 服务器返回的压缩数据：Base64(gzip(文本))
 */
object GzipUtils {
    fun uncompress(data: String): String =
        GZIPInputStream(Base64.decode(data, Base64.DEFAULT).inputStream()).use { String(it.readBytes(), Charsets.UTF_8) }
}
