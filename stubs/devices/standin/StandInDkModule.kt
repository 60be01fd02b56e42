// Stand-in device: the DK reader module on a serial port (ReadCardType.SERIALPORT_DK, app.idcard.reader.IdCardReader).
// It reports a card placed on it by itself: an ID card as AA 29 1F uid(8) dn(32), an IC card as AA 07 01 01 uid(4), a
// contactless CPU card (a StandInIsoDepCard) as AA 07 01 04 uid(4). A card that stays on it is reported again when the
// reader has sent nothing for 2 seconds (it is back to waiting for a card). With unplugAtApdu the port dies at the
// reader's first card APDU.
// Card APDUs come as AA len 16 apdu and are answered AA len 16 data + status word (len counts the frame without the
// status word). With a passport on it, the search commands AA 04 95 00/01 14 D4 turn reporting off and on (the passport
// is reported as AA 05 01 04 00 00), its APDUs go to the chip and StandInPassport.module answers the MRZ check and files.
package standin

import app.idcard.reader.CommandTemplates
import com.vallerex.constants.NFcCmd
import java.util.Timer
import java.util.TimerTask

class StandInDkModule : StandInSerialDevice() {
    @Volatile private var idCard: StandInIdCard? = null
    @Volatile var passport: StandInPassport? = null
    @Volatile private var cpu: StandInIsoDepCard? = null
    @Volatile var unplugAtApdu = false
    /** 模块上的卡的报告帧 */
    @Volatile private var lastReport: ByteArray? = null
    @Volatile private var lastCommand = 0L
    private val timer = Timer(true).apply {
        schedule(object : TimerTask() {
            override fun run() { if (System.currentTimeMillis() - lastCommand >= 2000) lastReport?.let { send(it) } }
        }, 500, 500)
    }

    private fun report(frame: ByteArray) {
        lastCommand = System.currentTimeMillis()
        lastReport = frame
        send(frame)
    }

    fun place(card: StandInIdCard) {
        idCard = card
        cpu = null
        card.exchange(NFcCmd.CMD_SectorDN)
        report(byteArrayOf(0xAA.toByte(), 0x29, 0x1F) + card.uid + card.exchange(NFcCmd.CMD_READ_DN)!!)
    }

    fun place(card: StandInIsoDepCard) {
        idCard = null
        cpu = card
        report(byteArrayOf(0xAA.toByte(), 7, 1, 4) + card.uid)
    }

    fun placeIc(uid: ByteArray) {
        idCard = null
        cpu = null
        report(byteArrayOf(0xAA.toByte(), 7, 1, 1) + uid)
    }

    override fun receive(data: ByteArray) {
        if (data.size < 4 || data[0] != 0xAA.toByte()) return
        lastCommand = System.currentTimeMillis()
        passport?.module(data)?.let { return send(it) }
        when {
            data.contentEquals(CommandTemplates.SERIAL_AUTO_SEARCH_ON) && passport != null -> sendLater(byteArrayOf(0xAA.toByte(), 5, 1, 4, 0, 0))
            data[2] == 0x16.toByte() && unplugAtApdu -> unplug()
            data[2] == 0x16.toByte() -> {
                val apdu = data.copyOfRange(3, 2 + (data[1].toInt() and 0xFF))
                val reply = passport?.answer(apdu) ?: idCard?.answer(apdu)?.let { it.copyOf(it.size - 1) } ?: cpu?.answer(apdu)
                    ?: byteArrayOf(0x6A, 0x82.toByte())
                send(byteArrayOf(0xAA.toByte(), (1 + reply.size).toByte(), 0x16) + reply)
            }
        }
    }

    override fun close() {
        timer.cancel()
        super.close()
    }
}
