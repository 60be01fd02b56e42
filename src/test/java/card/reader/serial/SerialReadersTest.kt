/*
 * Drives ReadCardManager's serial reader types against StandIn serial devices opened by path at
 * 115200 baud, with local image decoding. init builds a manager for one type and its enabled card
 * kinds, then waits for the init code and message. Read tests call readCardStart, place cards on
 * the device and poll the Recorder's card, ic or states. Every device goes through device() so
 * @After can close it once the manager is stopped and released. Tests that loop over types stop
 * and release each manager themselves before opening the next device.
 */
package card.reader.serial

import com.vallerex.constants.LocalCmd
import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.EnableCardScanType
import nfc.card.reader.NfcOtherCardsTest.Companion.SB_HISTORY
import nfc.card.reader.NfcOtherCardsTest.Companion.lctCard
import nfc.card.reader.NfcOtherCardsTest.Companion.sbCard
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.readcard.ReadCardManager
import com.vallerex.readcard.ReadCardOutMethod
import nfc.card.reader.NfcCardReaderTest.Recorder
import org.junit.After
import card.protocol.IdCardProtocol
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowBuild
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.DartSide.Companion.waitFor
import standin.DecodingServer
import standin.StandInDkModule
import standin.StandInIdCard
import standin.StandInSamModule
import standin.StandInSerialDevice
import standin.StandInSerialBoard
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SerialReadersTest {
    private val server = DecodingServer()
    private var manager: ReadCardOutMethod? = null
    private val devices = ArrayList<AutoCloseable>()

    @Before
    fun newApp() = ReadCardManager.contextWeakReference.clear()

    @After
    fun close() {
        manager?.readCardStop()
        manager?.readCardReleaseDestory()
        devices.forEach { it.close() }
        server.close()
    }

    private fun <T : AutoCloseable> device(d: T) = d.also { devices.add(it) }

    /**
     * Returns both code and message, because the SAM tests check how the message ends.
     */
    private fun init(type: ReadCardType, path: String, vararg scan: EnableCardScanType): Pair<Int, String> {
        val m = ReadCardManager.builder(RuntimeEnvironment.getApplication()).buildAppId("app-test")
            .buildIpAndPort("127.0.0.1", server.port).buildReadCardType(type).buildEnableCardScanType(*scan)
            .buildDecodeImageType(DecodeImageType.LOCAL_DECODE).buildCreate()
        manager = m
        var code: Pair<Int, String>? = null
        m.readCardInit(File(path), 115200, object : InitListener {
            override fun onResponse(code0: Int, msg: String) { code = code0 to msg }
        })
        return waitFor { code }
    }

    private fun card() = StandInIdCard("赵六", "女", "01", "19950505", "广州市越秀区府前路1号", "440104199505051234",
        "广州市公安局越秀分局", "20210101", "20410101", StandInIdCard.pngPhoto())

    @Test
    fun theSerialBoardReadsAnIdCardAndAnIcCard() {
        // Both serial board types must read an ID card and then report an IC card's UID as hex
        // with CARD_IC.
        for (type in listOf(ReadCardType.SERIALPORT, ReadCardType.SERIALPORT_PASSPORT)) {
            val board = device(StandInSerialBoard())
            assertEquals(StatusCode.ININ_OK.code, init(type, board.path).first)
            val recorder = Recorder()
            manager!!.readCardStart(recorder)
            board.place(card())
            assertEquals("440104199505051234", waitFor { recorder.card }.id)
            board.placeIc(byteArrayOf(0x11, 0x22, 0x33, 0x44))
            // The bytes 0x11 0x22 0x33 0x44 are reported as the string 11223344.
            assertEquals("11223344" to StatusCode.CARD_IC.code, waitFor { recorder.ic })
            // Each round ends its manager before the next round's board gets a new one.
            manager!!.readCardStop()
            manager!!.readCardReleaseDestory()
        }
    }

    @Test
    fun theDkModuleReadsAnIdCardAndAnIcCard() {
        val module = device(StandInDkModule())
        assertEquals(StatusCode.ININ_OK.code, init(ReadCardType.SERIALPORT_DK, module.path).first)
        val recorder = Recorder()
        manager!!.readCardStart(recorder)
        module.place(card())
        assertEquals("赵六", waitFor { recorder.card }.name)
        module.placeIc(byteArrayOf(0x55, 0x66, 0x77, 0x08))
        assertEquals("55667708" to StatusCode.CARD_IC.code, waitFor { recorder.ic })
    }

    @Test
    fun theSerialBoardAndTheDkModuleReadTheOtherCardsOfTheEnabledKinds() {
        val board = device(StandInSerialBoard())
        // Only CARD_SB is enabled, so the transit card placed next comes back as a plain IC card,
        // 08112233 with CARD_IC.
        init(ReadCardType.SERIALPORT, board.path, EnableCardScanType.CARD_SB)
        val recorder = Recorder()
        manager!!.readCardStart(recorder)
        board.place(sbCard())
        // ic may still hold the previous card, so polling goes on until it equals the expected
        // pair.
        waitFor { recorder.ic?.takeIf { it == SB_HISTORY to StatusCode.CARD_SB.code } }
        board.place(lctCard("6604"))
        waitFor { recorder.ic?.takeIf { it == "08112233" to StatusCode.CARD_IC.code } }
        manager!!.readCardStop()
        manager!!.readCardReleaseDestory()
        val module = device(StandInDkModule())
        // With CARD_LCT enabled on the DK module, the card with code 6604 is reported as
        // CARD_LCT_STUDENT.
        init(ReadCardType.SERIALPORT_DK, module.path, EnableCardScanType.CARD_LCT)
        val dk = Recorder()
        manager!!.readCardStart(dk)
        module.place(lctCard("6604"))
        assertEquals("10006604AABBCCDD" to StatusCode.CARD_LCT_STUDENT.code, waitFor { dk.ic })
    }

    @Test
    fun samModulesAreInitializedAndReadAnIdCard() {
        // The build model is set once and holds for all three SAM types in the loop.
        ShadowBuild.setModel("SG7908")
        for (type in listOf(ReadCardType.SAM_SERIALPORT, ReadCardType.SAM_SERIALPORT_L550, ReadCardType.SAM_SERIALPORT_Multid)) {
            val module = device(StandInSamModule())
            val (code, msg) = init(type, module.path)
            assertEquals(StatusCode.ININ_OK.code, code)
            // The init message must end with the module's number in the pieces that
            // StandInSamModule reports.
            assertTrue(msg.endsWith("0533" + "00000001" + "0000000002" + "0000000003"))
            val recorder = Recorder()
            manager!!.readCardStart(recorder)
            module.idCard = card()
            val data = waitFor { recorder.card }
            assertEquals("赵六", data.name)
            assertEquals("440104199505051234", data.id)
            assertEquals(102, data.bitmap!!.width)
            manager!!.readCardStop()
            manager!!.readCardReleaseDestory()
        }
    }

    @Test
    fun theSamCodeIsSentAfterTheSamNumber() {
        val module = device(StandInSamModule())
        // A code set on a separate builder still reaches this init. Some frame written to the
        // module must equal buildFrame of 0x12 0xFD followed by the two code bytes.
        ReadCardManager.builder(RuntimeEnvironment.getApplication()).buildSAMCode(byteArrayOf(0x0A, 0x0B))
        init(ReadCardType.SAM_SERIALPORT, module.path)
        assertTrue(module.written.any { it.contentEquals(IdCardProtocol.buildFrame(byteArrayOf(0x12, 0xFD.toByte(), 0x0A, 0x0B))) })
    }

    @Test
    fun aModuleWhoseSamNumberAnswerIsCutShortIsStillInitialized() {
        // This device answers every write with only the first 8 bytes of a frame, yet init must
        // still report the OK code and message.
        val module = device(object : StandInSerialDevice() {
            override fun receive(data: ByteArray) = send(IdCardProtocol.buildFrame(byteArrayOf(0, 0, 0x90.toByte())).copyOf(8))
        })
        assertEquals(StatusCode.ININ_OK.code to StatusCode.ININ_OK.msg, init(ReadCardType.SAM_SERIALPORT, module.path))
    }

    @Test
    fun initFailsWithoutTheDevicePath() {
        // An empty path and a path to a missing file both end init with ININ_FAILE.
        assertEquals(StatusCode.ININ_FAILE.code, init(ReadCardType.SERIALPORT, "").first)
        assertEquals(StatusCode.ININ_FAILE.code, init(ReadCardType.SAM_SERIALPORT, "/dev/no-such-reader").first)
    }

    @Test
    fun thePortDyingMidReadEndsTheReadWithTheSerialError() {
        val board = device(StandInSerialBoard())
        init(ReadCardType.SERIALPORT, board.path)
        val recorder = Recorder()
        manager!!.readCardStart(recorder)
        waitFor { board.written.firstOrNull { it.contentEquals(LocalCmd.CMD_OpenAutoScan) } }
        board.unplug()
        val failure = waitFor { recorder.states.firstOrNull { it.first == StatusCode.READCARD_FAILE.code } }
        assertEquals("串口异常,读卡失败" + StatusCode.SERIALPORT_NOINTERFACE_CODE.code, failure.second)
        // With unplugAtApdu set, placing a card ends the read with a state whose text is only
        // USB_NOINTERFACE_CODE.
        val module = device(StandInDkModule()).apply { unplugAtApdu = true }
        init(ReadCardType.SERIALPORT_DK, module.path)
        val dk = Recorder()
        manager!!.readCardStart(dk)
        module.place(card())
        waitFor { dk.states.firstOrNull { it == StatusCode.READCARD_FAILE.code to "" + StatusCode.USB_NOINTERFACE_CODE.code } }
    }
}
