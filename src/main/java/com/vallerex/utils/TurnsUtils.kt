/*
 * Formatting helpers: dates by pattern, masked ID numbers for logs, and random device serials.
 */
package com.vallerex.utils

import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 格式转换
 */
object TurnsUtils {
    fun convertToString(date: Date, pattern: String): String = SimpleDateFormat(pattern, Locale.CHINA).format(date)

    /** 日志中只显示证件号的前 6 位和后 4 位 */
    fun getIDCardShort(id: String?): String {
        if (id == null) return ""
        if (id.length <= 10) return id
        // An 18-character number keeps 6 leading and 4 trailing characters with 8 asterisks
        // between them; numbers of 10 characters or fewer are returned whole.
        return id.substring(0, 6) + "*".repeat(id.length - 10) + id.substring(id.length - 4)
    }

    /** 随机 6 字节设备序列号（12 位十六进制），不以 FFFFFFFF / 00000000 开头 */
    fun randomDeviceSn(): String {
        val random = SecureRandom()
        while (true) {
            val bytes = ByteArray(6)
            random.nextBytes(bytes)
            val sn = BytesUtils.bytesToHexString(bytes)
            // A rejection needs the first 4 bytes to match, so a retry is rare.
            if (!sn.startsWith("FFFFFFFF") && !sn.startsWith("00000000")) return sn
        }
    }
}
