/*
 * Builds, checks and parses the byte frames exchanged with an ID card reader. Outgoing commands
 * are either preset arrays or come from buildFrame, buildSelectFrame or buildAltFrame, which each
 * put a 2-byte big-endian length before the payload and an XOR checksum after it. Replies are
 * checked by isValidFrame. readSamId turns a SAM reply into a decimal string, and parseCardFrame
 * splits a card-read reply into text, photo and fingerprint slices that parseCardFields turns into
 * an IdCardData. parseFingerprints separately cuts a fingerprint block into records, and the
 * object holds no mutable state.
 */
package card.protocol

import android.graphics.Bitmap
import android.os.SystemClock
import com.vallerex.bean.FingerPrintData
import com.vallerex.bean.IdCardData
import com.vallerex.enums.StatusCode
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.ImageUtil
import com.vallerex.utils.LogUtils
import com.vallerex.utils.NationDeal

/**
 * 身份证读卡通讯协议
 *
 * 帧格式：AAAAAA9669(5B帧头) + LEN(2B) + 数据(变长) + CHK_SUM(1B)
 * 长度字段=数据+校验和，帧总长=长度字段+7
 */
object IdCardProtocol {

    /**
     * Byte values above 0x7F need an explicit toByte in Kotlin, so they are converted once here
     * and reused in the frame tables below.
     */
    private const val bAA: Byte = 0xAA.toByte()
    private const val b96: Byte = 0x96.toByte()
    private const val bCC: Byte = 0xCC.toByte()
    private const val bFF: Byte = 0xFF.toByte()
    private const val bF0: Byte = 0xF0.toByte()

    // 帧头
    val frameHeader = byteArrayOf(bAA, bAA, bAA, b96, 0x69)
    /**
     * isValidFrame also accepts replies that start with this header, through hasAltHeader, and
     * buildAltFrame writes it.
     */
    val altFrameHeader = byteArrayOf(bCC, bCC, bCC, b96, 0x69)

    // 指令帧前缀
    val selectPrefix = byteArrayOf(bF0, 0x43, 0x00)

    // 预置指令帧（已带XOR校验）
    val getSamIdApdu = byteArrayOf(
        bAA, bAA, bAA, b96, 0x69,  // 帧头
        0x00, 0x03, 0x10,          // 长度=3, 指令=0x10
        bFF, 0xEC.toByte()         // 数据段 + XOR校验
    )
    /**
     * In each preset frame the length field counts the bytes after it, including the checksum.
     * Here that is 3: the command byte, one parameter byte and the checksum.
     */
    val getSamIdAltApdu = byteArrayOf(
        bAA, bAA, bAA, b96, 0x69,
        0x00, 0x03, 0x11,
        bFF, 0xED.toByte()
    )
    val selectIdApdu = byteArrayOf(
        bAA, bAA, bAA, b96, 0x69,
        0x00, 0x03, 0x20, 0x01, 0x22
    )
    val selectCardApdu = byteArrayOf(
        bAA, bAA, bAA, b96, 0x69,
        0x00, 0x03, 0x20, 0x02, 0x21
    )
    val readCardApdu = byteArrayOf(
        bAA, bAA, bAA, b96, 0x69,
        0x00, 0x03, 0x30, 0x01, 0x32
    )
    val fingerprintApdu = byteArrayOf(
        bAA, bAA, bAA, b96, 0x69,
        0x00, 0x05, bF0,
        0x41, bFF,
        0x0F,
        0x44        // XOR校验
    )
    val fingerprintAltApdu = byteArrayOf(
        bCC, bCC, bCC, b96, 0x69,
        0x00, 0x05, bF0,
        0x41, bFF,
        0x04,
        0x4F
    )
    /**
     * Unlike the presets above, this array has no frame header, length or checksum.
     */
    val selectAppApdu = byteArrayOf(
        0x00, 0xA4.toByte(), 0x04, 0x0C,
        0x07, 0xA0.toByte(), 0x00, 0x00, 0x02, 0x47, 0x10, 0x01
    )

    // 预先构建的 0x12 0xFF 指令帧
    val cardResetApdu = buildFrame(byteArrayOf(0x12, bFF))

    /**
     * 验证帧合法性
     * 帧格式：[header 5B] [len 2B] [data] [chk 1B]
     * len 字段值 = data 长度 + 1（含校验和）
     */
    fun isValidFrame(data: ByteArray): Boolean {
        // A frame needs at least 10 bytes: the 5-byte header, 2 length bytes, one payload byte, a
        // second byte and the checksum. Shorter input is rejected before any index is read.
        if (data.size < frameHeader.size + 5) return false
        val hasValidHeader = (data.size >= 5) &&
            ((frameHeader[0] == data[0] && frameHeader[1] == data[1] && frameHeader[2] == data[2] && frameHeader[3] == data[3] && frameHeader[4] == data[4]) || hasAltHeader(data))

        if (hasValidHeader) {
            // Big-endian 16-bit length from bytes 5 and 6, with the low byte masked so that a
            // negative signed byte does not carry a sign.
            val len = (data[5].toInt() shl 8 and 0xFFFF) + (data[6].toInt() and 0xFF)
            // The length must equal every byte after the length field, checksum included. For a
            // 10-byte frame that is 10 - 5 - 2 = 3.
            if (len == data.size - frameHeader.size - 2) {
                // The checksum covers the length bytes and the payload, but not the header or the
                // last byte. This matches what buildFrame hashes.
                val chk = xorChecksum(data.copyOfRange(frameHeader.size, data.size - 1))
                return data.last() == chk
            }
        }
        return false
    }

    fun hasAltHeader(data: ByteArray): Boolean {
        // Same 5-byte comparison as in isValidFrame, but against the alternate header.
        return (data.size >= 5) && (altFrameHeader[0] == data[0] && altFrameHeader[1] == data[1] && altFrameHeader[2] == data[2] && altFrameHeader[3] == data[3] && altFrameHeader[4] == data[4])
    }

    /**
     * 构建指令帧：头(5B) + 长度(2B) + 指令(NB) + 校验和(1B)
     * @param apdu APDU指令（含指令码）
     */
    fun buildFrame(apdu: ByteArray): ByteArray {
        // Example: apdu 0x12 0xFF gives len 3 and length bytes 00 03. The body 00 03 12 FF XORs to
        // 0xEE, so cardResetApdu ends with EE.
        val len = apdu.size + 1  // 指令字节数 + 校验和字节数
        val lenBytes = intToHexBytes(len)
        val body = lenBytes + apdu
        val chk = xorChecksum(body)
        return frameHeader + body + chk
    }

    /** XOR校验（从第6字节到最后一字节，不含校验和本身） */
    fun xorChecksum(bytes: ByteArray): Byte {
        // An empty input gives checksum 0.
        if (bytes.isEmpty()) return 0
        var chk = bytes[0]
        for (i in 1 until bytes.size) {
            // XOR goes through Int because Kotlin has no xor on Byte, then is narrowed back to a
            // byte.
            chk = (chk.toInt() xor bytes[i].toInt()).toByte()
        }
        return chk
    }

    /**
     * 解析读卡帧，返回 IdCardData 或 null
     */
    fun parseCardFrame(data: ByteArray, startMs: Long): IdCardData? {
        return try {
            // 帧内偏移：
            // [0..4]   帧头
            // [5..6]   长度
            // [10..11] 文字信息长度(lt)
            // [12..13] 照片长度(lp)
            // [14..15] 指纹长度（仅当有指纹数据时）
            // 其后依次为文字、照片、指纹数据

            val len = (data[5].toInt() shl 8 and 0xFFFF) + (data[6].toInt() and 0xFF)
            // The frame is refused only when its declared length is shorter than the bytes
            // actually present. A longer declared length passes here and is caught later by the
            // slicing.
            if (len < data.size - frameHeader.size - 2) return null

            val lt = (data[10].toInt() shl 8 and 0xFFFF) + (data[11].toInt() and 0xFF)
            val lp = (data[12].toInt() shl 8 and 0xFFFF) + (data[13].toInt() and 0xFF)
            // len counts from byte 7 to the end, so subtracting bytes 7..13 and the text and photo
            // leaves the checksum plus any fingerprint section. Without fingerprints lf is 1. A
            // fingerprint length field adds at least 2, which is why lf >= 3 signals it.
            val lf = len - 7 - lt - lp  // 指纹数据长度

            // 有指纹数据时数据区偏移+2
            val hasFingerInfo = lf >= 3
            var fingerposIndex = 0
            var fpOffset = 14
            var textbyte: ByteArray = byteArrayOf()
            var picByte: ByteArray = byteArrayOf()
            var fingerbyte: ByteArray = byteArrayOf()

            // If a slice runs past the array, these catches leave it empty (a missing photo fails
            // the read at once). Empty text then fails in parseCardFields and yields null.
            try {
                if (hasFingerInfo) {
                    fpOffset = 16
                    // The fingerprint length sits at bytes 14–15 and pushes the text start from 14
                    // to 16.
                    fingerposIndex = (data[14].toInt() shl 8 and 0xFFFF) + (data[15].toInt() and 0xFF)
                    textbyte = BytesUtils.subBytesByCount(data, 16, lt)
                } else {
                    textbyte = BytesUtils.subBytesByCount(data, 14, lt)
                }
            } catch (e: Exception) { }

            try {
                // The photo follows the text directly. If it cannot be sliced, the whole read
                // returns null, unlike a failed text or fingerprint slice.
                picByte = if (hasFingerInfo) {
                    BytesUtils.subBytesByCount(data, fpOffset + lt, lp)
                } else {
                    BytesUtils.subBytesByCount(data, 14 + lt, lp)
                }
            } catch (e: Exception) { return null }

            try {
                // Fingerprint bytes are taken only when the length field at 14–15 was read and is
                // non-zero. Otherwise fingerbyte stays empty and no fingerprint is attached.
                if (fingerposIndex > 0) {
                    fingerbyte = BytesUtils.subBytesByCount(data, fpOffset + lt + lp, fingerposIndex)
                }
            } catch (e: Exception) { }

            parseCardFields(textbyte, picByte, fingerbyte, startMs)
        } catch (e: Exception) {
            LogUtils.e("readcard", "------------读取卡片失败：${e.message}")
            null
        }
    }

    fun parseCardFields(pucCHMsg: ByteArray, pucPHMsg: ByteArray, pucFPMsg: ByteArray, startMs: Long): IdCardData? {
        // A photo that cannot be decoded leaves the bitmap null, but the text fields are still
        // parsed.
        val bmp: Bitmap? = try { ImageUtil.getBitmap(pucPHMsg) } catch (e: Exception) { null }
        return try {
            // Indexes below are in UTF-16 characters, not bytes. Index 124 therefore lies at byte
            // 248 of the text block.
            val text = String(pucCHMsg, Charsets.UTF_16LE)
            // A blank or empty type character is treated as the resident ID layout. Text shorter
            // than 125 characters throws here and the result is null.
            val code = text.substring(124, 125).trim()
            var cardData: IdCardData? = null
            var distime: Long? = null
            // A type character not listed here leaves cardData null, so the method returns null
            // without an exception.
            when (code) {
                "0", "" -> { // 居民身份证
                    val name = text.substring(0, 15).trim()
                    // Only "1" maps to 男. Any other value, blank included, gives 女.
                    val sex = if (text.substring(15, 16).trim() == "1") "男" else "女"
                    val nation = try { NationDeal.decodeNation(text.substring(16, 18).trim().toInt()) } catch (e: Exception) { "" }
                    val birth = text.substring(18, 26).trim()
                    val addr = text.substring(26, 61).trim()
                    val cardNum = text.substring(61, 79).trim()
                    val org = text.substring(79, 94).trim()
                    val time1 = text.substring(94, 102).trim()
                    val time2 = text.substring(102, 110).trim()
                    // Fields this layout lacks are passed as empty strings, while the other
                    // layouts below pass null for theirs.
                    cardData = IdCardData(addr, birth, "", time2, cardNum, pucPHMsg, org, "", name, nation, sex, time1, StatusCode.CARD_IDCARD.code, "", code)
                    cardData.bitmap = bmp
                    distime = SystemClock.elapsedRealtime() - startMs
                }
                "I" -> { // 外国人永久居留证(旧版)
                    val name = text.substring(0, 60).trim()
                    val sex = if (text.substring(60, 61).trim() == "1") "男" else "女"
                    val cardNum = text.substring(61, 76).trim()
                    val nationality = text.substring(76, 79).trim()
                    val nameChinese = text.substring(79, 94).trim()
                    val time1 = text.substring(94, 102).trim()
                    val time2 = text.substring(102, 110).trim()
                    val birth = text.substring(110, 118).trim()
                    val version = text.substring(118, 120).trim()
                    val org = text.substring(120, 124).trim()
                    // This layout uses the whole 0–124 range differently: a 60-character name,
                    // then number, nationality and Chinese name.
                    cardData = IdCardData(null, birth, null, time2, cardNum, pucPHMsg, org, null, null, null, sex, time1, StatusCode.CARD_IDCARD_FOREIGN_OLD.code, null, code, null, nameChinese, name, null, nationality, null, version)
                    cardData.bitmap = bmp
                    distime = SystemClock.elapsedRealtime() - startMs
                }
                "J" -> { // 港澳台居民居住证
                    val name = text.substring(0, 15).trim()
                    val sex = if (text.substring(15, 16).trim() == "1") "男" else "女"
                    val nation = try { NationDeal.decodeNation(text.substring(16, 18).trim().toInt()) } catch (e: Exception) { "" }
                    val birth = text.substring(18, 26).trim()
                    val addr = text.substring(26, 61).trim()
                    val cardNum = text.substring(61, 79).trim()
                    val org = text.substring(79, 94).trim()
                    val time1 = text.substring(94, 102).trim()
                    val time2 = text.substring(102, 110).trim()
                    val issuesNumber = text.substring(119, 121).trim()
                    val passCheckId = text.substring(110, 119).trim()
                    cardData = IdCardData(addr, birth, "", time2, cardNum, pucPHMsg, org, "", name, nation, sex, time1, StatusCode.CARD_IDCARD_GAT.code, "", code, null, null, null, null, null, null, null, passCheckId, issuesNumber)
                    cardData.bitmap = bmp
                    distime = SystemClock.elapsedRealtime() - startMs
                }
                "Y" -> { // 外国人永久居留证
                    val name = text.substring(0, 15).trim()
                    val sex = if (text.substring(15, 16).trim() == "1") "男" else "女"
                    // A non-numeric renewal count becomes 0 instead of failing the read.
                    val renewalNum = try { text.substring(16, 18).trim().toInt() } catch (e: Exception) { 0 }
                    val birth = text.substring(18, 26).trim()
                    val nameEnglish = text.substring(26, 61).trim()
                    val cardNum = text.substring(61, 79).trim()
                    val time1 = text.substring(94, 102).trim()
                    val time2 = text.substring(102, 110).trim()
                    val nameEnglishAdd = text.substring(110, 121).trim()
                    val nationality = text.substring(121, 124).trim()
                    val historicalNumber = text.substring(125, 128).trim()
                    val renewalNumber = renewalNum.toString()
                    cardData = IdCardData(null, birth, null, time2, cardNum, pucPHMsg, null, null, null, null, sex, time1, StatusCode.CARD_IDCARD_FOREIGN.code, null, code, historicalNumber, name, nameEnglish, nameEnglishAdd, nationality, renewalNumber)
                    cardData.bitmap = bmp
                    cardData.distime = SystemClock.elapsedRealtime() - startMs
                }
            }
            // For the other branches, the elapsed time is measured from startMs on the
            // elapsedRealtime clock.
            if (distime != null && cardData != null) cardData.distime = distime
            // Fingerprint bytes are attached raw. parseFingerprints is the step that splits them
            // into records.
            if (pucFPMsg.isNotEmpty() && cardData != null) cardData.fingerPrint = pucFPMsg
            cardData
        } catch (e: Exception) {
            LogUtils.e("readcard", "------------读取卡片失败：${e.message}")
            null
        }
    }

    /** 返回指位描述 */
    fun fingerPositionName(position: Byte): String = when (position.toInt()) {
        // Any code not listed returns an empty string, and parseFingerprints drops records whose
        // position maps to it.
        0x0B -> "右手拇指"
        0x0C -> "右手食指"
        0x0D -> "右手中指"
        0x0E -> "右手环指"
        0x0F -> "右手小指"
        0x10 -> "左手拇指"
        0x11 -> "左手食指"
        0x12 -> "左手中指"
        0x13 -> "左手环指"
        0x14 -> "左手小指"
        0x63 -> "其他不确定指位"
        0x61 -> "右手不确定指位"
        0x62 -> "左手不确定指位"
        else -> ""
    }

    /** 解析SAM编号，返回编号字符串 */
    fun readSamId(samSNResult: ByteArray): String {
        return try {
            // Bytes 10 to 25 are read below, so at least 27 bytes are required. The byte 0x90 at
            // index 9 must also be present, and the frame must validate.
            if (samSNResult.size <= 26) return ""
            if (samSNResult[9] != 0x90.toByte()) return ""
            val valid = isValidFrame(samSNResult)
            if (!valid) return ""
            val sb = StringBuilder()
            // Bytes 10 and 12 are printed in decimal and left-padded to two digits. For example, 5
            // becomes "05".
            val byte10Str = Integer.toString(samSNResult[10].toInt(), 10)
            sb.append(if (byte10Str.length < 2) "0".repeat(2 - byte10Str.length) + byte10Str else byte10Str)
            val byte12Str = Integer.toString(samSNResult[12].toInt(), 10)
            sb.append(if (byte12Str.length < 2) "0".repeat(2 - byte12Str.length) + byte12Str else byte12Str)
            // Each 4-byte group is little-endian: it is reversed, turned to hex and parsed as
            // unsigned. For example, 01 00 00 00 gives 1, padded to "00000001". The later groups
            // are padded to 10 digits, so a typical id has 32 digits.
            val hex14 = BytesUtils.bytesToHexString(samSNResult.copyOfRange(14, 18).reversedArray())
            val num14 = java.lang.Long.parseLong(hex14, 16).toString()
            sb.append(if (num14.length < 8) "0".repeat(8 - num14.length) + num14 else num14)
            val hex18 = BytesUtils.bytesToHexString(samSNResult.copyOfRange(18, 22).reversedArray())
            val num18 = java.lang.Long.parseLong(hex18, 16).toString()
            sb.append(if (num18.length < 10) "0".repeat(10 - num18.length) + num18 else num18)
            val hex22 = BytesUtils.bytesToHexString(samSNResult.copyOfRange(22, 26).reversedArray())
            val num22 = java.lang.Long.parseLong(hex22, 16).toString()
            sb.append(if (num22.length < 10) "0".repeat(10 - num22.length) + num22 else num22)
            val samId = sb.toString()
            samId
        } catch (e: Exception) { "" }
    }

    /** 解析多指位指纹帧，返回指纹列表 */
    fun parseFingerprints(data: ByteArray): List<FingerPrintData> {
        val result = mutableListOf<FingerPrintData>()
        return try {
            if (data.isEmpty()) return result
            // Size divisible by 7 is checked first, so a length divisible by both 7 and 512 is cut
            // into 7-byte records. Any other length returns an empty list.
            val chunkSize = when {
                data.size % 7 == 0 -> 7
                // Example: 1024 bytes gives two 512-byte records.
                data.size % 512 == 0 -> 512
                else -> return result
            }
            val count = data.size / chunkSize
            for (i in 0 until count) {
                val start = chunkSize * i
                val finger = data.copyOfRange(start, start + chunkSize)
                // A record is kept only if byte 0 is 'C', byte 4 is 1 and byte 5 names a known
                // finger position. The full record is stored with its position.
                if (finger[0] == 'C'.toByte() && finger[4] == 1.toByte()) {
                    val pos = fingerPositionName(finger[5])
                    if (pos.isNotEmpty()) {
                        result.add(FingerPrintData(finger[5], pos, finger))
                    }
                }
            }
            result
        } catch (e: Exception) {
            e.printStackTrace()
            result
        }
    }

    /** int转2字节hex */
    fun intToHexBytes(i: Int): ByteArray {
        // Pads the hex string to four digits, so the result is two big-endian bytes. For example,
        // 3 becomes "0003" (00 03) and 300 becomes "012c" (01 2C). Values of 65536 and above give
        // longer strings.
        val keyLen = Integer.toHexString(i)
        val hex = when {
            i < 16 -> "000$keyLen"
            i < 256 -> "00$keyLen"
            keyLen.length < 4 -> "0$keyLen"
            else -> keyLen
        }
        return BytesUtils.hexStringToBytes(hex)
    }

    /** 构建带 F04300 前缀的指令帧 */
    fun buildSelectFrame(apdu: ByteArray): ByteArray {
        // The length counts the 3-byte prefix, the apdu and the checksum. The checksum also covers
        // the prefix.
        val len = apdu.size + selectPrefix.size + 1
        val lenBytes = intToHexBytes(len)
        val body = lenBytes + selectPrefix + apdu
        val chk = xorChecksum(body)
        return frameHeader + body + chk
    }

    /** 构建替代帧头指令帧 */
    fun buildAltFrame(apdu: ByteArray): ByteArray {
        val len = apdu.size + 1
        val lenBytes = intToHexBytes(len)
        val body = lenBytes + apdu
        val chk = xorChecksum(body)
        // Same layout and checksum as buildFrame, only the header differs.
        return altFrameHeader + body + chk
    }
}
