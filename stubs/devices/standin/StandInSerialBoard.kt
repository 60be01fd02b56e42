// Stand-in device: the reader board (StandInBoard) on a serial port. Replies are written as they are; a find-card
// notice comes 100 ms after the auto-scan answer, so that the reader reads them apart.
package standin

class StandInSerialBoard(serial: String = "5A1B2C3D4E5F") : StandInSerialDevice() {
    private val board = StandInBoard(serial, "0456", { send(it) }, { sendLater(it) })

    /** 放上一张卡（StandInIdCard、StandInIsoDepCard、StandInM1Card）；null 为拿走 */
    fun place(card: Any?) = board.place(card)

    fun placeIc(uid: ByteArray) = board.place(uid)

    // 唤醒字节 AB 不需要应答
    override fun receive(data: ByteArray) = board.receive(data.dropWhile { it == 0xAB.toByte() }.toByteArray())
}
