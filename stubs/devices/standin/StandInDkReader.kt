// Stand-in device: the DK USB reader (VID 1155, PID 22315) of com.vallerex.local.usb_dk.UsbHidDevicedk. Requests are
// the auto-search on/off and no-move commands of app.idcard.reader.CommandTemplates and card APDUs framed as
// len 00 6F apdu. Replies are reports len k status 90 00 payload (k = reports that follow, 62 payload bytes each; the
// last one ends with 90 00 and starts with its length + 1); each time auto-search is switched on, the card on it is
// announced once with status 63: 02 for an ID card (a StandInIdCard), 01 + uid + historical bytes for a contactless
// CPU card (a StandInIsoDepCard, whose APDU replies keep their status word), 04 + uid for an IC card. With a passport
// on it, the module's passport commands (AA …) are answered by StandInPassport.module.
package standin

import app.idcard.reader.CommandTemplates
import card.seid.iso.CardReader

class StandInDkReader : StandInUsbDevice(1155, 22315) {
    @Volatile private var idCard: StandInIdCard? = null
    @Volatile var passport: StandInPassport? = null
    @Volatile private var icUid: ByteArray? = null
    @Volatile private var cpu: StandInIsoDepCard? = null
    @Volatile private var autoSearch = false
    @Volatile private var announced = false

    // 放卡（测试线程）与读卡线程的收发互斥
    @Synchronized fun place(card: StandInIdCard) { idCard = card; icUid = null; cpu = null; announced = false }

    @Synchronized fun placeIc(uid: ByteArray) { icUid = uid; idCard = null; cpu = null; announced = false }

    @Synchronized fun place(card: StandInIsoDepCard) { cpu = card; idCard = null; icUid = null; announced = false }

    private fun report(status: Int, payload: ByteArray) {
        val first = payload.copyOf(minOf(59, payload.size))
        val rest = payload.drop(first.size).chunked(62)
        send(byteArrayOf((4 + first.size).toByte(), rest.size.toByte(), status.toByte(), 0x90.toByte(), 0) + first)
        rest.forEachIndexed { i, part ->
            val last = i == rest.size - 1
            send(byteArrayOf((if (last) part.size + 3 else 0x40).toByte(), 0) + part.toByteArray() + (if (last) byteArrayOf(0x90.toByte(), 0) else ByteArray(0)))
        }
    }

    @Synchronized override fun idle(): ByteArray? {
        if (!autoSearch || announced) return null
        val event = idCard?.let { byteArrayOf(2) } ?: icUid?.let { byteArrayOf(4) + it }
            ?: cpu?.let { byteArrayOf(1) + it.uid + it.historicalBytes } ?: return null
        announced = true
        return byteArrayOf((4 + event.size).toByte(), 0, 0x63, 0x90.toByte(), 0) + event
    }

    @Synchronized override fun receive(data: ByteArray) {
        when {
            data.contentEquals(CommandTemplates.AUTO_SEARCH_ON) -> { autoSearch = true; announced = false; report(0, ByteArray(0)) }
            data.contentEquals(CommandTemplates.AUTO_SEARCH_OFF) -> { autoSearch = false; report(0, ByteArray(0)) }
            data.contentEquals(CommandTemplates.SHORT_PREFIX) -> report(0, ByteArray(0))
            data.size > 3 && data[1] == CommandTemplates.APDU_PREFIX[0] && data[2] == CommandTemplates.APDU_PREFIX[1] -> {
                val command = data.copyOfRange(3, 1 + (data[0].toInt() and 0xFF))
                passport?.module(command)?.let { return report(0x6F, it) }
                val reply = idCard?.exchange(command) ?: cpu?.answer(command)?.takeIf { CardReader.isSuccess(it) }
                if (reply == null) send(byteArrayOf(4, 0, 0x6F, 0x6A, 0x82.toByte())) else report(0x6F, reply)
            }
        }
    }
}
