// Stand-in device: the DK reader module on a serial port (ReadCardType.SERIALPORT_DK, app.idcard.reader.IdCardReader).
// It reports a card placed on it by itself: an ID card as AA 29 1F uid(8) dn(32), an IC card as AA 07 01 01 uid(4).
// Card APDUs come as AA len 16 apdu and are answered AA len 16 data (the card's reply without its status word;
// AA 05 16 6A 82 when the card refuses).
package standin

import com.vallerex.constants.NFcCmd

class StandInDkModule : StandInSerialDevice() {
    @Volatile private var idCard: StandInIdCard? = null

    fun place(card: StandInIdCard) {
        idCard = card
        card.exchange(NFcCmd.CMD_SectorDN)
        send(byteArrayOf(0xAA.toByte(), 0x29, 0x1F) + card.uid + card.exchange(NFcCmd.CMD_READ_DN)!!)
    }

    fun placeIc(uid: ByteArray) {
        idCard = null
        send(byteArrayOf(0xAA.toByte(), 7, 1, 1) + uid)
    }

    override fun receive(data: ByteArray) {
        if (data.size < 4 || data[0] != 0xAA.toByte() || data[2] != 0x16.toByte()) return
        val reply = idCard?.exchange(data.copyOfRange(3, 2 + (data[1].toInt() and 0xFF)))
        send(if (reply == null) byteArrayOf(0xAA.toByte(), 5, 0x16, 0x6A, 0x82.toByte())
            else byteArrayOf(0xAA.toByte(), (3 + reply.size).toByte(), 0x16) + reply)
    }
}
