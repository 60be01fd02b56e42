/*
 * Covers the USB reader types of ReadCardManager, namely the HID board in normal and APDU mode,
 * the XZKJ and DK readers and the SAM USB modules. It also covers plugging, permission, APDU
 * pass-through and M1 card operations. init builds a manager with local decoding and the enabled
 * kinds, pushes every init code into codes, keeps the last message in initMessage and waits for
 * the first code. Later codes, such as those from a board plugged in afterwards, are taken from
 * the queue. newApp resets the SDK's static flags and the StandInUsbDevice switches so each test
 * starts with permission granted and no board held elsewhere.
 */
package card.reader.usb

import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.EnableCardScanType
import nfc.card.reader.NfcOtherCardsTest.Companion.BANK_CARD_NUMBER
import nfc.card.reader.NfcOtherCardsTest.Companion.SB_HISTORY
import nfc.card.reader.NfcOtherCardsTest.Companion.bankCard
import nfc.card.reader.NfcOtherCardsTest.Companion.lctCard
import nfc.card.reader.NfcOtherCardsTest.Companion.sbCard
import org.json.JSONObject
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.readcard.ReadCardManager
import com.vallerex.readcard.ReadCardOutMethod
import android.os.Looper
import com.vallerex.constants.Constant
import com.vallerex.constants.NFcCmd
import com.vallerex.utils.BoardCastUtils
import com.vallerex.utils.BytesUtils
import nfc.card.reader.NfcCardReaderTest.Recorder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.DartSide.Companion.waitFor
import standin.DecodingServer
import standin.StandInDkReader
import standin.StandInHidBoard
import standin.StandInIdCard
import standin.StandInM1Card
import standin.StandInSamUsbModule
import standin.StandInUsbDevice
import standin.StandInXzkjReader

@RunWith(RobolectricTestRunner::class)
class UsbReadersTest {
    private val server = DecodingServer()
    private var manager: ReadCardOutMethod? = null

    @Before
    fun newApp() {
        // 每个测试是新的 Application：SDK 的广播注册标记与 context 都是进程级的
        BoardCastUtils.isRegisterReceiver = false
        ReadCardManager.contextWeakReference.clear()
        // Permission is granted by default; one test turns it off.
        StandInUsbDevice.permissionAnswer = true
        StandInUsbDevice.heldElsewhere = false
    }

    @After
    fun close() {
        manager?.readCardStop()
        manager?.readCardReleaseDestory()
        server.close()
    }

    /**
     * A thread-safe queue, because the listener may answer from another thread; tests clear it
     * before waiting for a later code.
     */
    private val codes = java.util.concurrent.LinkedBlockingQueue<Int>()

    /**
     * Last message handed to the init listener; the SAM test checks its ending.
     */
    private var initMessage = ""

    private fun init(type: ReadCardType, vararg scan: EnableCardScanType): Int {
        val m = ReadCardManager.builder(RuntimeEnvironment.getApplication()).buildAppId("app-test")
            .buildIpAndPort("127.0.0.1", server.port).buildReadCardType(type).buildEnableCardScanType(*scan)
            .buildDecodeImageType(DecodeImageType.LOCAL_DECODE).buildCreate()
        manager = m
        var code: Int? = null
        m.readCardInit(object : InitListener {
            override fun onResponse(code0: Int, msg: String) { code = code0; codes.add(code0); initMessage = msg }
        })
        // Only the first code is returned here; codes reported later are read from the queue.
        return waitFor { code }
    }

    private fun card() = StandInIdCard("王五", "男", "01", "19900101", "北京市东城区东长安街1号", "110101199001011234",
        "北京市公安局东城分局", "20200101", "20400101", StandInIdCard.pngPhoto())

    @Test
    fun theHidBoardReadsAnIdCardAndAnIcCard() {
        val board = StandInHidBoard().apply { attach() }
        assertEquals(StatusCode.ININ_OK.code, init(ReadCardType.USB))
        val recorder = Recorder()
        manager!!.readCardStart(recorder)
        // A single read asked for while reading goes on only hands the results to its listener
        manager!!.readCardOnceStart(recorder)
        board.place(card())
        val data = waitFor { recorder.card }
        assertEquals("王五", data.name)
        assertEquals("110101199001011234", data.id)
        // The photo is decoded locally, and the asserted width is 102.
        assertEquals(102, data.bitmap!!.width)
        board.placeIc(byteArrayOf(0x0A, 0x0B, 0x0C, 0x0D))
        // The bytes 0x0A 0x0B 0x0C 0x0D are reported as 0A0B0C0D.
        assertEquals("0A0B0C0D" to StatusCode.CARD_IC.code, waitFor { recorder.ic })
    }

    @Test
    fun theHidBoardInApduModeReadsAnIdCardAndHandsOnOtherCards() {
        val board = StandInHidBoard().apply { attach() }
        assertEquals(StatusCode.ININ_OK.code, init(ReadCardType.USB_APDU))
        val recorder = Recorder()
        manager!!.readCardStart(recorder)
        board.place(card())
        assertEquals("110101199001011234", waitFor { recorder.card }.id)
        board.placeIc(byteArrayOf(0x0A, 0x0B, 0x0C, 0x0D))
        // In APDU mode the other card is handed on raw: the first seven bytes must be 11 02 04
        // followed by the four UID bytes.
        assertEquals("1102040A0B0C0D", BytesUtils.bytesToHexString(waitFor { recorder.found }.copyOf(7)))
    }

    /** 等到监听收到这张卡的结果（读卡器连续读卡，之前的卡可能再报一次） */
    private fun Recorder.awaitIc(type: StatusCode, value: String? = null) =
        waitFor { ShadowSystemClock.advanceBy(Duration.ofMillis(100)); ic?.takeIf { it.second == type.code && (value == null || it.first == value) } }.first!!

    @Test
    fun theHidBoardReadsTheOtherCardsOfTheEnabledKinds() {
        val board = StandInHidBoard().apply { attach() }
        // Four kinds are enabled, so each card that follows is reported with its own status.
        init(ReadCardType.USB, EnableCardScanType.CARD_LCT, EnableCardScanType.CARD_BANK, EnableCardScanType.CARD_SB, EnableCardScanType.CARD_M1)
        val recorder = Recorder()
        manager!!.readCardStart(recorder)
        board.place(lctCard("6604"))
        recorder.awaitIc(StatusCode.CARD_LCT_STUDENT, "10006604AABBCCDD")
        board.place(bankCard())
        assertEquals(BANK_CARD_NUMBER, JSONObject(recorder.awaitIc(StatusCode.CARD_BANK)).getString("cardNo"))
        board.place(sbCard())
        recorder.awaitIc(StatusCode.CARD_SB, SB_HISTORY)
        board.place(StandInM1Card(byteArrayOf(0x5A, 0x6B, 0x7C, 0x0D)))
        // The M1 result is two comma-separated hex values, both containing the UID 5A6B7C0D.
        recorder.awaitIc(StatusCode.CARD_M1, "1102045A6B7C0D,5A6B7C0D40080400")
        // A new builder's enabled kinds change the running read. With only CARD_SB left, the
        // transit card now comes back as a plain IC card.
        ReadCardManager.builder(RuntimeEnvironment.getApplication()).buildEnableCardScanType(EnableCardScanType.CARD_SB)
        board.place(lctCard("6604"))
        recorder.awaitIc(StatusCode.CARD_IC, "08112233")
    }

    @Test
    fun aSingleReadOnTheHidBoardReadsAnOtherCard() {
        val board = StandInHidBoard().apply { attach() }
        init(ReadCardType.USB, EnableCardScanType.CARD_LCT, EnableCardScanType.CARD_SB)
        // The card is already present before the single read starts.
        board.place(sbCard())
        val once = Recorder()
        manager!!.readCardOnceStart(once)
        once.awaitIc(StatusCode.CARD_SB, SB_HISTORY)
    }

    @Test
    fun theXzkjReaderReadsAnIdCard() {
        val reader = StandInXzkjReader().apply { attach() }
        assertEquals(StatusCode.ININ_OK.code, init(ReadCardType.USB_XZKJ))
        val recorder = Recorder()
        manager!!.readCardStart(recorder)
        // The card appears only after readCardStart, so the running search must pick it up.
        reader.idCard = card()
        val data = waitFor { recorder.card }
        assertEquals("北京市东城区东长安街1号", data.address)
        assertEquals("20400101", data.endDate)
    }

    @Test
    fun theDkReaderReadsAnIdCardAndAnIcCard() {
        val reader = StandInDkReader().apply { attach() }
        assertEquals(StatusCode.ININ_OK.code, init(ReadCardType.USB_DK))
        val recorder = Recorder()
        manager!!.readCardStart(recorder)
        reader.place(card())
        assertEquals("王五", waitFor { recorder.card }.name)
        reader.placeIc(byteArrayOf(0x1A, 0x2B, 0x3C, 0x4D))
        assertEquals("1A2B3C4D" to StatusCode.CARD_IC.code, waitFor { recorder.ic })
    }

    @Test
    fun theDkReaderReadsSocialSecurityAndTransitCards() {
        val reader = StandInDkReader().apply { attach() }
        init(ReadCardType.USB_DK, EnableCardScanType.CARD_SB, EnableCardScanType.CARD_LCT)
        val recorder = Recorder()
        manager!!.readCardStart(recorder)
        reader.place(sbCard())
        recorder.awaitIc(StatusCode.CARD_SB, SB_HISTORY)
        reader.place(lctCard("6605"))
        // Code 6605 is reported as CARD_LCT_OLD, while 6604 gives CARD_LCT_STUDENT and 6601 gives
        // CARD_LCT_NORMAL elsewhere in this file.
        recorder.awaitIc(StatusCode.CARD_LCT_OLD, "10006605AABBCCDD")
    }

    @Test
    fun aBoardPluggedInLaterIsOpenedAndUnpluggingStopsTheRead() {
        // With no board attached, init reports USB_NOREADCARD_CODE; the queue is then cleared so
        // only codes after the attach are seen.
        assertEquals(StatusCode.USB_NOREADCARD_CODE.code, init(ReadCardType.USB))
        codes.clear()
        val board = StandInHidBoard()
        // A broadcast attach must produce a second code, ININ_OK, without another init call.
        board.attach(broadcast = true)
        assertEquals(StatusCode.ININ_OK.code, waitFor { codes.poll() })
        val recorder = Recorder()
        manager!!.readCardStart(recorder)
        board.place(card())
        waitFor { recorder.card }
        board.detach()
        // Waits until the SDK's Constant.OPEN_USB flag drops after the detach.
        waitFor { if (Constant.OPEN_USB) null else true }
        recorder.card = null
        board.attach()
        board.place(card())
        // After a reattach without broadcast, a 1.5 s real sleep and an idle looper give any read
        // time to report. The card must stay null because unplugging ended the read.
        Thread.sleep(1500)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(recorder.card)
    }

    @Test
    fun aRefusedPermissionOrABoardHeldElsewhereEndsTheInit() {
        // A refused permission makes init end with USB_SYSYTEMREEOE_CODE.
        StandInUsbDevice.permissionAnswer = false
        val board = StandInHidBoard().apply { attach(permission = false) }
        init(ReadCardType.USB)
        assertEquals(StatusCode.USB_SYSYTEMREEOE_CODE.code, waitFor { codes.poll() })
        board.detach()
        // A board held elsewhere makes the next init end with USB_NODEVICE_CODE.
        StandInUsbDevice.heldElsewhere = true
        StandInHidBoard().attach()
        codes.clear()
        init(ReadCardType.USB)
        assertEquals(StatusCode.USB_NODEVICE_CODE.code, waitFor { codes.poll() })
    }

    @Test
    fun theBoardPassesApdusToTheCardAndResetsOnReboot() {
        val board = StandInHidBoard().apply { attach() }
        init(ReadCardType.USB)
        val card = card()
        board.place(card)
        // The expected answer is the card's UID in hex followed by 9000.
        assertEquals(BytesUtils.bytesToHexString(card.uid) + "9000",
            BytesUtils.bytesToHexString(manager!!.sendAPDUWithReturn(NFcCmd.CMD_READ_UUID, 1000)))
        assertEquals("0123", manager!!.readFirmwareVersion())
        // The device id begins with the app id, an ampersand, the fixed hex value shown and
        // another ampersand.
        assertTrue(manager!!.readCardDeviceid().startsWith("app-test&F4A1B2C3D4E5&"))
        manager!!.reBoot()
        // reBoot must reset the board exactly once.
        assertEquals(1, board.resets)
    }

    @Test
    fun samUsbModulesGiveTheirNumberAndKeepReadingIcAndIdCards() {
        for (type in listOf(ReadCardType.SAM_USB, ReadCardType.SAM_202_USB)) {
            val module = StandInSamUsbModule().apply { attach() }
            assertEquals(StatusCode.ININ_OK.code, init(type))
            assertTrue(initMessage.endsWith("0533" + "00000001" + "0000000002" + "0000000003"))
            // An IC UID is offered first, so the read reports it before any ID card is set.
            module.icUid = byteArrayOf(0x71, 0x72, 0x73, 0x74)
            val recorder = Recorder()
            manager!!.readCardStart(recorder)
            assertEquals("71727374" to StatusCode.CARD_IC.code, waitFor { recorder.ic })
            // icUid is cleared before idCard is set, so the next search finds the ID card.
            module.icUid = null
            module.idCard = card()
            // 同一次 readCardStart：一张卡处理完，过 1 秒再寻卡
            val data = waitFor { ShadowSystemClock.advanceBy(Duration.ofMillis(100)); recorder.card }
            assertEquals("王五", data.name)
            assertEquals(102, data.bitmap!!.width)
            module.idCard = StandInIdCard("孙七", "女", "01", "19920202", "北京市西城区西长安街2号", "110102199202021234",
                "北京市公安局西城分局", "20220101", "20420101", StandInIdCard.pngPhoto())
            // A second card on the same read must also be reported, so polling goes on until the
            // name changes.
            waitFor { ShadowSystemClock.advanceBy(Duration.ofMillis(100)); recorder.card?.takeIf { it.name == "孙七" } }
            manager!!.readCardStop()
            manager!!.readCardReleaseDestory()
        }
    }

    @Test
    fun theSamUsbModuleReadsSocialSecurityTransitAndBankCards() {
        val module = StandInSamUsbModule().apply { attach() }
        init(ReadCardType.SAM_USB, EnableCardScanType.CARD_SB, EnableCardScanType.CARD_LCT, EnableCardScanType.CARD_BANK)
        val recorder = Recorder()
        // The card is set before readCardStart, and each later assignment swaps it under the
        // running read.
        module.cpu = sbCard()
        manager!!.readCardStart(recorder)
        recorder.awaitIc(StatusCode.CARD_SB, SB_HISTORY)
        module.cpu = lctCard("6601")
        recorder.awaitIc(StatusCode.CARD_LCT_NORMAL, "10006601AABBCCDD")
        module.cpu = bankCard()
        // The bank result is JSON text, and its cardNo must match.
        assertEquals(BANK_CARD_NUMBER, JSONObject(recorder.awaitIc(StatusCode.CARD_BANK)).getString("cardNo"))
    }

    @Test
    fun aSamUsbReadEndsWithoutAModuleAndWhenTheCardIsTakenAway() {
        // Without a module, init reports USB_NOREADCARD_CODE. A second init after attaching must
        // succeed.
        assertEquals(StatusCode.USB_NOREADCARD_CODE.code, init(ReadCardType.SAM_USB))
        val module = StandInSamUsbModule().apply { attach() }
        assertEquals(StatusCode.ININ_OK.code, init(ReadCardType.SAM_USB))
        module.idCard = card()
        // The card leaves after an APDU, and the read fails with READCARD_FAILE's message followed
        // by 01.
        module.takenAwayAfterApdu = true
        val recorder = Recorder()
        manager!!.readCardStart(recorder)
        assertEquals(StatusCode.READCARD_FAILE.msg + "01", waitFor { recorder.states.firstOrNull { it.first == StatusCode.READCARD_FAILE.code } }.second)
    }

    @Test
    fun theHidBoardWritesReadsAndChangesTheKeyOfAnM1Card() {
        val board = StandInHidBoard().apply { attach() }
        init(ReadCardType.USB)
        val card = StandInM1Card(byteArrayOf(0x5A, 0x6B, 0x7C, 0x0D))
        board.place(card)
        // Runs one M1Card call with a step number and a hex request. It waits until m1Data arrives
        // or a failure or success state is recorded.
        fun op(step: Int, request: String): Recorder {
            val r = Recorder()
            manager!!.M1Card(step, BytesUtils.hexStringToBytes(request), r, null)
            waitFor { r.m1Data ?: r.states.firstOrNull { it.first == StatusCode.READCARD_FAILE.code || it.first == StatusCode.READCARD_SUCCESS.code } }
            return r
        }
        val oldKey = "FFFFFFFFFFFF"
        // Step 2 writes with the key FFFFFFFFFFFF. Step 1 then reads back the five bytes 01 to 05,
        // zero-padded to 16 bytes.
        op(2, "0200${oldKey}01" + "0102030405")
        assertEquals("01020304050000000000000000000000", BytesUtils.bytesToHexString(op(1, "0200${oldKey}01").m1Data))
        // Step 3 replaces the old key with A0A1A2A3A4A5.
        op(3, "0200${oldKey}A0A1A2A3A4A5")
        // The card is presented again before the next operation.
        card.present()
        // The old key must now fail with M1_PSW_FAIL, while the new key reads the same data.
        assertTrue(op(1, "0200${oldKey}01").states.any { it.first == StatusCode.M1_PSW_FAIL.code })
        assertEquals("01020304050000000000000000000000", BytesUtils.bytesToHexString(op(1, "0200A0A1A2A3A4A501").m1Data))
    }
}
