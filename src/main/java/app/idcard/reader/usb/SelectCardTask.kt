/*
 * Sends a fixed frame over serial with a 500 ms timeout. Only when the reply, as uppercase hex,
 * equals the one expected value does it detach the data listener, mark the card found, clear all
 * pending main-handler work, report success and open the socket. Any other reply does nothing.
 */
package app.idcard.reader.usb

import app.http.util.SocketManager
import com.vallerex.enums.StatusCode
import com.vallerex.utils.BytesUtils
import java.util.Locale

class SelectCardTask(private val core: ReaderSessionCore) : Runnable {


    override fun run() {
        val selectAPDU = BytesUtils.bytesToHexString(
            core.serialManager.sendWithReturn(
                BytesUtils.hexStringToBytes("aa0d1600a4040c07a0000002471001"), 500
            )
        )
        if (selectAPDU.uppercase(Locale.ROOT) == "AA03169000") {
            core.serialManager.setOnReceiveDataListener(null)
            core.cardFound = true
            core.mainHandler.removeCallbacksAndMessages(null)
            core.notifyStatus(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
            SocketManager.connect2(core)
        }
    }
}
