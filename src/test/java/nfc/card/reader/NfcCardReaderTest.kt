/*
 * Reads ID cards through the driver ReadCardManager builds for ReadCardType.NFC, using a
 * DecodingServer on 127.0.0.1. initNfc builds and initialises the manager. Each test then passes
 * readCardStart a tech-discovered intent carrying a StandInIdCard tag or a mock NFC-A tag. It
 * waits on a Recorder for the listener calls that follow. Cases covered are a full decode, token
 * renewal, a refused login that posts a report to a webhook, a card removed before the read, an IC
 * card, init failure, and the photo settings.
 */
package nfc.card.reader

import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.NfcA
import android.nfc.tech.TagTechnology
import android.os.Bundle
import app.http.util.LogUploader
import com.vallerex.bean.IdCardData
import com.vallerex.bean.TalvaDexData
import com.vallerex.cache.SpManager
import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.readcard.ReadCardManager
import com.vallerex.readcard.ReadCardOutMethod
import org.junit.After
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import standin.DartSide.Companion.waitFor
import standin.DecodingServer
import standin.StandInHttpServer
import standin.StandInIdCard

@RunWith(RobolectricTestRunner::class)
class NfcCardReaderTest {
    private val server = DecodingServer()

    @After
    fun closeServer() = server.close()

    /**
     * Keeps each kind of listener result in its own field and every state change in arrival order;
     * tests wait on the field for the outcome they expect.
     */
    class Recorder : ReadCardListener {
        val states = ArrayList<Pair<Int, String?>>()
        var card: IdCardData? = null
        var ic: Pair<String?, Int>? = null
        var found: ByteArray? = null
        var passport: TalvaDexData? = null
        var m1Data: ByteArray? = null
        override fun onReadCardState(code: Int, msg: String?) { states.add(code to msg) }
        override fun onReadICCardSuccess(uid: String?, cardType: Int) { ic = uid to cardType }
        override fun onReadIDCardSuccess(idCardData: IdCardData?) { card = idCardData }
        override fun onAPDUFindCardSuccess(data: ByteArray) { found = data }
        override fun onReadPassportSuccess(data: TalvaDexData) { passport = data }
        override fun onResultM1Data(data: ByteArray) { m1Data = data }
    }

    private fun initNfc(appId: String = "app-test"): Pair<ReadCardOutMethod, Int> {
        // Each test has a new Application, but the SDK keeps the first one it was given (one per app process).
        ReadCardManager.contextWeakReference.clear()
        val manager = ReadCardManager.builder(RuntimeEnvironment.getApplication()).buildAppId(appId)
            .buildIpAndPort("127.0.0.1", server.port).buildReadCardType(ReadCardType.NFC)
            .buildDecodeImageType(DecodeImageType.LOCAL_DECODE).buildCreate()
        // The code is read without waiting, so it stays -1 if onResponse had not run by the time
        // readCardInit returned.
        var code = -1
        manager.readCardInit(object : InitListener {
            override fun onResponse(code0: Int, msg: String) { code = code0 }
        })
        return manager to code
    }

    private fun card(): StandInIdCard {
        return StandInIdCard("李四", "女", "01", "19851230", "上海市黄浦区中山东一路1号", "310101198512301234",
            "上海市公安局黄浦分局", "20150101", "20350101", StandInIdCard.pngPhoto())
    }

    /**
     * The action and extra match how Android delivers a scanned tag, with the tag under EXTRA_TAG.
     */
    private fun tagIntent(tag: Tag) = Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)

    @Test
    fun readsAnIdCardThroughTheDecodingServer() {
        val (manager, code) = initNfc()
        assertEquals(StatusCode.ININ_OK.code, code)
        val card = card()
        val recorder = Recorder()
        manager.readCardStart(tagIntent(card.present()), recorder)
        val data = waitFor { recorder.card }
        assertEquals("李四", data.name)
        assertEquals("女", data.sex)
        // The card carries nation code 01, and the result carries it as a name rather than the raw
        // code.
        assertEquals("汉", data.nation)
        assertEquals("19851230", data.birthday)
        assertEquals("上海市黄浦区中山东一路1号", data.address)
        assertEquals("310101198512301234", data.id)
        assertEquals("上海市公安局黄浦分局", data.issue)
        assertEquals("20150101", data.startDate)
        assertEquals("20350101", data.endDate)
        // dn must be the card's dn bytes as uppercase two-digit hex; for example, bytes 0x0A and
        // 0xFF become 0AFF.
        assertEquals(card.dn.joinToString("") { "%02X".format(it) }, data.dn)
        // The decoded photo must be 102 by 126 pixels, the same size the photo test below draws
        // its PNG at.
        assertEquals(102, data.bitmap!!.width)
        assertEquals(126, data.bitmap!!.height)
        assertTrue(recorder.states.any { it.first == StatusCode.READCARD_SUCCESS.code })
    }

    @Test
    fun anExpiredTokenIsRenewedAndTheReadGoesOn() {
        val (manager, _) = initNfc()
        val recorder = Recorder()
        manager.readCardStart(tagIntent(card().present()), recorder)
        waitFor { recorder.card }
        // Tokens the server has issued are now rejected, so the second read has to renew its token
        // and still return the card.
        server.expireTokens()
        val again = Recorder()
        manager.readCardStart(tagIntent(card().present()), again)
        assertEquals("310101198512301234", waitFor { again.card }.id)
    }

    @Test
    fun aRefusedLoginEndsTheReadWithTheServersMessageAndReportsItWithoutTheAppKey() {
        val http = StandInHttpServer()
        // Failure reports are posted to this URL, and it is set back to empty once the report has
        // been read.
        LogUploader.instance.webhookUrl = http.url + "/robot"
        // With an empty appId the server refuses the login, and the read fails with the server's
        // message.
        val (manager, _) = initNfc(appId = "")
        // The key is set after init so the test can check that the report names the device yet
        // never includes the key.
        SpManager.appkey = "app-key-secret"
        val recorder = Recorder()
        manager.readCardStart(tagIntent(card().present()), recorder)
        val failure = waitFor { recorder.states.firstOrNull { it.first == StatusCode.READCARD_FAILE.code } }
        assertEquals("读卡失败，appId无效", failure.second)
        val report = String(waitFor { http.posts.poll() }.second)
        http.close()
        LogUploader.instance.webhookUrl = ""
        assertTrue(report.contains("deviceNumber:"))
        assertFalse(report.contains("app-key-secret"))
    }

    @Test
    fun aLostCardEndsTheReadWithReadUidFailure() {
        val (manager, _) = initNfc()
        val card = card()
        val tag = card.present()
        // Removing the card after presenting it leaves a tag whose reads fail, so the read ends at
        // the UID step.
        card.remove()
        val recorder = Recorder()
        manager.readCardStart(tagIntent(tag), recorder)
        val failure = waitFor { recorder.states.firstOrNull { it.first == StatusCode.READCARD_FAILE.code } }
        // The failure text is the READ_UID_FAILE message followed directly by its code.
        assertEquals(StatusCode.READ_UID_FAILE.msg + StatusCode.READ_UID_FAILE.code, failure.second)
    }

    @Test
    fun anNfcATagIsReportedAsAnIcCard() {
        val (manager, _) = initNfc()
        // These are the NfcA extras the mock tag carries. The four-byte id must come back as
        // uppercase hex, 041A2B3C, with the CARD_IC type.
        val extras = Bundle().apply { putShort(NfcA.EXTRA_SAK, 8); putByteArray(NfcA.EXTRA_ATQA, byteArrayOf(4, 0)) }
        // createMockTag is not public API, so it is reached by reflection as a static method.
        val tag = Tag::class.java.getMethod("createMockTag", ByteArray::class.java, IntArray::class.java, Array<Bundle>::class.java, Long::class.java)
            .invoke(null, byteArrayOf(0x04, 0x1A, 0x2B, 0x3C), intArrayOf(TagTechnology.NFC_A), arrayOf(extras), 0L) as Tag
        val recorder = Recorder()
        manager.readCardStart(tagIntent(tag), recorder)
        assertEquals("041A2B3C" to StatusCode.CARD_IC.code, waitFor { recorder.ic })
    }

    @Test
    fun initFailsWhenNoDeviceIdCanBeHad() {
        // With this model set, init must report ININ_FAILE.
        ShadowBuild.setModel("V9100")
        assertEquals(StatusCode.ININ_FAILE.code, initNfc().second)
    }

    @Test
    fun thePhotoSettingsDropThePhotoOrItsWhiteBackgroundAndAPhotoThatIsNoImageFailsTheRead() {
        val (manager, _) = initNfc()
        // A white 102 by 126 image with a red block covering (30,40) to (69,89). The corners are
        // background, and (50,60) lies inside the block.
        val image = java.awt.image.BufferedImage(102, 126, java.awt.image.BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = java.awt.Color.WHITE; fillRect(0, 0, 102, 126); color = java.awt.Color.RED; fillRect(30, 40, 40, 50) }
        val png = java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(image, "png", it) }.toByteArray()
        val card = StandInIdCard("李四", "女", "01", "19851230", "上海市黄浦区中山东一路1号", "310101198512301234",
            "上海市公安局黄浦分局", "20150101", "20350101", png)
        // The photo settings are builder state that later tests share, so finally restores photos
        // on with the white background kept.
        try {
            // This is set through a new builder, yet the existing manager follows it, so the
            // setting is shared rather than per manager.
            ReadCardManager.builder(RuntimeEnvironment.getApplication()).buildNeedIdCardPhoto(false)
            val without = Recorder()
            manager.readCardStart(tagIntent(card.present()), without)
            assertEquals("310101198512301234", waitFor { without.card }.id)
            assertNull(without.card!!.bitmap)
            ReadCardManager.builder(RuntimeEnvironment.getApplication()).buildNeedIdCardPhoto(true).buildDelIdCardPhotoWhiteBg(true)
            val cut = Recorder()
            manager.readCardStart(tagIntent(card.present()), cut)
            val bitmap = waitFor { cut.card }.bitmap!!
            // With white removal on, the white corners (0,0) and (101,125) turn transparent while
            // the red inside the block stays.
            assertEquals(Color.TRANSPARENT, bitmap.getPixel(0, 0))
            assertEquals(Color.TRANSPARENT, bitmap.getPixel(101, 125))
            assertEquals(Color.RED, bitmap.getPixel(50, 60))
            val noImage = StandInIdCard("李四", "女", "01", "19851230", "上海市黄浦区中山东一路1号", "310101198512305678",
                "上海市公安局黄浦分局", "20150101", "20350101", ByteArray(1024) { (it * 7).toByte() })
            val failed = Recorder()
            manager.readCardStart(tagIntent(noImage.present()), failed)
            assertEquals("读卡失败，照片解析错误", waitFor { failed.states.firstOrNull { it.first == StatusCode.READCARD_FAILE.code } }.second)
        } finally {
            ReadCardManager.builder(RuntimeEnvironment.getApplication()).buildNeedIdCardPhoto(true).buildDelIdCardPhotoWhiteBg(false)
        }
    }
}
