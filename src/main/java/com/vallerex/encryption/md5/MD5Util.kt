/*
 * Hashes the UTF-8 bytes; %02x keeps leading zeros, so the output is always 32 characters.
 */
package com.vallerex.encryption.md5

import java.security.MessageDigest

/**
 * MD5 摘要，32 位小写十六进制
 */
object MD5Util {
    fun stringMD5(input: String): String =
        MessageDigest.getInstance("MD5").digest(input.toByteArray()).joinToString("") { "%02x".format(it) }
}
