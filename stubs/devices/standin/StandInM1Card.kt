// Stand-in device: a MIFARE Classic 1K card (16 sectors of 4 blocks) under Robolectric, through the shadow of
// android.nfc.tech.MifareClassic below (named in robolectric.properties). Each sector trailer holds key A, the
// access bits and key B; a block is read or written only after its sector was authenticated with one of its keys.
// Block 0 is the manufacturer block: uid, its check byte (XOR), SAK 08 and ATQA 04 00.
package standin

import android.nfc.Tag
import android.nfc.tech.MifareClassic
import android.nfc.tech.NfcA
import android.nfc.tech.TagTechnology
import android.os.Bundle
import com.vallerex.utils.BytesUtils
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBasicTagTechnology
import java.io.IOException

class StandInM1Card(val uid: ByteArray) {
    val blocks = Array(64) {
        when {
            it == 0 -> (uid + uid.fold(0) { a, b -> a xor b.toInt() }.toByte() + byteArrayOf(8, 4, 0)).copyOf(16)
            it % 4 == 3 -> BytesUtils.hexStringToBytes("FFFFFFFFFFFFFF078069FFFFFFFFFFFF")
            else -> ByteArray(16)
        }
    }
    private var authenticated = -1

    fun present(): Tag {
        cards[BytesUtils.bytesToHexString(uid)] = this
        authenticated = -1
        val nfcA = Bundle().apply { putShort(NfcA.EXTRA_SAK, 0x08); putByteArray(NfcA.EXTRA_ATQA, byteArrayOf(4, 0)) }
        return Tag::class.java.getMethod("createMockTag", ByteArray::class.java, IntArray::class.java, Array<Bundle>::class.java, Long::class.java)
            .invoke(null, uid, intArrayOf(TagTechnology.NFC_A, TagTechnology.MIFARE_CLASSIC), arrayOf(nfcA, Bundle()), 0L) as Tag
    }

    fun authenticate(sector: Int, key: ByteArray, keyB: Boolean): Boolean {
        val trailer = blocks[sector * 4 + 3]
        val ok = trailer.copyOfRange(if (keyB) 10 else 0, if (keyB) 16 else 6).contentEquals(key)
        authenticated = if (ok) sector else -1
        return ok
    }

    /**
     * A real MIFARE Classic card never reads back key A; those bytes come back as zeros. Here a
     * sector trailer is returned exactly as stored, key A included.
     */
    fun block(index: Int): ByteArray {
        if (index / 4 != authenticated) throw IOException("Transceive failed")
        return blocks[index]
    }

    /** 写一块（同样要先认证该扇区） */
    fun write(index: Int, data: ByteArray) = System.arraycopy(data, 0, block(index), 0, 16)

    companion object {
        private val cards = HashMap<String, StandInM1Card>()

        fun of(tag: Tag) = cards[BytesUtils.bytesToHexString(tag.id)] ?: throw IOException("Tag was lost.")
    }
}

@Implements(MifareClassic::class)
class ShadowMifareClassicCard : ShadowBasicTagTechnology() {
    @RealObject
    lateinit var realMifareClassic: MifareClassic

    private fun card() = StandInM1Card.of(realMifareClassic.tag)

    @Implementation
    fun authenticateSectorWithKeyA(sector: Int, key: ByteArray) = card().authenticate(sector, key, false)

    @Implementation
    fun authenticateSectorWithKeyB(sector: Int, key: ByteArray) = card().authenticate(sector, key, true)

    @Implementation
    fun readBlock(blockIndex: Int): ByteArray = card().block(blockIndex).copyOf()

    /**
     * Android's MifareClassic.writeBlock throws IllegalArgumentException unless data is exactly 16
     * bytes. Here a longer array is cut to its first 16 bytes, and a shorter one fails inside
     * System.arraycopy.
     */
    @Implementation
    fun writeBlock(blockIndex: Int, data: ByteArray) = card().write(blockIndex, data)
}
