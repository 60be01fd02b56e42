/*
 * Handles passport reading in three steps. Network init stores the server, app id and device id
 * and opens the HID device. startPassportRead stores the document number, the dates and the
 * listener, and starts a socket connection on the executor. startRead hands this object, as the
 * transmitter, to readPassportMessages, and transmit carries each APDU to the reader board.
 * Subclasses swap the device through initDevice, startRead and transmit.
 */
package app.sdk.reader.usb.passport

import android.content.Context
import android.content.Intent
import app.http.util.SocketManager
import app.talvadex.readcard.TalvaDexReadCard
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.usb.UsbHidDevice
import com.vallerex.utils.DevicesUtils

/**
 * USB 读卡板护照读卡器：读卡板把 APDU 转给护照芯片（UsbHidDevice.sendAPDUWithReturn），
 * 由解码服务器驱动读取（TalvaDexReadCard.readPassportMessages）
 */
open class UsbPassportCardReader : TalvaDexReadCard(), TalvaDexReadCard.ApduTransmitter {
    init {
        Constant.READCARD_TYPE = ReadCardType.USB_PASSPORT
    }

    override fun initReaderNet(context: Context, appid: String, ip: String, port: Int, initListener: InitListener) {
        super.initReaderNet(context, appid, ip, port, initListener)
        // An empty ip or port 0 keeps the server settings already stored; otherwise both Constant
        // and SpManager get the new values.
        if (ip.isNotEmpty() && port != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.serviceIp = ip
            SpManager.servicePort = port
        }
        SpManager.token = ""
        SpManager.appid = appid
        SpManager.deviceId = DevicesUtils.getDeviceId(context)
        initDevice(context, appid, initListener)
    }

    open fun initDevice(context: Context, appid: String, initListener: InitListener) {
        UsbHidDevice.instance.initDevice(context, appid, initListener)
    }

    override fun startPassportRead(
        context: Context,
        intent: Intent,
        documentNumberStr: String,
        dateOfBirthStr: String,
        dateOfExpiryStr: String,
        readCardListener: ReadCardListener
    ) {
        super.startPassportRead(context, intent, documentNumberStr, dateOfBirthStr, dateOfExpiryStr, readCardListener)
        documentNumber = documentNumberStr
        dateOfBirth = dateOfBirthStr
        dateOfExpiry = dateOfExpiryStr
        this.readCardListener = readCardListener
        stopped = false
        // Any earlier read task is cancelled, with interruption, before the new connection is
        // submitted to the executor; the fields above are set first so the new task sees them.
        readTask?.cancel(true)
        readTask = executor.submit { SocketManager.connect2(this) }
    }

    override fun startRead() {
        readPassportMessages(this)
    }

    override fun transmit(data: ByteArray, timeout: Int): ByteArray? = UsbHidDevice.instance.sendAPDUWithReturn(data, timeout)
}
