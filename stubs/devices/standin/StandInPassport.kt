// Stand-in device: a passport chip (ICAO LDS) with DG1 (the MRZ), DG11 (full name, when given) and DG2 (one face
// record holding the photo's bytes), built with jmrtd from the test's data. Access control, after SELECT of the passport application, is
// either a plain stand-in, where EXTERNAL AUTHENTICATE carries the BAC key seed of the MRZ (00 82 00 00 10 seed; the
// session key seed is then sessionSeed(keySeed)), or BAC as ICAO 9303 has it (GET CHALLENGE, then MUTUAL AUTHENTICATE
// with RND.IFD, RND.ICC and K.IFD under the MRZ's keys; the session key seed is K.IFD xor K.ICC); a wrong key gives
// 63 00. Afterwards the files are read in plain (SELECT 00 A4 02 0C 02 fid, READ BINARY), or under 3DES secure
// messaging (CLA 0C) with the session keys: DO87 is deciphered, replies carry DO87, DO99 and DO8E (not a real MAC).
// module() answers the DK reader module's own passport commands (MRZ check, files).
package standin

import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.TagTechnology
import android.os.Bundle
import com.vallerex.utils.BytesUtils
import net.sf.scuba.data.Gender
import org.jmrtd.Util
import org.jmrtd.lds.icao.DG11File
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File
import org.jmrtd.lds.icao.MRZInfo
import org.jmrtd.lds.iso19794.FaceImageInfo
import org.jmrtd.lds.iso19794.FaceInfo
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec

class StandInPassport(
    val documentNumber: String, val dateOfBirth: String, val dateOfExpiry: String, val surname: String, val givenNames: String,
    val nationality: String, val sex: Gender, val issuingState: String, fullName: String? = null, val photo: ByteArray = StandInIdCard.pngPhoto()
) {
    val mrz = MRZInfo("P", issuingState, surname, givenNames, documentNumber, nationality, dateOfBirth, sex, dateOfExpiry, "")
    val mrzInfo = documentNumber + MRZInfo.checkDigit(documentNumber) + dateOfBirth + MRZInfo.checkDigit(dateOfBirth) +
        dateOfExpiry + MRZInfo.checkDigit(dateOfExpiry)
    val files: Map<Int, ByteArray> = listOfNotNull(
        0x0101 to DG1File(mrz).encoded,
        fullName?.let { 0x010B to DG11File(it, null, null, null as String?, null, null, null, null, null, null, null, null, null).encoded },
        0x0102 to DG2File(listOf(FaceInfo(listOf(FaceImageInfo(sex, FaceImageInfo.EyeColor.UNSPECIFIED, 0, 0, 0, IntArray(3),
            IntArray(3), 0, 0, 0, 0, 0, arrayOf(), 0, 0, photo.inputStream(), photo.size, FaceImageInfo.IMAGE_DATA_TYPE_JPEG))))).encoded
    ).toMap()
    private val keySeed = Util.computeKeySeed(documentNumber, dateOfBirth, dateOfExpiry, "SHA-1", true)
    private var authenticated = false
    private var rndIcc: ByteArray? = null
    private var session = sessionSeed(keySeed)
    private var selected: ByteArray? = null

    fun present(): Tag {
        val uid = keySeed.copyOf(4)
        StandInIsoDepCard.register(uid, ::answer)
        authenticated = false
        return Tag::class.java.getMethod("createMockTag", ByteArray::class.java, IntArray::class.java, Array<Bundle>::class.java, Long::class.java)
            .invoke(null, uid, intArrayOf(TagTechnology.ISO_DEP), arrayOf(Bundle().apply { putByteArray(IsoDep.EXTRA_HIST_BYTES, ByteArray(0)) }), 0L) as Tag
    }

    /** 芯片对一条 APDU 的应答（含状态字） */
    @Synchronized
    fun answer(apdu: ByteArray): ByteArray {
        val hex = BytesUtils.bytesToHexString(apdu)
        return when {
            apdu[0] == 0x0C.toByte() && authenticated -> secure(apdu)
            hex == "00A4040C07A0000002471001" -> { authenticated = false; SW_OK }
            hex.startsWith("0082000010") -> if (apdu.copyOfRange(5, 21).contentEquals(keySeed)) {
                authenticated = true; session = sessionSeed(keySeed); SW_OK
            } else byteArrayOf(0x63, 0)
            hex == "0084000008" -> ByteArray(8).also { SecureRandom().nextBytes(it); rndIcc = it } + SW_OK
            hex.startsWith("0082000028") -> mutualAuthenticate(apdu.copyOfRange(5, 37))
            !authenticated -> byteArrayOf(0x69, 0x82.toByte())
            // After BAC, a real chip takes only secure-messaging commands and ends secure
            // messaging when a plain one arrives. Here a plain SELECT or READ BINARY is answered
            // whenever authentication has succeeded.
            hex.startsWith("00A4020C02") -> select(apdu.copyOfRange(5, 7))
            hex.startsWith("00B0") -> read(apdu[2], apdu[3], apdu[4].toInt() and 0xFF)
            else -> byteArrayOf(0x6D, 0)
        }
    }

    /** BAC 的相互认证：解出 RND.IFD、RND.ICC 与 K.IFD，RND.ICC 相符时回 RND.ICC、RND.IFD、K.ICC（加密）与 MAC */
    private fun mutualAuthenticate(encrypted: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("DESede/CBC/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, Util.deriveKey(keySeed, Util.ENC_MODE), IvParameterSpec(ByteArray(8)))
        val plain = cipher.doFinal(encrypted)
        if (!plain.copyOfRange(8, 16).contentEquals(rndIcc)) return byteArrayOf(0x63, 0)
        val kIcc = ByteArray(16).also { SecureRandom().nextBytes(it) }
        cipher.init(Cipher.ENCRYPT_MODE, Util.deriveKey(keySeed, Util.ENC_MODE), IvParameterSpec(ByteArray(8)))
        val answer = cipher.doFinal(plain.copyOfRange(8, 16) + plain.copyOf(8) + kIcc)
        val mac = Mac.getInstance("ISO9797Alg3Mac", Util.getBouncyCastleProvider()).apply { init(Util.deriveKey(keySeed, Util.MAC_MODE)) }
        session = StandInIdCard.xor(plain.copyOfRange(16, 32), kIcc)
        authenticated = true
        return answer + mac.doFinal(Util.pad(answer, 8)) + SW_OK
    }

    private fun select(fid: ByteArray): ByteArray {
        selected = files[((fid[0].toInt() and 0xFF) shl 8) or (fid[1].toInt() and 0xFF)] ?: return byteArrayOf(0x6A, 0x82.toByte())
        return SW_OK
    }

    private fun read(p1: Byte, p2: Byte, length: Int): ByteArray {
        val file = selected ?: return byteArrayOf(0x69, 0x86.toByte())
        val offset = ((p1.toInt() and 0x7F) shl 8) or (p2.toInt() and 0xFF)
        if (offset >= file.size) return byteArrayOf(0x6B, 0)
        return file.copyOfRange(offset, minOf(file.size, offset + (if (length == 0) 256 else length))) + SW_OK
    }

    /**
     * DK 读卡模块对护照的指令（模块自己做访问控制）：AA 19 30 + mrzInfo → AA 01 FE（不符为 AA 01 FF）；
     * AA 02 31 + 文件号 → AA 长度(2) 31 + 文件 + 异或校验；不是这两条时为 null
     */
    fun module(command: ByteArray): ByteArray? {
        if (command.size < 4 || command[0] != 0xAA.toByte()) return null
        return when (command[2].toInt()) {
            0x30 -> if (String(command.copyOfRange(3, command.size)) == mrzInfo) byteArrayOf(0xAA.toByte(), 1, 0xFE.toByte())
                else byteArrayOf(0xAA.toByte(), 1, 0xFF.toByte())
            0x31 -> {
                val file = files[0x0100 or (command[3].toInt() and 0xFF)] ?: ByteArray(0)
                val frame = byteArrayOf(0xAA.toByte(), (file.size shr 8).toByte(), file.size.toByte(), 0x31) + file
                frame + frame.fold(0) { a, b -> a xor b.toInt() }.toByte()
            }
            else -> null
        }
    }

    /** 安全报文：解出 DO87 的数据与 DO97 的长度，执行后把应答加密进 DO87 */
    private fun secure(apdu: ByteArray): ByteArray {
        // Real secure messaging checks each command's DO8E MAC over a send sequence counter and
        // rejects the command if the check fails. Here there is no counter, and DO87 and DO97 are
        // used without any MAC check.
        val cipher = Cipher.getInstance("DESede/CBC/NoPadding")
        val key = Util.deriveKey(session, Util.ENC_MODE)
        var data = ByteArray(0)
        var le = 0
        var i = 5
        while (i < apdu.size - 1) {
            val tag = apdu[i].toInt() and 0xFF
            var len = apdu[i + 1].toInt() and 0xFF
            var start = i + 2
            if (len == 0x81) { len = apdu[i + 2].toInt() and 0xFF; start++ }
            val value = apdu.copyOfRange(start, start + len)
            if (tag == 0x87) {
                cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(ByteArray(8)))
                data = cipher.doFinal(value.copyOfRange(1, value.size)).let { it.copyOf(it.indexOfLast { b -> b == 0x80.toByte() }) }
            }
            if (tag == 0x97) le = value[0].toInt() and 0xFF
            i = start + len
        }
        val plain = if (apdu[1] == 0xA4.toByte()) select(data) else read(apdu[2], apdu[3], le)
        val out = ByteArrayOutputStream()
        if (plain.size > 2) {
            val padded = plain.copyOf(plain.size - 2) + 0x80.toByte()
            cipher.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(ByteArray(8)))
            val enc = byteArrayOf(1) + cipher.doFinal(padded.copyOf((padded.size + 7) / 8 * 8))
            out.write(0x87)
            if (enc.size > 127) out.write(0x81)
            out.write(enc.size)
            out.write(enc)
        }
        out.write(byteArrayOf(0x99.toByte(), 2) + plain.copyOfRange(plain.size - 2, plain.size) + byteArrayOf(0x8E.toByte(), 8) + ByteArray(8))
        return out.toByteArray() + SW_OK
    }

    companion object {
        private val SW_OK = byteArrayOf(0x90.toByte(), 0)

        /** 认证后的会话密钥种子（解码服务器与芯片各自算出） */
        fun sessionSeed(keySeed: ByteArray): ByteArray = MessageDigest.getInstance("SHA-1").digest("session".toByteArray() + keySeed).copyOf(16)
    }
}
