/*
 * Tries one card type over IsoDep. It sends a fixed SELECT and, when the reply ends in status 90
 * 00, reports success and the tag's historical bytes as a hex card number through the listener.
 * The Boolean result says only whether the SELECT was accepted, so a caller can move on to other
 * card types when it is false.
 */
package app.nfc.apdu.reader.scanner

import android.nfc.tech.IsoDep
import com.vallerex.enums.StatusCode
import com.vallerex.listener.ReadCardListener
import com.vallerex.utils.BytesUtils
import nfc.card.reader.NfcTransceiver

object SbCardScanner {
    /**
     * Holds the last IsoDep seen and is overwritten on each call.
     */
    private var  isoDep : IsoDep? = null

    // SELECT 社会保障应用（sx1.sh.社会保障）
    val selectApdu: ByteArray = BytesUtils.hexStringToBytes("00A404000F7378312E73682EC9E7BBE1B1A3D5CF")

    fun readCard(iso: IsoDep, readCardListener: ReadCardListener):Boolean{
        iso?.let {
            isoDep = it
            val ret = NfcTransceiver.transceive(isoDep!!, selectApdu);
            // The uid comes from the tag's historical bytes, not from the SELECT response.
            val uid: String? = BytesUtils.bytesToHexString(isoDep?.historicalBytes)
            ret?.let {
                // The last two reply bytes are the status word; a null reply, one shorter than two
                // bytes, or one ending in anything but 90 00 returns false with no callback.
                if (it.size >= 2 && it[it.size - 2] == 0x90.toByte() && it[it.size - 1] == 0x00.toByte()) {
                    if (uid.isNullOrEmpty()) {
                        readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                    } else {
                        readCardListener.onReadCardState(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                        readCardListener.onReadICCardSuccess(uid, StatusCode.CARD_SB.code)
                    }
                    // True for any 9000 status, even when the uid is empty and failure was
                    // reported.
                    return true
                }
            }
        }
        return false
    }
}
