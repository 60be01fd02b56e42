/*
 * Sends raw command bytes to an NFC tag object and returns the tag's reply, or null. transceive
 * chooses its path from the runtime technology class, and NfcB is handled by transceiveNfcB.
 * transceiveWithActiveTag sends to the NfcB held in activeNfcB and returns the reply only when it
 * ends with the expected frame footer. Every path connects on demand and logs exceptions instead
 * of throwing them.
 */
package nfc.card.reader

import android.nfc.tech.IsoDep
import android.nfc.tech.MifareClassic
import android.nfc.tech.NfcA
import android.nfc.tech.NfcB

import com.vallerex.constants.LocalCmd
import com.vallerex.utils.LogUtils

object NfcTransceiver {

    /**
     * Set from outside this object; while it is null, transceiveWithActiveTag returns null.
     */
    var activeNfcB: NfcB? = null

    fun transceive(nfc: Any, bytes: ByteArray): ByteArray? {

        // The NfcA connection is closed in finally even after a successful return, so each call
        // reconnects; the IsoDep and MifareClassic branches leave their connections open.
        if (nfc is NfcA) {
            try {
                if (!nfc.isConnected)  nfc.connect()
                if (nfc.isConnected) return nfc.transceive(bytes)
            } catch (e: Exception) {
                LogUtils.i("NfcManager", "nfc APDU异常：" + e.message)
            } finally {
                nfc.close()
            }

        } else if (nfc is NfcB) {

            return transceiveNfcB(nfc, bytes)

        } else if (nfc is IsoDep) {

            try {
                if (!nfc.isConnected)  nfc.connect()
                if (nfc.isConnected) return nfc.transceive(bytes)

            } catch (e: Exception) {
                LogUtils.i("NfcManager", "nfc APDU异常：" + e.message)
            }

        } else if (nfc is MifareClassic) {

            try {
                if (!nfc.isConnected)  nfc.connect()
                if (nfc.isConnected) return nfc.transceive(bytes)
            } catch (e: Exception) {
                LogUtils.i("NfcManager", "nfc APDU异常：" + e.message)
            }
        }

        // Reached for unsupported types, for failed connections and after any logged exception.
        return null
    }


    fun transceiveWithActiveTag(bytes: ByteArray): ByteArray? {


        var rs: ByteArray? = null
        try {

            activeNfcB?.let { nfc ->

                try {


                    if (!nfc.isConnected)  nfc.connect()
                    if (nfc.isConnected) rs = nfc.transceive(bytes)


                } catch (e: Exception) {
                    LogUtils.i("NfcManager", "nfc APDU异常：" + e.message)
                }

                if (rs != null) {
                    rs?.let {
                        val len = it.size

                        // 响应以帧尾加一个字节结束，去掉后返回数据
                        if (len > 2 && it[len - 3] == LocalCmd.CMD_Footer[0] && it[len - 2] == LocalCmd.CMD_Footer[1]) {

                            return it.copyOfRange(0, len - 3)

                        }
                    }
                }
            }
        } catch (e: Exception) {
            LogUtils.i("NfcManager", "nfc 异常：" + e.message)
        }
        return null
    }

    fun transceiveNfcB(nfcB: NfcB, bytes: ByteArray?): ByteArray? {
        try {


            if (!nfcB.isConnected) nfcB.connect()
            if (nfcB.isConnected) return nfcB.transceive(bytes)


        } catch (e: Exception) {
            LogUtils.i("NfcManager", "nfc APDU异常：" + e.message)
        }

        return null;
    }


}
