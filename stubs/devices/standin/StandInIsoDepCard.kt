// Stand-in device: a contactless smart card (ISO 14443-4 / IsoDep) under Robolectric, with applications chosen by
// name, each holding the files, records and data objects a test gives. It answers SELECT, READ BINARY (by SFI),
// READ RECORD, GET DATA and the card-information read (INS 86, more data with 63 10) with the ISO status words.
// Other IsoDep stand-ins (the passport chip) are registered under their uid the same way. Readers with their own
// radio (the boards, the DK reader and module, the SAM module) pass their APDUs to answer().
package standin

import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.TagTechnology
import android.os.Bundle
import com.vallerex.utils.BytesUtils
import java.io.IOException

class StandInIsoDepCard(val uid: ByteArray, val historicalBytes: ByteArray = ByteArray(0)) {
    class App {
        val binary = HashMap<Int, ByteArray>()
        val records = HashMap<Int, List<ByteArray>>()
        val data = HashMap<String, ByteArray>()
        var info: List<ByteArray> = emptyList()
    }

    /** 以应用名（十六进制）为键；"" 为主文件，上电即选中 */
    val apps = hashMapOf("" to App())
    private var selected = apps.getValue("")
    private var infoPos = 0

    fun app(name: String) = apps.getOrPut(name) { App() }

    fun present(): Tag {
        register(uid, ::answer)
        selected = apps.getValue("")
        val extras = Bundle().apply { putByteArray(IsoDep.EXTRA_HIST_BYTES, historicalBytes) }
        return Tag::class.java.getMethod("createMockTag", ByteArray::class.java, IntArray::class.java, Array<Bundle>::class.java, Long::class.java)
            .invoke(null, uid, intArrayOf(TagTechnology.ISO_DEP), arrayOf(extras), 0L) as Tag
    }

    /** 卡片对一条 APDU 的应答（含状态字） */
    fun answer(apdu: ByteArray): ByteArray {
        if (apdu.size < 4) return sw(0x67, 0x00)
        val p1 = apdu[2].toInt() and 0xFF
        val p2 = apdu[3].toInt() and 0xFF
        val found: ByteArray? = when (apdu[1].toInt() and 0xFF) {
            0xA4 -> {
                val lc = apdu[4].toInt() and 0xFF
                apps[BytesUtils.bytesToHexString(apdu.copyOfRange(5, 5 + lc))]?.let { selected = it; infoPos = 0; ByteArray(0) }
            }
            // Under ISO 7816-4, a READ BINARY with an SFI in P1 takes its offset from P2 and its
            // length from Le, and one without an SFI reads the current file from offset P1-P2.
            // Here only the SFI form is answered, and the whole file comes back whatever P2 and Le
            // are.
            0xB0 -> if (p1 and 0x80 != 0) selected.binary[p1 and 0x1F] else null
            0xB2 -> selected.records[p2 shr 3]?.getOrNull(p1 - 1)
            0xCA -> selected.data["%02X%02X".format(p1, p2)]
            0x86 -> {
                if (p2 == 0) infoPos = 0
                selected.info.getOrNull(infoPos++)?.let { return it + if (infoPos < selected.info.size) sw(0x63, 0x10) else sw(0x90, 0x00) }
            }
            else -> return sw(0x6D, 0x00)
        }
        return found?.plus(sw(0x90, 0x00)) ?: sw(0x6A, 0x82)
    }

    private fun sw(a: Int, b: Int) = byteArrayOf(a.toByte(), b.toByte())

    companion object {
        private val cards = HashMap<String, (ByteArray) -> ByteArray>()

        /** 把一张卡（它对 APDU 的应答）放到读卡区域 */
        fun register(uid: ByteArray, answer: (ByteArray) -> ByteArray) { cards[BytesUtils.bytesToHexString(uid)] = answer }

        fun transceive(tag: Tag, apdu: ByteArray): ByteArray =
            cards[BytesUtils.bytesToHexString(tag.id)]?.invoke(apdu) ?: throw IOException("Tag was lost.")
    }
}
