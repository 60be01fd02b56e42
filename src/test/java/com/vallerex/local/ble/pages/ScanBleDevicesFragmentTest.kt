/*
 * Tests ScanBleDevicesFragment hosted in a plain FragmentActivity, with Robolectric's Bluetooth
 * shadows supplying scan results and connection changes. The first test delivers three
 * advertisements to the scan callback the fragment registered and expects two rows. It taps the
 * second row and simulates a GATT connection to that device. The host activity must then finish
 * with RESULT_OK and isConnect set. The second test checks that without the low-energy feature the
 * fragment shows a toast and finishes the activity.
 */
package com.vallerex.local.ble.pages

import android.app.Activity
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.vallerex.R
import com.vallerex.utils.BytesUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScanBleDevicesFragmentTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Creates a shadowed device for the address and gives it the name the fragment will see.
     */
    private fun device(name: String, address: String) = ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) }

    @Test
    fun listsTheReadersItFindsAndReturnsTheConnectionOfTheOneTapped() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        val bluetooth = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(bluetooth).setEnabled(true)
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, ScanBleDevicesFragment()).commitNow()
        // The fragment starts its LE scan when it is added, and this is the single callback it
        // registered.
        val scan = shadowOf(bluetooth).singleLeScanCallback
        val reader = device("DK309-A1", "00:11:22:33:44:02")
        scan.onLeScan(device("CSHT-BLE", "00:11:22:33:44:01"), -50, BytesUtils.hexStringToBytes("020106" + "05FFAA08BC01"))
        scan.onLeScan(reader, -60, BytesUtils.hexStringToBytes("020106" + "05FF017F5450"))
        scan.onLeScan(device("Band", "00:11:22:33:44:03"), -70, BytesUtils.hexStringToBytes("0201060303AABB"))
        // Idling 100 ms lets results posted to the main thread reach the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Two of the three advertised devices are listed. Position 1 must be reader, because the
        // connection change is simulated on that device.
        assertEquals(2, list.childCount)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // A successful connection on the tapped device's GATT; the idle that follows runs the
        // main-thread work the callback posted.
        shadowOf(reader).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("连接成功", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
        // Android hands the result on at finish()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(shadowOf(activity).resultIntent.getBooleanExtra("isConnect", false))
    }

    @Test
    fun withoutBluetoothLowEnergyTheScreenSaysSoAndCloses() {
        // Without FEATURE_BLUETOOTH_LE the fragment toasts and finishes the activity at once,
        // before any scan is started.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false)
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, ScanBleDevicesFragment()).commitNow()
        assertEquals("本机不支持低功耗蓝牙！", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }
}
