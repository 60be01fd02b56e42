/*
 * Reads a fixed file from an IsoDep card with one APDU. When the reply ends in 90 00, bytes 8 to
 * 15 become the uid and bytes 10 and 11 a type code. The type code picks one of three LCT card
 * codes for onReadICCardSuccess, or else a failure state. The Boolean result only says whether the
 * card gave a successful reply.
 */
package card.seid.iso

import android.nfc.tech.IsoDep
import com.vallerex.constants.NFcCmd
import com.vallerex.enums.StatusCode
import com.vallerex.listener.ReadCardListener
import com.vallerex.utils.BytesUtils
import nfc.card.reader.NfcTransceiver

object LctCardScanner {
    // READ BINARY 命令，读取 SFI 为 5 的文件
    val readBinaryApdu = byteArrayOf(
        0x00.toByte(), 0xB0.toByte(),
        0x85.toByte(), 0x00.toByte(), 0x00.toByte())

    /**
     * Returns true once the card answers READ BINARY with the success status word, even if the
     * card type is then rejected. False means no IsoDep, no response or another status.
     */
    fun readCard(isoDep: IsoDep, readCardListener: ReadCardListener):Boolean{
        isoDep?.let {
            // A null reply from transceive skips everything and returns false, so no listener
            // callback is made.
            val readBinaryResposne = NfcTransceiver.transceive(it, readBinaryApdu)
            readBinaryResposne?.let { readBinaryResposne ->
                val readBinaryLength = readBinaryResposne.size
                // More than 15 bytes guarantees that index 15 exists for the uid copy; for example
                // an 18-byte reply ending 90 00 passes, while a 15-byte one returns false even
                // with 90 00.
                if (readBinaryResposne.size > 15 && readBinaryResposne[readBinaryLength-2] == NFcCmd.CMD_Footer[0] && readBinaryResposne[readBinaryLength-1] == NFcCmd.CMD_Footer[1]) {
                    // 读取成功
                    val uid = BytesUtils.bytesToHexString(
                        readBinaryResposne.copyOfRange(
                            8,
                            16
                        )
                    )
                    // The type code is bytes 10-11 of the response, inside the uid range 8-15. For
                    // example, 66 04 gives "6604", a student card.
                    val cardid = BytesUtils.bytesToHexString(
                        readBinaryResposne.copyOfRange(
                            10,
                            12
                        )
                    )
                    if("6604" == cardid) {
                        // Every recognised type sends the success state first, then the uid with
                        // its type code.
                        readCardListener.onReadCardState(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                        readCardListener.onReadICCardSuccess(uid, StatusCode.CARD_LCT_STUDENT.code)
                    } else if("6605" == cardid) {
                        readCardListener.onReadCardState(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                        readCardListener.onReadICCardSuccess(uid, StatusCode.CARD_LCT_OLD.code)
                    } else {
                        // Any other code starting with 66 counts as a normal card, so the two
                        // exact checks above must stay first.
                        if(cardid.startsWith("66")) {
                            readCardListener.onReadCardState(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                            readCardListener.onReadICCardSuccess(uid, StatusCode.CARD_LCT_NORMAL.code)
                        } else {
                            // An unknown type gets only the failure state and no
                            // onReadICCardSuccess.
                            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                        }
                    }
                    return true
                }
            }
        }
        return false
    }
}
