// Stand-in device: the ID-card SAM module on USB (VID 1024, PID 50010) of com.vallerex.local.sam.usb.SamUsbDevice. Each
// frame (card.protocol.IdCardProtocol) is answered with one frame (or more, below), status at byte 9: SAM number (12
// FF) 90 with its type bytes 05 00 21 and three numbers; find card (20 01) 9F with an ID card on it; select card (20
// 02) 90; read card (30 01) 90 + its text and photo; the vendor find-any-card frame 90 + card kind (2 ID card, 1
// passport, 1 + uid length + uid + historical bytes length + historical bytes for a contactless CPU card, 3 IC card +
// uid) or 80 with no card; card APDUs (CC frame, 52 00 apdu) 90 + total + length + the card's (passport's, CPU card's)
// reply with its status word, split over frames of up to 64 reply bytes; anything else is refused (41).
package standin

import card.protocol.IdCardProtocol

class StandInSamUsbModule : StandInUsbDevice(1024, 50010, pad = false) {
    @Volatile var idCard: StandInIdCard? = null
    @Volatile var passport: StandInPassport? = null
    @Volatile var cpu: StandInIsoDepCard? = null
    @Volatile var icUid: ByteArray? = null
    /** 卡片在回答第一条 APDU（读 uid）后被拿走 */
    @Volatile var takenAwayAfterApdu = false

    private fun reply(alt: Boolean, status: Int, data: ByteArray = ByteArray(0)) {
        val payload = byteArrayOf(0, 0, status.toByte()) + data
        send(if (alt) IdCardProtocol.buildAltFrame(payload) else IdCardProtocol.buildFrame(payload))
    }

    override fun receive(data: ByteArray) {
        val alt = IdCardProtocol.hasAltHeader(data)
        // 不完整的帧（如空指令 00 01 校验）也回一帧拒绝，读卡器不必等到超时
        if (!IdCardProtocol.isValidFrame(data)) return reply(alt, 0x41)
        val command = data.copyOfRange(7, data.size - 1)
        val card = idCard
        when {
            data.contentEquals(IdCardProtocol.cardResetApdu) -> reply(alt, 0x90, byteArrayOf(5, 0, 0x21, 0, 1, 0, 0, 0, 2, 0, 0, 0, 3, 0, 0, 0))
            data.contentEquals(IdCardProtocol.fingerprintAltApdu) -> when {
                card != null -> reply(alt, 0x90, byteArrayOf(2))
                passport != null -> reply(alt, 0x90, byteArrayOf(1))
                cpu != null -> cpu!!.run { reply(alt, 0x90, byteArrayOf(1, uid.size.toByte()) + uid + historicalBytes.size.toByte() + historicalBytes) }
                icUid != null -> reply(alt, 0x90, byteArrayOf(3, icUid!!.size.toByte()) + icUid!!)
                else -> reply(alt, 0x80)
            }
            alt && command.size > 2 && command[0] == 0x52.toByte() && command[1] == 0.toByte() -> {
                val apdu = command.copyOfRange(2, command.size)
                val answer = card?.answer(apdu)?.let { it.copyOf(it.size - 1) } ?: passport?.answer(apdu) ?: cpu?.answer(apdu)
                    ?: byteArrayOf(0x6A, 0x82.toByte())
                answer.toList().chunked(64).forEach { reply(true, 0x90, byteArrayOf(answer.size.toByte(), it.size.toByte()) + it) }
                if (takenAwayAfterApdu) idCard = null
            }
            data.contentEquals(IdCardProtocol.selectIdApdu) && card != null -> reply(alt, 0x9F, ByteArray(4))
            data.contentEquals(IdCardProtocol.selectCardApdu) && card != null -> reply(alt, 0x90, ByteArray(8))
            data.contentEquals(IdCardProtocol.readCardApdu) && card != null -> reply(alt, 0x90, card.samData)
            else -> reply(alt, 0x41)
        }
    }
}
