// Stand-in for the BLE card reader driver (not in this repository; no BLE reader protocol is in the code):
// with no BLE reader to connect to, initialisation fails, the name change and voltage answer that nothing is
// connected, and every other call does nothing.
package app.nfc.apdu.commands

import android.content.Context
import app.nfc.apdu.CardReader
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener

class BleCardReader : CardReader {
    init {
        Constant.READCARD_TYPE = ReadCardType.BLE
    }

    override fun initReaderNet(context: Context, appid: String, ip: String, port: Int, initListener: InitListener) {
        initListener.onResponse(StatusCode.ININ_FAILE.code, "未连接蓝牙读卡器")
    }

    override fun readCardStop() {}

    override fun readCardReleaseDestory() {}

    override fun closeOrOpenAutoFindCard(isOpen: Boolean) {}

    override fun sendAPDUWithReturn(apdu: ByteArray, time: Int): ByteArray? = null

    override fun getBLEVoltage(callBack: (String) -> Unit) = callBack("")

    override fun changeBleName(name: String, callBack: (Boolean, String) -> Unit) {
        callBack(false, "未连接蓝牙读卡器")
    }
}
