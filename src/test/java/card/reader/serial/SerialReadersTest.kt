package card.reader.serial

import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.readcard.ReadCardManager
import com.vallerex.readcard.ReadCardOutMethod
import nfc.card.reader.NfcCardReaderTest.Recorder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.DartSide.Companion.waitFor
import standin.DecodingServer
import standin.StandInIdCard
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

    private fun init(type: ReadCardType, path: String): Pair<Int, String> {
        val m = ReadCardManager.builder(RuntimeEnvironment.getApplication()).buildAppId("app-test")
            .buildIpAndPort("127.0.0.1", server.port).buildReadCardType(type)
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
        for (type in listOf(ReadCardType.SERIALPORT, ReadCardType.SERIALPORT_PASSPORT)) {
            val board = device(StandInSerialBoard())
            assertEquals(StatusCode.ININ_OK.code, init(type, board.path).first)
            val recorder = Recorder()
            manager!!.readCardStart(recorder)
            board.place(card())
            assertEquals("440104199505051234", waitFor { recorder.card }.id)
            board.placeIc(byteArrayOf(0x11, 0x22, 0x33, 0x44))
            assertEquals("11223344" to StatusCode.CARD_IC.code, waitFor { recorder.ic })
            manager!!.readCardStop()
            manager!!.readCardReleaseDestory()
        }
    }
}
