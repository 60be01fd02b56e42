package card.protocol

import com.vallerex.enums.StatusCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class IdCardProtocolTest {

    private fun field(text: String, width: Int) = text.padEnd(width, ' ')

    /** 居民身份证文字信息：256 字节 UTF-16LE，第 124 个字符是证件类型 */
    private fun idCardText(type: String = " ") = (field("张三", 15) + "1" + "01" + "19900101" +
        field("北京市东城区", 35) + "110101199001011234" + field("北京市公安局", 15) + "20200101" + "20400101")
        .padEnd(124, ' ').plus(type).padEnd(128, ' ').toByteArray(Charsets.UTF_16LE)

    private fun photo(): ByteArray {
        val out = ByteArrayOutputStream()
        ImageIO.write(BufferedImage(102, 126, BufferedImage.TYPE_INT_RGB), "png", out)
        return out.toByteArray().copyOf(1024)
    }

    /** SAM 应答帧：帧头 + 长度 + 3 字节状态 + 文字长度 + 照片长度 + 文字 + 照片 + 校验和 */
    private fun samFrame(text: ByteArray, photo: ByteArray): ByteArray {
        val body = byteArrayOf(0, 0, 0x90.toByte(), (text.size shr 8).toByte(), text.size.toByte(),
            (photo.size shr 8).toByte(), photo.size.toByte()) + text + photo
        val len = body.size + 1
        val withLen = byteArrayOf((len shr 8).toByte(), len.toByte()) + body
        return IdCardProtocol.frameHeader + withLen + IdCardProtocol.xorChecksum(withLen)
    }

    @Test
    fun parsesTheCardOfASamFrame() {
        val frame = samFrame(idCardText(), photo())
        assertTrue(IdCardProtocol.isValidFrame(frame))
        val card = IdCardProtocol.parseCardFrame(frame, 0)!!
        assertEquals("张三", card.name)
        assertEquals("男", card.sex)
        assertEquals("汉", card.nation)
        assertEquals("19900101", card.birthday)
        assertEquals("北京市东城区", card.address)
        assertEquals("110101199001011234", card.id)
        assertEquals("北京市公安局", card.issue)
        assertEquals("20200101", card.startDate)
        assertEquals("20400101", card.endDate)
        assertEquals(StatusCode.CARD_IDCARD.code, card.status)
        assertEquals(102, card.bitmap!!.width)
        assertEquals(126, card.bitmap!!.height)
    }

    @Test
    fun rejectsBrokenFramesAndUnknownCardTypes() {
        val frame = samFrame(idCardText(), photo())
        frame[frame.size - 1] = (frame.last() + 1).toByte()
        assertFalse(IdCardProtocol.isValidFrame(frame))
        assertNull(IdCardProtocol.parseCardFrame(samFrame(idCardText("X"), photo()), 0))
        assertNull(IdCardProtocol.parseCardFrame(samFrame(ByteArray(100), photo()), 0))
    }
}
