/*
 * Drives MainActivity under Robolectric the way its Dart side would: it calls the nfc_reader
 * channel through DartSide and checks each answer. Every test begins with start. It clears the
 * SDK's held context, sets the NFC hardware and adapter state, and points ReadCardManager at the
 * local DecodingServer. openReader then calls init and start and brings up the NfcActivity that
 * start launched. Tag intents given to that activity end in a success call to the Dart side, and
 * the server is closed after each test.
 */
package com.lanlelia.emz

import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Looper
import android.widget.Button
import com.lanlelia.plugin.nfc_reader.NfcActivity
import com.vallerex.readcard.ReadCardManager
import nfc.card.reader.NfcCardReader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowNfcAdapter
import standin.DartSide
import standin.DartSide.Companion.waitFor
import standin.DecodingServer
import standin.StandInIdCard

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = DecodingServer()

    @After
    fun closeServer() = server.close()

    /**
     * nfc picks the device. true gives an enabled adapter, false gives a present but disabled one,
     * and null gives no NFC hardware or feature at all, so no adapter is shadowed.
     */
    private fun start(nfc: Boolean? = true): Pair<MainActivity, DartSide> {
        // Each test has a new Application, but the SDK keeps the first one it was given (one per app process).
        ReadCardManager.contextWeakReference.clear()
        ShadowNfcAdapter.setNfcHardwareExists(nfc != null)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, nfc != null)
        if (nfc != null) shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(nfc)
        // The builder takes the activity as its context, so this can only run after setup and must
        // run before any channel call reaches the reader.
        ReadCardManager.builder(activity).buildIpAndPort("127.0.0.1", server.port)
        // DartSide wraps the activity's engine, so tests can call channel methods and read what
        // the native side sends back.
        return activity to DartSide(activity.flutterEngine)
    }

    /** "init" 与 "start" 之后打开的 NfcActivity */
    private fun openReader(activity: MainActivity, dart: DartSide) = run {
        assertEquals(DartSide.Answer("success", null), dart.call("nfc_reader", "init", "emz-test"))
        assertEquals(DartSide.Answer("success", null), dart.call("nfc_reader", "start"))
        // This takes the intent that start launched, so the NfcActivity is built with the same
        // extras MainActivity gave it.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(NfcActivity::class.java.name, started.component!!.className)
        Robolectric.buildActivity(NfcActivity::class.java, started).setup()
    }

    @Test
    fun checkAnswersTheNfcAdapterState() {
        // Each state gets its own activity. An enabled adapter answers (success, true), while a
        // disabled adapter and missing hardware both answer (success, false) rather than an error.
        assertEquals(DartSide.Answer("success", true), start(true).second.call("nfc_reader", "check"))
        assertEquals(DartSide.Answer("success", false), start(false).second.call("nfc_reader", "check"))
        assertEquals(DartSide.Answer("success", false), start(null).second.call("nfc_reader", "check"))
    }

    @Test
    fun aTagScannedOnNfcActivityEndsInTheSuccessCall() {
        val (activity, dart) = start()
        val reader = openReader(activity, dart)
        val card = StandInIdCard("赵六", "男", "01", "19700101", "广州市越秀区府前路1号", "440104197001011239",
            "广州市公安局越秀分局", "20100101", "20300101", StandInIdCard.pngPhoto())
        reader.newIntent(Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, card.present()))
        // The read finishes asynchronously, so the test waits until a call named success has
        // reached the Dart side.
        val success = waitFor { dart.received.firstOrNull { it.method == "success" } }
        val map = success.arguments as Map<*, *>
        // The success map must carry exactly 21 entries; name, id and endDate are spot-checked
        // against the card built above.
        assertEquals(21, map.size)
        assertEquals("赵六", map["name"])
        assertEquals("440104197001011239", map["id"])
        assertEquals("20300101", map["endDate"])
        assertTrue(reader.get().isFinishing)
    }

    @Test
    fun startOpensNfcActivityOnlyAfterTheReaderIsReady() {
        // With this model set, init does not leave the reader ready, so start answers error and no
        // activity is launched.
        ShadowBuild.setModel("V9100")
        val (activity, dart) = start()
        dart.call("nfc_reader", "init", "emz-test")
        assertEquals("error", dart.call("nfc_reader", "start").kind)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun anUnknownMethodIsNotImplemented() {
        // scan is not a method the channel handles, so it falls through to notImplemented.
        assertEquals(DartSide.Answer("notImplemented", null), start().second.call("nfc_reader", "scan"))
    }

    @Test
    fun theButtonFinishesNfcActivityAndStopsTheRead() {
        val (activity, dart) = start()
        val reader = openReader(activity, dart)
        reader.get().findViewById<Button>(com.lanlelia.plugin.nfc_reader.R.id.button)!!.performClick()
        assertTrue(reader.get().isFinishing)
        // Running the rest of the lifecycle and idling the main looper lets teardown finish;
        // afterwards the NFC driver must hold no listener, which shows the read was stopped.
        reader.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull((ReadCardManager.builder(activity).buildCreate().getNSdk() as NfcCardReader).listener)
    }
}
