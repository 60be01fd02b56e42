/*
 * Passes each APDU unchanged to the shared SamUsbDevice and returns its reply, or null.
 */
package card.reader.sam

import com.vallerex.local.sam.usb.SamUsbDevice

/**
 * 经 SAM 模块（USB）收发护照芯片的 APDU，供 SAMCardService 使用
 */
object SamUsbCardService : (ByteArray) -> ByteArray? {
    override fun invoke(apdu: ByteArray): ByteArray? = SamUsbDevice.init.sendAPDUWithReturn(apdu)
}
