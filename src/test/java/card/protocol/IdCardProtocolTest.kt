/*
 * Checks IdCardProtocol's frame validation and card parsing on frames that samFrame builds from a
 * StandInIdCard's text and photo. samFrame puts together the body, adds a two-byte length that
 * also counts the trailing checksum byte, and appends the XOR checksum of the length and body. A
 * well-formed frame therefore comes from the same helpers the parser checks against, and single
 * changes to it must be rejected.
 */
package card.protocol

import com.vallerex.enums.StatusCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInIdCard

@RunWith(RobolectricTestRunner::class)
class IdCardProtocolTest {
    private val card = StandInIdCard("张三", "男", "01", "19900101", "北京市东城区", "110101199001011234",
        "北京市公安局", "20200101", "20400101", StandInIdCard.pngPhoto())

    /** SAM 应答帧：帧头 + 长度 + 3 字节状态 + 文字长度 + 照片长度 + 文字 + 照片 + 校验和 */
    private fun samFrame(text: ByteArray, photo: ByteArray = card.photo.copyOf(1024)): ByteArray {
        // Sizes are written big-endian in two bytes each. copyOf cuts or zero-pads the photo to
        // 1024 bytes, whose size bytes are 0x04 0x00.
        val body = byteArrayOf(0, 0, 0x90.toByte(), (text.size shr 8).toByte(), text.size.toByte(),
            (photo.size shr 8).toByte(), photo.size.toByte()) + text + photo
        // The length counts the body plus the checksum byte, but not the header or the length
        // bytes themselves.
        val len = body.size + 1
        val withLen = byteArrayOf((len shr 8).toByte(), len.toByte()) + body
        return IdCardProtocol.frameHeader + withLen + IdCardProtocol.xorChecksum(withLen)
    }

    @Test
    fun parsesTheCardOfASamFrame() {
        val frame = samFrame(card.text)
        assertTrue(IdCardProtocol.isValidFrame(frame))
        val data = IdCardProtocol.parseCardFrame(frame, 0)!!
        assertEquals("张三", data.name)
        assertEquals("男", data.sex)
        assertEquals("汉", data.nation)
        assertEquals("19900101", data.birthday)
        assertEquals("北京市东城区", data.address)
        assertEquals("110101199001011234", data.id)
        assertEquals("北京市公安局", data.issue)
        assertEquals("20200101", data.startDate)
        assertEquals("20400101", data.endDate)
        assertEquals(StatusCode.CARD_IDCARD.code, data.status)
        assertEquals(102, data.bitmap!!.width)
        assertEquals(126, data.bitmap!!.height)
    }

    @Test
    fun rejectsBrokenFramesAndUnknownCardTypes() {
        val frame = samFrame(card.text)
        // Adding one to the last byte breaks only the checksum, so validation alone must fail.
        frame[frame.size - 1] = (frame.last() + 1).toByte()
        assertFalse(IdCardProtocol.isValidFrame(frame))
        // Overwriting byte 248 of the text gives an unknown card type, and the parser must then
        // return null rather than data.
        val unknownType = card.text.copyOf().also { it[248] = 'X'.code.toByte() }
        assertNull(IdCardProtocol.parseCardFrame(samFrame(unknownType), 0))
        // A 100-byte all-zero text is also refused with null.
        assertNull(IdCardProtocol.parseCardFrame(samFrame(ByteArray(100)), 0))
    }
}
