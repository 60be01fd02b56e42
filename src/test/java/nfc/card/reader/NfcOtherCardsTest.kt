package nfc.card.reader

import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import com.vallerex.enums.EnableCardScanType
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.readcard.ReadCardManager
import com.vallerex.readcard.ReadCardOutMethod
import com.vallerex.utils.BytesUtils
import nfc.card.reader.NfcCardReaderTest.Recorder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.DartSide.Companion.waitFor
import standin.StandInIsoDepCard
import standin.StandInM1Card

@RunWith(RobolectricTestRunner::class)
class NfcOtherCardsTest {
    private fun start(type: ReadCardType, vararg scan: EnableCardScanType): ReadCardOutMethod {
        // contextWeakReference is held by ReadCardManager itself rather than by one manager, so it
        // is cleared before each build to start every test from the same state.
        ReadCardManager.contextWeakReference.clear()
        val manager = ReadCardManager.builder(RuntimeEnvironment.getApplication()).buildAppId("app-test")
            .buildReadCardType(type).buildEnableCardScanType(*scan).buildCreate()
        // Nothing waits after readCardInit, so the listener must already have been called when it
        // returns; otherwise code is still -1 and the assertion below fails.
        var code = -1
        manager.readCardInit(object : InitListener {
            override fun onResponse(code0: Int, msg: String) { code = code0 }
        })
        assertEquals(StatusCode.ININ_OK.code, code)
        return manager
    }

    private fun intent(tag: Tag) = Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)

    private fun read(manager: ReadCardOutMethod, card: StandInIsoDepCard): Recorder {
        val recorder = Recorder()
        manager.readCardStart(intent(card.present()), recorder)
        // Stops at the first of two outcomes, a non-null ic or a READCARD_FAILE state;
        // DartSide.waitFor throws AssertionError if neither appears within 20 seconds.
        waitFor { recorder.ic ?: recorder.states.firstOrNull { it.first == StatusCode.READCARD_FAILE.code } }
        return recorder
    }

    @Test
    fun transitCardsAreReportedByKindFromTheirFile() {
        // Every scan type is enabled, so the card's kind alone decides the report, and this one
        // manager is reused for all reads below.
        val manager = start(ReadCardType.NFC, *EnableCardScanType.values())
        // The kind fills bytes 2..3 of the card number, so kind 6604 expects 10006604AABBCCDD
        // paired with CARD_LCT_STUDENT's code.
        mapOf("6604" to StatusCode.CARD_LCT_STUDENT, "6605" to StatusCode.CARD_LCT_OLD, "6601" to StatusCode.CARD_LCT_NORMAL).forEach { (kind, code) ->
            assertEquals("1000${kind}AABBCCDD" to code.code, read(manager, lctCard(kind)).ic)
        }
        // 7701 is none of the three kinds, so the read ends in READCARD_FAILE and ic stays null.
        val other = read(manager, lctCard("7701"))
        assertNull(other.ic)
        assertEquals(StatusCode.READCARD_FAILE.code, other.states.last().first)
        // A file too short to hold the card number is no transit card
        val short = StandInIsoDepCard(hex("08112233")).apply { app("").binary[5] = hex("02010000000000001000660401") }
        // This file is 13 bytes, so bytes 8..15 would run past its end; the card falls back to
        // CARD_IC with the hex it was built from.
        assertEquals("08112233" to StatusCode.CARD_IC.code, read(manager, short).ic)
    }

    @Test
    fun aSocialSecurityCardIsReportedWithItsHistoricalBytes() {
        // SB_HISTORY both builds the card and is the expected result, so the report must carry the
        // historical bytes unchanged.
        assertEquals(SB_HISTORY to StatusCode.CARD_SB.code, read(start(ReadCardType.NFC, *EnableCardScanType.values()), sbCard()).ic)
    }

    @Test
    fun aSimCardIsReportedWithItsCardInfoAndSeid() {
        val card = StandInIsoDepCard(hex("08778899")).apply {
            // The three info arrays are expected back as cardInfo, joined in this order.
            app("D15600010180000000000004B0015200").info = listOf(hex("A1A2A3"), hex("B1B2"), hex("C1"))
            // Of the 15 bytes under 0044, only the last 10 are expected as seid; the first five
            // are left out.
            app("D1560001010001600000000100000000").data["0044"] = hex("0102030405" + "11223344556677889900")
        }
        // Only CARD_CMCC_SIM is enabled; a failed read leaves ic null and ends the test with a
        // NullPointerException at !!.
        val (json, type) = read(start(ReadCardType.NFC, EnableCardScanType.CARD_CMCC_SIM), card).ic!!
        assertEquals(StatusCode.CARD_CMCC_SIM.code, type)
        val result = JSONObject(json!!)
        // uppercase() makes the check independent of the hex case the reader produces.
        assertEquals("A1A2A3B1B2C1", result.getString("cardInfo").uppercase())
        assertEquals("11223344556677889900", result.getString("seid").uppercase())
    }

    @Test
    fun aBankCardIsReportedWithItsNumberHolderAndTransactions() {
        val (json, type) = read(start(ReadCardType.NFC, EnableCardScanType.CARD_BANK), bankCard()).ic!!
        assertEquals(StatusCode.CARD_BANK.code, type)
        val result = JSONObject(json!!)
        assertEquals(BANK_CARD_NUMBER, result.getString("cardNo"))
        // The card holds the holder name GBK-encoded, and the test expects it back as the text it
        // was built from.
        assertEquals("张三", result.getString("name"))
        assertEquals("110101", result.getString("certificateNum"))
        assertEquals("301231", result.getString("expiryDate"))
        val log = result.getJSONArray("transDetail")
        // Two log records were placed on the card, and the amount of the second one, under 9F02,
        // is checked.
        assertEquals(2, log.length())
        assertEquals("000000002000", log.getJSONObject(1).getString("9F02"))
    }

    @Test
    fun aCardOfATypeNotEnabledIsReportedAsAnIcCard() {
        // No scan type is enabled, so a card that would otherwise be CARD_LCT_STUDENT is reported
        // as CARD_IC with the hex it was built from.
        assertEquals("08112233" to StatusCode.CARD_IC.code, read(start(ReadCardType.NFC), lctCard("6604")).ic)
    }

    @Test
    fun m1BlocksAreWrittenReadAndTheirKeyChanged() {
        // The same StandInM1Card keeps its blocks and keys across every op call, so each step
        // below depends on the ones before it.
        val manager = start(ReadCardType.NFC_M1)
        val card = StandInM1Card(hex("5A6B7C8D"))
        // Presents the card again for each step and waits for READCARD_SUCCESS or READCARD_FAILE;
        // as used here, step 2 writes, step 1 reads and step 3 changes the key.
        fun op(step: Int, request: String): Recorder {
            val recorder = Recorder()
            manager.M1Card(step, hex(request), recorder, intent(card.present()))
            waitFor { recorder.states.firstOrNull { it.first == StatusCode.READCARD_SUCCESS.code || it.first == StatusCode.READCARD_FAILE.code } }
            return recorder
        }
        val oldKey = "FFFFFFFFFFFF"
        op(2, "0200${oldKey}01" + "0102030405")
        // Five written bytes come back as the whole 16-byte block, with the other 11 bytes zero.
        assertEquals("01020304050000000000000000000000", op(1, "0200${oldKey}01").states.last().second!!.uppercase())
        op(3, "0200${oldKey}A0A1A2A3A4A5")
        // After the key change the old key no longer authenticates, which shows as M1_PSW_FAIL in
        // the first state.
        assertEquals(StatusCode.M1_PSW_FAIL.code, op(1, "0200${oldKey}01").states.first().first)
        // The new key, A0A1A2A3A4A5, now opens the same block.
        assertEquals(StatusCode.READCARD_SUCCESS.code, op(1, "0200A0A1A2A3A4A501").states.last().first)
    }

    companion object {
        fun hex(text: String) = BytesUtils.hexStringToBytes(text)

        /** 交通卡（LCT）：文件 5 的第 8..15 字节是卡号，其中第 2..3 字节是卡种 */
        fun lctCard(kind: String) = StandInIsoDepCard(hex("08112233")).apply {
            // The 44 hex digits give a 22-byte file 5, long enough to hold bytes 8..15.
            app("").binary[5] = hex("0201000000000000" + "1000${kind}AABBCCDD" + "000000000000")
        }

        const val SB_HISTORY = "8031804B0102030405060708AB"

        /** 社保卡：有社会保障应用，历史字节即卡的标识 */
        fun sbCard() = StandInIsoDepCard(hex("08445566"), hex(SB_HISTORY)).apply {
            // The application name is the GBK bytes of the text, given to app() as hex.
            app(BytesUtils.bytesToHexString("sx1.sh.社会保障".toByteArray(charset("GBK"))))
        }

        const val BANK_CARD_NUMBER = "6228480012345678"

        /** 银联卡：支付环境、应用记录（卡号、姓名、证件号、有效期）与两条交易记录 */
        fun bankCard(): StandInIsoDepCard {
            val name = BytesUtils.bytesToHexString("张三".toByteArray(charset("GBK")))
            return StandInIsoDepCard(hex("08AABBCC")).apply {
                app(BytesUtils.bytesToHexString("2PAY.SYS.DDF01".toByteArray()))
                app("A000000333010101").apply {
                    records[1] = listOf(hex("7020" + "5A08$BANK_CARD_NUMBER" + "5F2004$name" + "9F6106313130313031" + "5F2403301231"))
                    data["9F4F"] = hex("9F4F059A039F0206")
                    // These two records are the entries counted by the transDetail length check.
                    records[11] = listOf(hex("251201000000001000"), hex("251130000000002000"))
                }
            }
        }
    }
}
