/*
 * Converts between byte arrays and uppercase hex text and offers small byte-array helpers, all
 * static so Java callers can use them directly.
 */
package com.vallerex.utils

/**
 * 字节与十六进制字符串转换
 */
object BytesUtils {
    private const val HEX = "0123456789ABCDEF"

    /** 大写十六进制，无分隔符；null 得到 "" */
    @JvmStatic
    fun bytesToHexString(bytes: ByteArray?): String {
        if (bytes == null) return ""
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // Masking treats each byte as unsigned, so -1 gives FF and 10 gives 0A.
            val v = b.toInt() and 0xFF
            sb.append(HEX[v ushr 4]).append(HEX[v and 0x0F])
        }
        return sb.toString()
    }

    @JvmStatic
    fun bytesToHex(bytes: ByteArray): String = bytesToHexString(bytes)

    /** 忽略空白，大小写均可；空串得到空数组 */
    @JvmStatic
    fun hexStringToBytes(hex: String?): ByteArray {
        // Only spaces are removed. An odd-length string drops its last character because the
        // length halves downward, so ABC gives the single byte AB.
        val s = hex?.replace(" ", "")?.uppercase() ?: return ByteArray(0)
        val out = ByteArray(s.length / 2)
        for (i in out.indices) {
            out[i] = ((HEX.indexOf(s[i * 2]) shl 4) or HEX.indexOf(s[i * 2 + 1])).toByte()
        }
        return out
    }

    @JvmStatic
    fun hexToDec(hex: String): Int = hex.trim().toInt(16)

    /** null、空数组或全 0 都返回 true */
    @JvmStatic
    fun isByteArrayAllZero(bytes: ByteArray?): Boolean = bytes == null || bytes.all { it.toInt() == 0 }

    /**
     * start plus count is the exclusive end; a range past the array throws.
     */
    @JvmStatic
    fun subBytesByCount(src: ByteArray, start: Int, count: Int): ByteArray = src.copyOfRange(start, start + count)

    /** [begin, end) */
    @JvmStatic
    fun subBytesFromBeginToEnd(src: ByteArray, begin: Int, end: Int): ByteArray = src.copyOfRange(begin, end)

    @JvmStatic
    fun concatByteArray(a: ByteArray, b: ByteArray): ByteArray = a + b

    /** 4 字节大端 */
    @JvmStatic
    fun intToByteArray(i: Int): ByteArray =
        byteArrayOf((i ushr 24).toByte(), (i ushr 16).toByte(), (i ushr 8).toByte(), i.toByte())
}
