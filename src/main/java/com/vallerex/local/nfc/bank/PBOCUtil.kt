/*
 * Reads a bank chip card over ISO 7816 APDUs. Every command goes through send, which keeps only
 * replies ending in status 90 00 and strips those two bytes, so callers see either the data or
 * null. The record reads address files of the currently selected application, so pbocAppSelect
 * comes first. pbocCertificateNum and pbocGetTransDetail flatten BER-TLV replies with parseTlv
 * into a map keyed by tag hex, then pick out the tags they need.
 */
package com.vallerex.local.nfc.bank

import android.nfc.tech.IsoDep
import app.nfc.apdu.commands.EmvCommands
import com.vallerex.utils.BytesUtils
import nfc.card.reader.NfcTransceiver

/**
 * 银行卡（PBOC / 银联）读取：选择应用、读取卡号与持卡人证件信息、读取交易记录
 */
class PBOCUtil(private val transceiveApdu: TransceiveApdu) {

    /** 发送一条 APDU，返回卡片应答（含状态字） */
    interface TransceiveApdu {
        fun transceive(data: ByteArray): ByteArray
    }

    /**
     * Wraps an IsoDep; a null reply becomes an empty array, which send then treats as a failure.
     */
    constructor(isoDep: IsoDep) : this(object : TransceiveApdu {
        override fun transceive(data: ByteArray): ByteArray = NfcTransceiver.transceive(isoDep, data) ?: ByteArray(0)
    })

    /**
     * Returns null on a thrown exception, on a reply shorter than two bytes, or on any status word
     * other than 90 00.
     */
    private fun send(apdu: ByteArray): ByteArray? {
        val reply = try { transceiveApdu.transceive(apdu) } catch (e: Exception) { return null }
        val n = reply.size
        return if (n >= 2 && reply[n - 2] == 0x90.toByte() && reply[n - 1] == 0x00.toByte()) reply.copyOf(n - 2) else null
    }

    /**
     * READ RECORD with P2 set to the SFI shifted left by 3, plus 4, which marks P1 as a record
     * number: SFI 1 gives P2 0x0C and SFI 11 gives 0x5C.
     */
    private fun readRecord(sfi: Int, record: Int) =
        send(byteArrayOf(0x00, 0xB2.toByte(), record.toByte(), ((sfi shl 3) or 4).toByte(), 0x00))

    /** 先选支付环境，再依次选银联借记、贷记应用：返回选中的序号，都失败为 -1 */
    fun pbocAppSelect(): Int {
        // The result of the environment select is ignored. PSE is tried only when PPSE fails, and
        // the AID selects below run either way.
        send(EmvCommands.SELECT_PPSE) ?: send(EmvCommands.SELECT_PSE)
        listOf(EmvCommands.SELECT_AID_DEBIT, EmvCommands.SELECT_AID_CREDIT).forEachIndexed { i, aid ->
            if (send(aid) != null) return i
        }
        return -1
    }

    /** 卡号、持卡人姓名、证件号、证件类型、有效期（读应用记录 SFI 1..4） */
    fun pbocCertificateNum(): HashMap<String, Any> {
        val tlv = HashMap<String, ByteArray>()
        // Makes sixteen reads. A missing record is skipped, and a tag found in a later record
        // overwrites the earlier value.
        for (sfi in 1..4) for (record in 1..4) readRecord(sfi, record)?.let { parseTlv(it, tlv) }
        val result = HashMap<String, Any>()
        // Trailing F padding is removed from the hex card number, so 123456F becomes 123456.
        tlv["5A"]?.let { result["cardNo"] = BytesUtils.bytesToHexString(it).trimEnd('F') }
        tlv["5F20"]?.let { result["name"] = String(it, charset("GBK")).trim() }
        tlv["9F61"]?.let { result["certificateNum"] = String(it, charset("GBK")).trim() }
        tlv["9F62"]?.let { result["certificateType"] = BytesUtils.bytesToHexString(it) }
        tlv["5F24"]?.let { result["expiryDate"] = BytesUtils.bytesToHexString(it) }
        return result
    }

    /** 交易记录：按日志格式（9F4F）拆开日志文件（SFI 11）的每条记录，键为标签 */
    fun pbocGetTransDetail(): ArrayList<Map<String, String>> {
        val list = ArrayList<Map<String, String>>()
        // GET DATA for 9F4F; with no reply or no 9F4F tag the empty list is returned.
        val format = send(byteArrayOf(0x80.toByte(), 0xCA.toByte(), 0x9F.toByte(), 0x4F, 0x00))
            ?.let { val tlv = HashMap<String, ByteArray>(); parseTlv(it, tlv); tlv["9F4F"] } ?: return list
        for (record in 1..10) {
            // Stops at the first record that fails, so there are at most ten entries.
            val data = readRecord(11, record) ?: break
            val entry = LinkedHashMap<String, String>()
            var pos = 0
            var i = 0
            while (i < format.size) {
                // The format is a run of tag-length pairs, and a first tag byte with its low five
                // bits all set means a two-byte tag. With 9A 03 9F 02 06, the first 3 data bytes
                // go under 9A and the next 6 under 9F02.
                val tagLen = if (format[i].toInt() and 0x1F == 0x1F) 2 else 1
                val tag = BytesUtils.bytesToHexString(format.copyOfRange(i, i + tagLen))
                val len = format[i + tagLen].toInt() and 0xFF
                // A record shorter than the format keeps only the fields that fit.
                if (pos + len > data.size) break
                entry[tag] = BytesUtils.bytesToHexString(data.copyOfRange(pos, pos + len))
                pos += len
                i += tagLen + 1
            }
            list.add(entry)
        }
        return list
    }

    /** BER-TLV：构造型标签向下展开，基本型标签放入 out */
    private fun parseTlv(data: ByteArray, out: MutableMap<String, ByteArray>) {
        var i = 0
        while (i < data.size) {
            val start = i
            // For a multi-byte tag, the bytes after the first that have bit 8 set continue the
            // tag.
            if (data[i].toInt() and 0x1F == 0x1F) { i++; while (i < data.size && data[i].toInt() and 0x80 != 0) i++ }
            i++
            if (i >= data.size) return
            val tag = data.copyOfRange(start, i)
            var len = data[i++].toInt() and 0xFF
            // In the long form, the low seven bits give the count of length bytes, read
            // big-endian: 82 01 00 means 256.
            if (len > 0x80) {
                val n = len and 0x7F
                len = 0
                repeat(n) { len = (len shl 8) or (data[i++].toInt() and 0xFF) }
            }
            // Truncated data ends parsing, and the tags already stored are kept.
            if (i + len > data.size) return
            val value = data.copyOfRange(i, i + len)
            // Bit 6 of the first tag byte marks a constructed tag, whose value is parsed
            // recursively into the same map.
            if (tag[0].toInt() and 0x20 != 0) parseTlv(value, out) else out[BytesUtils.bytesToHexString(tag)] = value
            i += len
        }
    }
}
