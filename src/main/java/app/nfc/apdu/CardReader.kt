/*
 * Each driver implements this contract and is called by the manager. Most operations have empty
 * bodies, so a driver overrides only what its hardware handles and the rest do nothing. The stop,
 * release, auto-scan switch, APDU and BLE methods have no body, and every driver must supply them.
 * reboot forwards to onSocketClosed, so overriding onSocketClosed changes both.
 */
package app.nfc.apdu

import android.content.Context
import android.content.Intent
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import java.io.File

/**
 * 读卡驱动：ReadCardManager 按 ReadCardType 创建一个驱动并通过这些方法调用它。
 * 驱动不支持的操作保留这里的默认实现（不做任何事）。
 */
interface CardReader {
    /** 本地设备（串口等）初始化 */
    fun initReader(context: Context, appid: String, device: File, baudrate: Int, ip: String, port: Int, initListener: InitListener) {}

    /** 只连接解码服务器的初始化（NFC 等） */
    fun initReaderNet(context: Context, appid: String, ip: String, port: Int, initListener: InitListener) {}

    /** 读取 NFC 标签 intent 中的卡片 */
    fun startReadCardWithIntent(context: Context, intent: Intent, readCardListener: ReadCardListener) {}

    /** 连续读卡 */
    fun startCardRead(context: Context, readCardListener: ReadCardListener) {}

    /** 单次读卡 */
    fun startReading(context: Context, readCardListener: ReadCardListener) {}

    fun startPassportRead(
        context: Context,
        intent: Intent,
        documentNumberStr: String,
        dateOfBirthStr: String,
        dateOfExpiryStr: String,
        readCardListener: ReadCardListener
    ) {}

    fun readCardStop()

    fun readCardReleaseDestory()

    /** 读卡板复位 */
    fun reboot() = onSocketClosed()

    fun checkFP(fd: Byte, time: Long) {}

    fun closeOrOpenAutoFindCard(isOpen: Boolean)

    /**
     * Returns the card's reply to one APDU, or null; time is handed to the driver unchanged.
     */
    fun sendAPDUWithReturn(apdu: ByteArray, time: Int): ByteArray?

    fun getBLEVoltage(callBack: (String) -> Unit)

    fun changeBleName(name: String, callBack: (Boolean, String) -> Unit)

    /**
     * A driver that does not override this always reports that it is not reading.
     */
    fun isReading(): Boolean = false

    /** M1 卡第 1/2/3 步 */
    fun readCardByBytes(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {}

    fun readCardWithFlow(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {}

    fun readCardWithMode(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {}

    /** USB 设备就绪，开始读卡 */
    fun onSocketStart() {}

    /** 读卡板复位 */
    fun onSocketClosed() {}

    /** 串口打开，开始寻卡 */
    fun onReaderReady() {}

    /** 串口读异常：上报并停止 */
    fun onCardReset() {}
}
