// The host's part of README's start command: Robolectric starts MainActivity, and this class plays the
// Dart side on the nfc_reader channel. It points the SDK at the stand-in decoding server, calls "check",
// "init" and "start", presents the stand-in ID card of -Dcard=FILE (default example/card.properties) to
// NfcActivity, and prints every call, its answer and the "success" map it receives.
package standin

import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import com.lanlelia.emz.MainActivity
import com.lanlelia.plugin.nfc_reader.NfcActivity
import com.vallerex.readcard.ReadCardManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter

@RunWith(RobolectricTestRunner::class)
class HostStart {
    @Test
    fun run() {
        val card = StandInIdCard.fromFile(System.getProperty("card") ?: "example/card.properties")
        DecodingServer().use { server ->
            ShadowNfcAdapter.setNfcHardwareExists(true)
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            shadowOf(main.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
            shadowOf(NfcAdapter.getDefaultAdapter(main)).setEnabled(true)
            ReadCardManager.builder(main).buildIpAndPort("127.0.0.1", server.port)
            val dart = DartSide(main.flutterEngine, log = true)
            dart.call("nfc_reader", "check")
            dart.call("nfc_reader", "init", "emz-app")
            dart.call("nfc_reader", "start")
            val started = shadowOf(main).nextStartedActivity ?: return
            val reader = Robolectric.buildActivity(NfcActivity::class.java, started).setup()
            println("NfcActivity shown: " + (reader.get().window.decorView.isShown))
            reader.newIntent(Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, card.present()))
            DartSide.waitFor { dart.received.firstOrNull { it.method == "success" } }
            println("NfcActivity finished: " + reader.get().isFinishing)
        }
    }
}
