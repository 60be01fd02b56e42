/*
 * Exchanges framed commands with a card reader over USB bulk transfers and reassembles replies
 * that span several 64-byte packets. The endpoints and connection are set from outside. While
 * connection is null, nothing is written and readChunk returns null, so sendAndReceive yields
 * (null, null).
 */
package app.idcard.reader.usb

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import com.vallerex.utils.BytesUtils
import java.io.ByteArrayOutputStream

class UsbCardReader {

    private val header = byteArrayOf(0x00, 0x6F)
    var inEndpoint: UsbEndpoint? = null
    var outEndpoint: UsbEndpoint? = null
    var connection: UsbDeviceConnection? = null

    companion object {
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { UsbCardReader() }
    }

    fun buildFrame(apduByteArray: ByteArray): ByteArray {
        if (apduByteArray.isEmpty()) return byteArrayOf()

        // The length counts the APDU plus the two header bytes and leads the frame. For example, a
        // 4-byte APDU gives 06 00 6F followed by the APDU.
        val length = apduByteArray.size + header.size
        val hex = Integer.toHexString(length)

        val lengthByte = if (length < 256) {
            BytesUtils.hexStringToBytes(if (hex.length < 2) "0$hex" else hex)
        } else {
            BytesUtils.hexStringToBytes(if (hex.length < 4) "0$hex" else hex)
        }

        return lengthByte + header + apduByteArray
    }

    fun sendAndReceive(bytes: ByteArray, outtime: Int): Pair<Byte?, ByteArray?> {
        return try {
            // The write uses a fixed 400 ms timeout and its result is not checked; outtime applies
            // only to reads.
            connection?.bulkTransfer(outEndpoint, bytes, bytes.size, 400)
            var readData = readChunk(64, outtime) ?: byteArrayOf()

            if (readData.isEmpty() || readData.size < 5) {
                return parseResponse(readData)
            }
            // The second byte gives the number of follow-up 64-byte packets
            var length = readData[1].toInt()
            if (length == 0) {
                return parseResponse(readData)
            }
            val byteArrayOutputStream = ByteArrayOutputStream()
            var index = 0
            // Trace for readData[1] = 2: the first packet adds bytes 5..63, the second adds 2..63,
            // and the third adds 2 up to readData[0] inclusive. Then length reaches -1 and the
            // loop stops.
            while (length >= 0) {
                if (index == 0) {
                    byteArrayOutputStream.write(readData.copyOfRange(5, 64))
                } else if (length == 0) {
                    byteArrayOutputStream.write(readData.copyOfRange(2, readData[0] + 1))
                } else if (length > 0) {
                    byteArrayOutputStream.write(readData.copyOfRange(2, 64))
                }
                index++
                length--
                if (length < 0) break
                // A failed follow-up read gives an empty array, indexing it throws, and the catch
                // returns (null, null).
                readData = readChunk(64, outtime) ?: byteArrayOf()
            }
            // Multi-packet replies always carry 0x70 as the type byte and skip the status check
            // done in parseResponse.
            Pair(0x70.toByte(), byteArrayOutputStream.toByteArray())
        } catch (e: Exception) {
            parseResponse(null)
        }
    }

    fun parseResponse(responseData: ByteArray?): Pair<Byte?, ByteArray?> {
        var result = Pair<Byte?, ByteArray?>(null, null)
        if (responseData != null) {
            try {
                // Byte 0 is the reply length (read unsigned), byte 2 is the type, and bytes 3-4
                // must be 90 00; otherwise the result stays (null, null).
                if (responseData.size >= 5) {
                    val ret = responseData[0].toInt().let { if (it < 0) it + 256 else it }
                    val fileType = responseData[2]
                    if (responseData[3] == 0x90.toByte() && responseData[4] == 0x00.toByte()) {
                        val realLen = ret - 4
                        if (realLen > 0) {
                            // Data runs from index 5 through index ret, so ret 0x08 gives four
                            // bytes, 5..8. An out-of-range ret throws and is swallowed, leaving
                            // (null, null).
                            result = Pair(fileType, responseData.copyOfRange(5, ret + 1))
                        } else {
                            result = Pair(fileType, byteArrayOf(0x90.toByte(), 0x00))
                        }
                    }
                }
            } catch (e: Exception) { }
        }
        return result
    }

    fun readChunk(size: Int, timeout: Int): ByteArray? {
        val buffer = ByteArray(size)
        val read = connection?.bulkTransfer(inEndpoint, buffer, buffer.size, timeout) ?: -1
        // Returns the whole buffer whenever the transfer did not fail, even if fewer than size
        // bytes arrived. Only -1 or a missing connection gives null.
        return if (read == -1) null else buffer
    }
}
