/*
 * Overrides device setup, the read step and the APDU path of its parent, while the connect and
 * session steps stay inherited.
 */
package app.sdk.reader.dk.passport

import android.content.Context
import app.idcard.reader.usb.UsbCardReader
import app.sdk.reader.usb.passport.UsbPassportCardReader
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.listener.InitListener
import com.vallerex.local.usb_dk.UsbHidDevicedk

/**
 * USB DK 护照读卡器：与串口 DK 护照读卡器（ReaderSessionCore）一样由读卡器自己读护照文件
 * （TalvaDexReadCard.readPassportFiles），指令经 UsbCardReader 组帧后走 UsbHidDevicedk 的通道
 */
class UsbDkPassportCardReader : UsbPassportCardReader() {
    init {
        // Kotlin runs the parent's init first, so this value replaces the USB_PASSPORT type set
        // there.
        Constant.READCARD_TYPE = ReadCardType.USB_DK_PASSPORT
    }

    override fun initDevice(context: Context, appid: String, initListener: InitListener) {
        UsbHidDevicedk.instance.initDevice(context, appid, initListener)
    }

    override fun startRead() {
        readPassportFiles(this)
    }

    override fun transmit(data: ByteArray, timeout: Int): ByteArray? {
        val device = UsbHidDevicedk.instance
        val transport = UsbCardReader.instance
        // The device's connection and endpoints are copied onto the shared UsbCardReader on every
        // call, so frames go out on whatever the DK device currently holds.
        transport.connection = device.usbConnection
        transport.inEndpoint = device.mInUsbEndpoint
        transport.outEndpoint = device.mOutUsbEndpoint
        // 分包的应答（0x70）末尾带状态字 90 00
        val (status, reply) = transport.sendAndReceive(transport.buildFrame(data), timeout)
        // For example, a 0x70 reply of 10 bytes comes back as its first 8; any other status
        // returns the reply as it is, null included.
        return if (status == 0x70.toByte() && reply != null && reply.size >= 2) reply.copyOf(reply.size - 2) else reply
    }
}
