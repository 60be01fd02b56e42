// Stand-in device: the ID-card SAM module on a serial port (AA AA AA 96 69 frames of card.protocol.IdCardProtocol),
// answering with the status at byte 9: SAM status (11 FF) 90; SAM number (12 FF) 90 with its type bytes 05 00 21
// and three numbers; the SAM code frame (12 FD + code) 90; find card (20 01) 9F with a card on it, else 80; select
// card (20 02) 90; read card (30 01) 90 + the card's text and photo; any other command is refused (41). Reset (10 FF)
// has no answer.
package standin

import card.protocol.IdCardProtocol

class StandInSamModule : StandInSerialDevice() {
    @Volatile var idCard: StandInIdCard? = null

    private fun reply(status: Int, data: ByteArray = ByteArray(0)) = send(IdCardProtocol.buildFrame(byteArrayOf(0, 0, status.toByte()) + data))

    override fun receive(data: ByteArray) {
        if (!IdCardProtocol.isValidFrame(data)) return
        val command = data.copyOfRange(7, data.size - 1)
        when {
            data.contentEquals(IdCardProtocol.getSamIdApdu) -> Unit
            data.contentEquals(IdCardProtocol.getSamIdAltApdu) -> reply(0x90)
            data.contentEquals(IdCardProtocol.cardResetApdu) ->
                reply(0x90, byteArrayOf(5, 0, 0x21, 0, 1, 0, 0, 0, 2, 0, 0, 0, 3, 0, 0, 0))
            command.size > 2 && command[0] == 0x12.toByte() && command[1] == 0xFD.toByte() -> reply(0x90)
            data.contentEquals(IdCardProtocol.selectIdApdu) -> if (idCard != null) reply(0x9F, ByteArray(4)) else reply(0x80)
            data.contentEquals(IdCardProtocol.selectCardApdu) && idCard != null -> reply(0x90, ByteArray(8))
            data.contentEquals(IdCardProtocol.readCardApdu) && idCard != null -> reply(0x90, idCard!!.samData)
            else -> reply(0x41)
        }
    }
}
