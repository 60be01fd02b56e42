// Stand-in device: the reader board of com.vallerex.constants.LocalCmd, whichever line carries it (StandInHidBoard
// on USB, StandInSerialBoard on a serial port). It holds one card at a time (placing another or taking it off
// replaces it) and answers firmware version, serial number, auto-scan with a find-card notice for the card on it (an
// ID card: 11 01 08 uid; any other card: 11 02 n uid), the ID-card steps CMD_USB_READ[0..6] (dn, both authentication
// steps, files 6011..6021) carried out on a StandInIdCard, IC uid reads, and card APDUs in 52 frames (52 00 total
// chunk data). For a StandInIsoDepCard it reads the transit file (LctCardScanner.readBinaryApdu; 15 00 length data,
// else 15 01) and selects the social-security application (SbCardScanner.selectApdu; 14 00 n uid + historical bytes,
// else 14 01); for a StandInM1Card it answers the card-number read with the first 8 bytes of block 0 (zeros for other
// cards) and the block commands. Beep, reset and move-card commands are only recorded.
package standin

import app.nfc.apdu.reader.scanner.SbCardScanner
import card.protocol.IdCardProtocol
import card.seid.iso.CardReader
import card.seid.iso.LctCardScanner
import com.vallerex.constants.LocalCmd
import com.vallerex.constants.NFcCmd
import com.vallerex.utils.BytesUtils

class StandInBoard(
    var serial: String, private val version: String,
    /** 板子的一条应答 */
    private val reply: (ByteArray) -> Unit,
    /** 一个自成一包的帧（寻卡通知、52 帧） */
    private val packet: (ByteArray) -> Unit
) {
    /** 板上的卡：StandInIdCard、IC 卡的 uid（ByteArray）、StandInIsoDepCard 或 StandInM1Card；null 为没有卡 */
    @Volatile private var card: Any? = null
    /** 板上的护照芯片（52 帧的 APDU 交给它） */
    @Volatile var passport: StandInPassport? = null
    @Volatile private var autoScan = false
    @Volatile private var announced = false
    /** 收到的复位指令次数 */
    @Volatile var resets = 0

    // 放卡（测试线程）与指令（读卡线程）互斥：开自动寻卡时放上的卡只通知一次
    @Synchronized fun place(card: Any?) { this.card = card; announce(false) }

    private fun uid(card: Any?): ByteArray? = when (card) {
        is ByteArray -> card
        is StandInIsoDepCard -> card.uid
        is StandInM1Card -> card.uid
        else -> null
    }

    private fun announce(again: Boolean) {
        if (again) announced = false
        if (!autoScan || announced) return
        (card as? StandInIdCard)?.let { announced = true; packet(byteArrayOf(0x11, 0x01, 8) + it.uid) }
        uid(card)?.let { announced = true; packet(byteArrayOf(0x11, 0x02, it.size.toByte()) + it) }
    }

    private fun apdu(command: ByteArray): ByteArray? = (card as? StandInIdCard)?.exchange(command)

    @Synchronized fun receive(data: ByteArray) {
        if (data.size < 2) return
        val ok = byteArrayOf(data[0], 0)
        val steps = LocalCmd.CMD_USB_READ
        val step = steps.indexOfFirst { data.size >= it.size && data.copyOf(it.size).contentEquals(it) }
        val card = card
        val cpu = card as? StandInIsoDepCard
        when {
            card is StandInM1Card && data[0] in 0x20..0x23 -> m1(card, data)
            // dn 的应答头 01 01（读卡器缓存 dn 时也以此为头发给服务器）
            step == 0 -> { apdu(NFcCmd.CMD_SectorDN); apdu(NFcCmd.CMD_READ_DN)?.let { reply(byteArrayOf(1, 1) + it) } }
            step == 1 -> {
                val answer = apdu(BytesUtils.hexStringToBytes("0082000008") + data.copyOfRange(2, 10)) ?: return
                apdu(NFcCmd.CMD_InternalAuthentic)?.let { reply(ok + answer + it) }
            }
            step == 2 -> apdu(BytesUtils.hexStringToBytes("0082000108") + data.copyOfRange(2, 10))?.let { reply(ok) }
            step in 3..6 -> (card as? StandInIdCard)?.readFile(0x6000 or (data[2].toInt() and 0xFF), LocalCmd.CMD_READ_LENGTH[step])?.let { reply(it) }
            data[0] == 0x52.toByte() -> {
                val apdu = data.copyOfRange(2, 2 + (data[1].toInt() and 0xFF))
                val answer = passport?.answer(apdu) ?: (card as? StandInIdCard)?.answer(apdu)?.let { it.copyOf(it.size - 1) }
                    ?: cpu?.answer(apdu) ?: byteArrayOf(0x6A, 0x82.toByte())
                answer.toList().chunked(60).forEach { packet(byteArrayOf(0x52, 0, answer.size.toByte(), it.size.toByte()) + it.toByteArray()) }
            }
            else -> when (BytesUtils.bytesToHexString(data.copyOf(2))) {
                hex(LocalCmd.CMD_FirmwareVersion) -> reply(ok + BytesUtils.hexStringToBytes(version))
                hex(LocalCmd.CMD_ReadSerialNumber) -> reply(LocalCmd.CMD_CheckSerialNumber + BytesUtils.hexStringToBytes(serial))
                hex(LocalCmd.CMD_WriteSerialNumber) -> serial = BytesUtils.bytesToHexString(data.copyOfRange(2, 8))
                hex(LocalCmd.CMD_OpenAutoScan) -> { autoScan = true; reply(LocalCmd.CMD_AutoScan_OK); announce(true) }
                hex(LocalCmd.CMD_CloseAutoScan) -> { autoScan = false; reply(LocalCmd.CMD_AutoScan_OK) }
                hex(LocalCmd.cmd_Uid) -> (card as? StandInIdCard)?.let { reply(LocalCmd.Cmd_Uid_OK + it.uid) }
                hex(LocalCmd.cmd_ic) -> uid(card)?.let { reply(LocalCmd.cmd_ic_OK + byteArrayOf(0, it.size.toByte()) + it) }
                hex(LocalCmd.greenCityPass) -> cpu?.answer(LctCardScanner.readBinaryApdu)?.takeIf { CardReader.isSuccess(it) }
                    ?.let { reply(ok + IdCardProtocol.intToHexBytes(it.size - 2) + it.copyOf(it.size - 2)) } ?: reply(byteArrayOf(data[0], 1))
                hex(LocalCmd.socialCardId) -> if (cpu != null && CardReader.isSuccess(cpu.answer(SbCardScanner.selectApdu))) {
                    reply(ok + cpu.uid.size.toByte() + cpu.uid + cpu.historicalBytes)
                } else reply(byteArrayOf(data[0], 1))
                hex(LocalCmd.m1CardNo) -> reply((card as? StandInM1Card)?.blocks?.get(0)?.copyOf(8) ?: ByteArray(8))
                hex(LocalCmd.cmd_RESET) -> resets++
                hex(LocalCmd.CMD_MOVEN_CARD), hex(LocalCmd.CMD_Close_MOVEN_CARD) -> reply(ok)
            }
        }
    }

    /** M1 指令：应答为指令字节 + 00（成功，读块时其后 16 字节）或 01（失败） */
    private fun m1(card: StandInM1Card, data: ByteArray) {
        val sector = data[1].toInt()
        val answer = try {
            when (data[0].toInt()) {
                0x20 -> if (card.authenticate(sector, data.copyOfRange(3, 9), data[2].toInt() != 0)) ByteArray(0) else null
                // Returns any block as stored, sector-trailer keys included, whereas a MIFARE
                // Classic card always reads key A back as zeros.
                0x21 -> card.block(sector * 4 + data[2]).copyOf()
                0x22 -> ByteArray(0).also { card.write(sector * 4 + data[2], data.copyOfRange(3, 19)) }
                else -> ByteArray(0).also { System.arraycopy(data, 3, card.block(sector * 4 + 3), if (data[2].toInt() == 0) 0 else 10, 6) }
            }
        } catch (e: java.io.IOException) { null }
        reply(byteArrayOf(data[0], if (answer == null) 1 else 0) + (answer ?: ByteArray(0)))
    }

    private fun hex(b: ByteArray) = BytesUtils.bytesToHexString(b)
}
