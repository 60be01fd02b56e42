/*
 * Builds serial command frames, sends them through one shared SerialManager and splits each reply
 * into a type byte and a payload. It also computes a weighted check digit. sendCommandAndParse
 * chains buildFrame, sendCommand and parseResponse. A send exception becomes an empty reply, which
 * parseResponse turns into a (null, null) pair.
 */
package app.idcard.reader

import com.vallerex.serial.SerialManager
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.LogUtils

class IdCardReader {

    companion object {
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { IdCardReader() }
    }

    val serialManager = SerialManager()

    /**
     * A character's index is its value: '0'..'9' map to 0..9 and 'A'..'Z' to 10..35.
     */
    private val alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"
    private val weights = intArrayOf(7, 3, 1)

    // Weighted (7-3-1) check digit; '<' filler characters are skipped
    fun computeCheckDigit(source: String): Int {
        return try {
            var sum = 0

            for (i in source.indices) {
                if (source[i] == '<') continue

                val value = alphabet.indexOf(source[i])
                // The weight follows the raw index, so a skipped '<' still advances the cycle. For
                // example, "12<3" gives 1*7 + 2*3 + 3*7 = 34, check digit 4.
                sum += value * weights[i % 3]
            }
            sum % 10
        } catch (e: Exception) {
            -1
        }
    }

    // Frame layout: 0xAA, length, 0x16, APDU
    fun buildFrame(apduByteArray: ByteArray): ByteArray {
        if (apduByteArray.isEmpty()) return byteArrayOf()

        val headerByteArray = byteArrayOf(0xAA.toByte())
        // The length counts the APDU plus the 0x16 byte. For example, a 5-byte APDU gives length 6
        // and the frame AA 06 16 followed by the APDU. From 256 on, the hex is padded to four
        // digits and takes two bytes.
        val length = apduByteArray.size + 1
        val hex = Integer.toHexString(length)

        val lengthByte = if (length < 256) {
            BytesUtils.hexStringToBytes(if (hex.length < 2) "0$hex" else hex)
        } else {
            BytesUtils.hexStringToBytes(if (hex.length < 4) "0$hex" else hex)
        }

        return headerByteArray + lengthByte + 0x16.toByte() + apduByteArray
    }


    fun sendCommandAndParse(bytes: ByteArray, outtime: Int = 100): Pair<Byte?, ByteArray?> {
        val response = sendCommand(buildFrame(bytes), outtime)
        return parseResponse(response)
    }

    fun sendCommand(bytes: ByteArray, outtime: Int): ByteArray {
        return try {
            serialManager.sendWithReturn(bytes, outtime)
        } catch (e: Exception) {
            LogUtils.i("readcard", "sendWithReturn异常： ${e.message}")
            byteArrayOf()
        }
    }

    fun parseResponse(responseData: ByteArray?): Pair<Byte?, ByteArray?> {
        if (responseData == null) {
            return Pair(null, null)
        }
        try {
            if (responseData.size >= 3 && responseData[0] == 0xAA.toByte()) {
                // The length byte is read unsigned.
                val intDataLen = responseData[1].toInt().let { if (it < 0) it + 256 else it }
                val fileType = responseData[2]

                // The payload is copied from index 3 up to, but not including, the index given by
                // the length byte, so 0x07 yields bytes 3..6. A length of 3 or less yields 90 00
                // instead. A length beyond the array throws and gives (null, null).
                val dn = if (intDataLen - 3 > 0) {
                    responseData.copyOfRange(3, intDataLen)
                } else {
                    byteArrayOf(0x90.toByte(), 0x00)
                }
                return Pair(fileType, dn)
            }
        } catch (e: Exception) {
            LogUtils.e("readcard", "返回数据处理异常：${e.message}")
        }
        return Pair(null, null)
    }
}
