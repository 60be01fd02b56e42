// Stand-in device: the XZKJ USB reader (VID 1155, PID 12322) of com.vallerex.local.usb_xzkj.UsbHidDeviceXZKJ. Requests
// come as 06 02 len cmd data xor 03 frames with the commands of app.idcard.usb.UsbCommandTable; replies are
// 06 02 len 00 00 payload xor 03 in 64-byte packets (status 6A 82 when the card refuses). It reads the uid, the dn and
// the files of the StandInIdCard on it, and passes header1 APDUs to the card.
package standin

import app.idcard.usb.UsbCommandTable
import com.vallerex.utils.BytesUtils

class StandInXzkjReader(private val serial: String = "0102030405060708") : StandInUsbDevice(1155, 12322) {
    @Volatile var idCard: StandInIdCard? = null

    private fun reply(payload: ByteArray?) {
        val body = (if (payload == null) byteArrayOf(0x6A, 0x82.toByte()) else byteArrayOf(0, 0)) + (payload ?: ByteArray(0))
        val frame = byteArrayOf(6, 2, (body.size shr 8).toByte(), body.size.toByte()) + body +
            byteArrayOf(body.fold(0) { a, b -> a xor b.toInt() }.toByte(), 3)
        frame.toList().chunked(64).forEach { send(it.toByteArray()) }
    }

    override fun receive(data: ByteArray) {
        if (data.size < 7 || data[0] != 6.toByte() || data[1] != 2.toByte()) return
        val len = ((data[2].toInt() and 0xFF) shl 8) or (data[3].toInt() and 0xFF)
        val cmd = data.copyOfRange(4, 6)
        val rest = data.copyOfRange(6, 4 + len)
        val card = idCard
        val index = UsbCommandTable.commands.indexOfFirst { it.contentEquals(cmd) }
        when {
            cmd.contentEquals(UsbCommandTable.firmwareVersionCmd) -> reply("XZKJ-1.0".toByteArray())
            cmd.contentEquals(UsbCommandTable.serialNumberCmd) -> reply(BytesUtils.hexStringToBytes(serial))
            cmd.contentEquals(UsbCommandTable.voiceOnCmd) || cmd.contentEquals(UsbCommandTable.voiceOffCmd) -> reply(ByteArray(0))
            cmd.contentEquals(UsbCommandTable.voiceCmd) -> Unit
            card == null -> reply(null)
            cmd.contentEquals(UsbCommandTable.readUidCmd) -> reply(card.uid)
            cmd.contentEquals(UsbCommandTable.header1) -> reply(card.exchange(rest))
            index == 0 -> { card.exchange(com.vallerex.constants.NFcCmd.CMD_SectorDN); reply(card.exchange(com.vallerex.constants.NFcCmd.CMD_READ_DN)) }
            index in 3..6 -> reply(card.readFile(0x6000 or (cmd[1].toInt() and 0xFF), com.vallerex.constants.LocalCmd.CMD_READ_LENGTH[index]))
            else -> reply(null)
        }
    }
}
