/*
 * Exercises passport reading through ReadCardManager for each reader kind (NFC, OCR, serial and
 * USB DK, the HID board and the SAM USB module) against a DecodingServer on 127.0.0.1. Each test
 * first calls init, which builds a manager for one ReadCardType and blocks until the InitListener
 * reports a code. It then calls read, which starts readPassportStart with a document number, a
 * birth date and the expiry 300101 and returns a Recorder that gathers the results. Results are
 * polled with waitFor. @After stops and releases the manager, closes every device in devices and
 * the server, and clears the scanner's MRZ text so nothing carries into the next test.
 */
package app.talvadex.readcard

import android.content.Intent
import android.nfc.NfcAdapter
import android.os.Looper
import cn.mtjsoft.ocr_android.ScanningManager
import com.vallerex.bean.TalvaDexData
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.readcard.ReadCardManager
import com.vallerex.readcard.ReadCardOutMethod
import com.vallerex.utils.BoardCastUtils
import net.sf.scuba.data.Gender
import nfc.card.reader.NfcCardReaderTest.Recorder
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import standin.DartSide.Companion.waitFor
import standin.DecodingServer
import standin.StandInDkModule
import standin.StandInDkReader
import standin.StandInHidBoard
import standin.StandInIdCard
import standin.StandInPassport
import standin.StandInSamUsbModule
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PassportReadersTest {
    /**
     * Created with each test instance, so every test talks to its own server; init passes its port
     * to the builder.
     */
    private val server = DecodingServer()
    /**
     * Set by init and used by read and by close; it stays null in a test that never calls init.
     */
    private var manager: ReadCardOutMethod? = null
    private val devices = ArrayList<AutoCloseable>()
    /**
     * The default passport; its document number and birth date match the defaults of read, and its
     * expiry matches the fixed 300101 that read sends.
     */
    private val passport = StandInPassport("EA1234567", "900101", "300101", "ZHANG", "SAN", "CHN", Gender.MALE, "HKG", "ZHANG SAN")

    @Before
    fun newApp() {
        // The receiver-registered flag and the context reference are static in the SDK, so they
        // are reset before every test; otherwise a test would skip registration or reuse the
        // previous Application.
        BoardCastUtils.isRegisterReceiver = false
        ReadCardManager.contextWeakReference.clear()
    }

    @After
    fun close() {
        // The read is stopped before the manager is released; both calls are skipped when init
        // never ran.
        manager?.readCardStop()
        manager?.readCardReleaseDestory()
        devices.forEach { it.close() }
        server.close()
        // ScanningManager is a singleton, so the MRZ set by the OCR test would still be visible to
        // later tests.
        ScanningManager.getInstance().mrzText = null
    }

    /**
     * Returns the first init code. Without a device, the manager finds its own reader; with one,
     * the serial overload opens that file at 115200 baud. The listener may answer on another
     * thread, so waitFor polls the captured code until it is non-null.
     */
    private fun init(type: ReadCardType, photo: Boolean = false, device: File? = null): Int {
        val m = ReadCardManager.builder(RuntimeEnvironment.getApplication()).buildAppId("app-test")
            .buildIpAndPort("127.0.0.1", server.port).buildReadCardType(type).buildNeedPassportPhoto(photo).buildCreate()
        manager = m
        var code: Int? = null
        val listener = object : InitListener {
            override fun onResponse(code0: Int, msg: String) { code = code0 }
        }
        if (device == null) m.readCardInit(listener) else m.readCardInit(device, 115200, listener)
        return waitFor { code }
    }

    /**
     * Starts one passport read and returns at once; callers poll the Recorder. A birth date or
     * document number that differs from the placed passport's gives a wrong access key, which the
     * refusal tests rely on.
     */
    private fun read(intent: Intent = Intent(), dateOfBirth: String = "900101", documentNumber: String = "EA1234567"): Recorder {
        val recorder = Recorder()
        manager!!.readPassportStart(intent, documentNumber, dateOfBirth, "300101", recorder)
        return recorder
    }

    /** chip：数据来自芯片（OCR 只有 MRZ 的部分字段，没有签发国） */
    private fun assertPassport(data: TalvaDexData, chip: Boolean = true, passport: StandInPassport = this.passport) {
        // The expiry is compared with the literal because read always sends 300101, and both
        // passports used here have that expiry.
        assertEquals(passport.documentNumber, data.documentNumber)
        assertEquals(passport.surname, data.primaryIdentifier)
        assertEquals(passport.givenNames, data.secondaryIdentifier)
        assertEquals(passport.dateOfBirth, data.dateOfBirth)
        assertEquals("300101", data.dateOfExpiry)
        assertEquals(passport.nationality, data.nationality)
        assertEquals(passport.sex.toString(), data.gender)
        if (chip) assertEquals(passport.issuingState, data.issuingState)
    }

    /**
     * Builds the intent that NFC dispatch would deliver, carrying the tag from passport.present()
     * as EXTRA_TAG.
     */
    private fun nfcIntent() = Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, passport.present())

    /**
     * Skips states that are not failures and blocks until the first READCARD_FAILE arrives,
     * returning its message.
     */
    private fun failure(recorder: Recorder) = waitFor { recorder.states.firstOrNull { it.first == StatusCode.READCARD_FAILE.code } }.second

    @Test
    fun anNfcPassportIsReadWithItsPhotoThroughTheServer() {
        // With photo = true, the face image must come back byte for byte equal to the chip's
        // photo.
        assertEquals(StatusCode.ININ_OK.code, init(ReadCardType.NFC_PASSPORT, photo = true))
        val recorder = read(nfcIntent())
        val data = waitFor { recorder.passport }
        assertPassport(data)
        assertEquals("ZHANG SAN", data.fullName)
        assertArrayEquals(passport.photo, data.faceImage)
    }

    @Test
    fun anOcrPassportReportsTheScannedMrz() {
        assertEquals(StatusCode.ININ_OK.code, init(ReadCardType.OCR_PASSPORT))
        // The MRZ must be in the ScanningManager before read starts.
        ScanningManager.getInstance().mrzText = passport.mrz.toString()
        assertPassport(read().let { r -> waitFor { r.passport } }, chip = false)
    }

    @Test
    fun theSerialDkModuleReadsThePassportFilesWithoutThePhotoAndEachSearchHasItsOwnThreeSeconds() {
        val module = StandInDkModule().also { devices.add(it) }
        assertEquals(StatusCode.ININ_OK.code, init(ReadCardType.SERIALPORT_DK_PASSPORT, device = File(module.path)))
        read()
        // The real-time sleep lets the reading thread reach its search before the main looper is
        // advanced by 2 s.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val again = read()
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        // Only 1.5 s of the second read's time has passed, but 3.5 s have passed since the first
        // read. A failure here would mean the timeout was counted from the first search.
        assertTrue(again.states.none { it.first == StatusCode.READCARD_FAILE.code })
        module.passport = passport
        val data = read().let { r -> waitFor { r.passport } }
        assertPassport(data)
        // init ran without photo, and the face image must be null even though the passport has
        // one.
        assertNull(data.faceImage)
    }

    @Test
    fun theUsbDkReaderReadsThePassportFiles() {
        // The passport is on the reader before it is attached and before init runs.
        StandInDkReader().apply { passport = this@PassportReadersTest.passport; attach() }
        assertEquals(StatusCode.ININ_OK.code, init(ReadCardType.USB_DK_PASSPORT, photo = true))
        val data = read().let { r -> waitFor { r.passport } }
        assertPassport(data)
        assertArrayEquals(passport.photo, data.faceImage)
    }

    @Test
    fun theUsbBoardPassesTheServersApdusToThePassport() {
        // The passport is on the board before init; only the data fields are checked, because no
        // photo is asked for.
        StandInHidBoard().apply { place(passport); attach() }
        assertEquals(StatusCode.ININ_OK.code, init(ReadCardType.USB_PASSPORT))
        assertPassport(read().let { r -> waitFor { r.passport } })
    }

    @Test
    fun theSamUsbModuleReadsThePassportChipWithBacAndRefusesAWrongDateOfBirth() {
        val module = StandInSamUsbModule().apply { passport = this@PassportReadersTest.passport; attach() }
        assertEquals(StatusCode.ININ_OK.code, init(ReadCardType.SAM_USB, photo = true))
        val data = read().let { r -> waitFor { r.passport } }
        assertPassport(data)
        assertArrayEquals(passport.photo, data.faceImage)
        // A second passport with other key data and a larger photo replaces the first on the same
        // module. Only a read with its own document number and birth date can open it.
        val second = StandInPassport("EB7654321", "850615", "300101", "LI", "SI", "CAN", Gender.FEMALE, "MAC",
            photo = StandInIdCard.pngPhoto(1000, 1200))
        module.passport = second
        val secondData = read(dateOfBirth = "850615", documentNumber = "EB7654321").let { r -> waitFor { r.passport } }
        assertPassport(secondData, passport = second)
        assertArrayEquals(second.photo, secondData.faceImage)
        // The default document number and the birth date 900102 match neither passport. The
        // failure message must start with READCARD_FAILE's message followed by a full-width comma.
        val refused = read(dateOfBirth = "900102")
        assertTrue(failure(refused)!!.startsWith(StatusCode.READCARD_FAILE.msg + "，"))
        // An ID card found while passports are looked for is read and reported as an ID card
        module.passport = null
        module.idCard = StandInIdCard("孙七", "女", "01", "19920202", "北京市西城区西长安街2号", "110102199202021234",
            "北京市公安局西城分局", "20200101", "20400101", StandInIdCard.pngPhoto())
        // The refused recorder keeps receiving results, so each poll advances the clock by 100 ms
        // until the ID card is reported.
        assertEquals("110102199202021234", waitFor { ShadowSystemClock.advanceBy(Duration.ofMillis(100)); refused.card }.id)
    }

    @Test
    fun aWrongDateOfBirthIsRefusedByTheChipAndByTheModule() {
        // The same wrong birth date fails differently on each path: NFC gives the literal decoding
        // message, and the serial DK module gives the bare READCARD_FAILE message.
        init(ReadCardType.NFC_PASSPORT)
        assertEquals("解码失败", failure(read(nfcIntent(), dateOfBirth = "900102")))
        val module = StandInDkModule().also { devices.add(it) }
        module.passport = passport
        init(ReadCardType.SERIALPORT_DK_PASSPORT, device = File(module.path))
        assertEquals(StatusCode.READCARD_FAILE.msg, failure(read(dateOfBirth = "900102")))
    }

    @Test
    fun theExchangeEndsAfterTwelveSecondsWithoutAnAnswer() {
        // With stallPassports set, the server never answers. Each poll advances the clock by one
        // second until the read reports failure with the decoding message.
        server.stallPassports = true
        init(ReadCardType.NFC_PASSPORT)
        val recorder = read(nfcIntent())
        assertEquals("解码失败", waitFor {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
            recorder.states.firstOrNull { it.first == StatusCode.READCARD_FAILE.code }
        }.second)
    }
}
