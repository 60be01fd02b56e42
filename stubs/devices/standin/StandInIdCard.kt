// Stand-in device: a Chinese ID card read over NFC-B. It is built from the card's text fields and a
// photo, and answers the card commands of com.vallerex.constants.NFcCmd with "payload 90 00 X" frames:
// uid, dn, external authentication (challenge XOR a key derived from the dn), internal authentication,
// and the files 6011, 6012 (text), 6013 (photo) and 6021 (fingerprint; all zero = none), which open
// only after both authentication steps. Presenting the card gives the Tag that a reader intent carries.
package standin

import android.nfc.Tag
import android.nfc.tech.NfcB
import android.nfc.tech.TagTechnology
import android.os.Bundle
import card.protocol.IdCardProtocol
import com.vallerex.constants.NFcCmd
import com.vallerex.utils.BytesUtils
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.Properties

class StandInIdCard(
    val name: String, val sex: String, val nation: String, val birthday: String, val address: String,
    val id: String, val issue: String, val startDate: String, val endDate: String, val photo: ByteArray
) {
    private fun sha(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray())

    val uid: ByteArray = sha("uid$id").copyOf(8)
    val dn: ByteArray = sha("dn$id")
    val key: ByteArray = cardKey(dn)

    /** 文字信息：256 字节 UTF-16LE，字段宽度同 card.protocol.IdCardProtocol */
    val text: ByteArray = (name.padEnd(15) + (if (sex == "男") "1" else "2") + nation + birthday + address.padEnd(35) +
        id + issue.padEnd(15) + startDate + endDate).padEnd(128).toByteArray(Charsets.UTF_16LE)

    /** SAM 模块读卡应答的数据：文字长度、照片长度（各 2 字节）、文字、照片，同 card.protocol.IdCardProtocol.parseCardFrame */
    val samData: ByteArray = photo.copyOf(1024).let { p -> IdCardProtocol.intToHexBytes(text.size) + IdCardProtocol.intToHexBytes(p.size) + text + p }

    private val files = mapOf(
        0x6011 to sha("6011$id").let { h -> ByteArray(214) { h[it % h.size] } },
        0x6012 to text,
        0x6013 to photo.copyOf(1024),
        0x6021 to ByteArray(1024)
    )
    private var selected: ByteArray? = null
    private var challenge: ByteArray? = null
    private var random: ByteArray? = null
    private var unlocked = false

    /** 卡片应答：数据 + 90 00 + 1 字节 */
    fun answer(apdu: ByteArray): ByteArray {
        val hex = BytesUtils.bytesToHexString(apdu)
        val data: ByteArray? = when {
            apdu.contentEquals(NFcCmd.CMD_READ_UUID) -> uid
            apdu.contentEquals(NFcCmd.CMD_SectorDN) -> { selected = dn; ByteArray(0) }
            apdu.contentEquals(NFcCmd.CMD_READ_DN) -> dn
            apdu.contentEquals(NFcCmd.CMD_InternalAuthentic) -> ByteArray(8) { (it * 37 + uid[it]).toByte() }.also { random = it }
            hex.startsWith("0082000008") -> apdu.copyOfRange(5, 13).let { c -> challenge = c; xor(c, key) }
            hex.startsWith("0082000108") -> if (random != null && apdu.copyOfRange(5, 13).contentEquals(xor(random!!, key))) {
                unlocked = challenge != null; ByteArray(0)
            } else null
            hex.startsWith("00A4000002") -> files[((apdu[5].toInt() and 0xFF) shl 8) or (apdu[6].toInt() and 0xFF)]
                ?.let { selected = it; ByteArray(0) }
            hex.startsWith("80B0") && unlocked -> selected?.let { f ->
                val offset = ((apdu[2].toInt() and 0xFF) shl 8) or (apdu[3].toInt() and 0xFF)
                f.copyOfRange(offset, minOf(f.size, offset + (apdu[4].toInt() and 0xFF)))
            }
            else -> null
        }
        return if (data == null) byteArrayOf(0x6A, 0x82.toByte(), 0) else data + byteArrayOf(0x90.toByte(), 0, 0)
    }

    /** 读卡器与卡片的一次交换：去掉状态字与帧尾字节；状态字不是 90 00 时为 null */
    fun exchange(command: ByteArray): ByteArray? = answer(command).let { r ->
        if (r[r.size - 3] == NFcCmd.CMD_Footer[0] && r[r.size - 2] == NFcCmd.CMD_Footer[1]) r.copyOf(r.size - 3) else null
    }

    /** 读卡器读整个文件：选择后按 0xF0 字节分段读 */
    fun readFile(file: Int, length: Int): ByteArray? {
        exchange(BytesUtils.hexStringToBytes("00A4000002%04X".format(file))) ?: return null
        var out = ByteArray(0)
        while (out.size < length) {
            out += exchange(BytesUtils.hexStringToBytes("80B0%04X%02X".format(out.size, minOf(0xF0, length - out.size)))) ?: return null
        }
        return out
    }

    /** 把卡片放到读卡区域：返回带 NFC-B 技术的标签 */
    fun present(): Tag {
        // A real card loses its selected file, challenge and unlocked state when it leaves the
        // field. This one keeps them through remove() and a later present(), so files opened
        // before can still be read after the card is placed again.
        cards[BytesUtils.bytesToHexString(uid)] = this
        val extras = Bundle().apply {
            putByteArray(NfcB.EXTRA_APPDATA, ByteArray(4))
            putByteArray(NfcB.EXTRA_PROTINFO, ByteArray(3))
        }
        return Tag::class.java.getMethod("createMockTag", ByteArray::class.java, IntArray::class.java, Array<Bundle>::class.java, Long::class.java)
            .invoke(null, uid, intArrayOf(TagTechnology.NFC_B), arrayOf(extras), 0L) as Tag
    }

    /** 拿走卡片：之后的指令都失败 */
    fun remove() {
        cards.remove(BytesUtils.bytesToHexString(uid))
    }

    companion object {
        private val cards = HashMap<String, StandInIdCard>()

        /** 由 dn 得到卡片认证密钥（解码服务器也用它） */
        fun cardKey(dn: ByteArray): ByteArray =
            MessageDigest.getInstance("SHA-256").digest(BytesUtils.bytesToHexString(dn).toByteArray()).copyOf(8)

        /** 一张 PNG 证件照（纯色，宽 w 高 h） */
        fun pngPhoto(w: Int = 102, h: Int = 126): ByteArray = java.io.ByteArrayOutputStream().also {
            javax.imageio.ImageIO.write(java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", it)
        }.toByteArray()

        fun xor(a: ByteArray, b: ByteArray) = ByteArray(a.size) { (a[it].toInt() xor b[it % b.size].toInt()).toByte() }

        fun transceive(tag: Tag, apdu: ByteArray): ByteArray =
            cards[BytesUtils.bytesToHexString(tag.id)]?.answer(apdu) ?: throw IOException("Tag was lost.")

        /** 从文本文件建卡：键 name sex nation birthday address id issue startDate endDate photo（照片文件路径） */
        fun fromFile(path: String): StandInIdCard {
            val p = Properties().apply { File(path).reader(Charsets.UTF_8).use { load(it) } }
            val photo = File(File(path).parentFile, p.getProperty("photo")).readBytes()
            return StandInIdCard(p.getProperty("name"), p.getProperty("sex"), p.getProperty("nation"), p.getProperty("birthday"),
                p.getProperty("address"), p.getProperty("id"), p.getProperty("issue"), p.getProperty("startDate"),
                p.getProperty("endDate"), photo)
        }
    }
}
