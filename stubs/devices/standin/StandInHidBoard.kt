// Stand-in device: the USB HID reader board (VID 49686, PID 258) of com.vallerex.local.usb.UsbHidDevice: the
// StandInBoard on USB. A reply goes out in 60-byte pieces, one 64-byte packet each; closing auto-scan drops what
// the host has not read.
package standin

import com.vallerex.constants.LocalCmd

class StandInHidBoard(serial: String = "F4A1B2C3D4E5") : StandInUsbDevice(49686, 258) {
    private val board = StandInBoard(serial, "0123", { data -> data.toList().chunked(60).forEach { send(it.toByteArray()) } }, { send(it) })
    val resets get() = board.resets

    /** 放上一张卡（StandInIdCard、StandInIsoDepCard、StandInM1Card）；null 为拿走 */
    fun place(card: Any?) = board.place(card)

    fun placeIc(uid: ByteArray) = board.place(uid)

    fun place(passport: StandInPassport) { board.passport = passport }

    override fun receive(data: ByteArray) {
        if (data.copyOf(2).contentEquals(LocalCmd.CMD_CloseAutoScan)) clearInput()
        board.receive(data)
    }
}
