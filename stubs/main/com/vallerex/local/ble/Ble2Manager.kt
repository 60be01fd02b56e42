// Stand-in for the BLE reader connection (Ble2Manager, not in this repository; no BLE reader protocol is in the code):
// it connects to the chosen device over GATT (Android's BluetoothGatt) and reports the connection; nothing is sent to a
// reader and nothing comes back.
package com.vallerex.local.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothProfile
import android.content.Context
import com.vallerex.enums.BleDeviceType

class Ble2Manager private constructor() {
    private var gatt: BluetoothGatt? = null
    @Volatile
    private var connected = false

    fun isConnect(): Boolean = connected

    fun disconnect() {
        gatt?.disconnect()
        gatt?.close()
        gatt = null
        connected = false
    }

    fun connectGatt(device: BluetoothDevice, context: Context, autoConnect: Boolean, isUpgrade: Boolean, callback: (Boolean, ByteArray?) -> Unit) {
        gatt = device.connectGatt(context, autoConnect, object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                connected = status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED
                callback(connected, null)
            }
        })
    }

    fun sendData(data: ByteArray, delay: Long, index: Int) {}

    fun readDataSync(timeout: Long, times: Long): ByteArray? = null

    companion object {
        val init: Ble2Manager by lazy { Ble2Manager() }

        var mBleDeviceType: BleDeviceType = BleDeviceType.DK309
    }
}
