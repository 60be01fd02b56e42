package com.vallerex.bean

import android.bluetooth.BluetoothDevice
import com.vallerex.enums.BleDeviceType

/** 扫描到的蓝牙读卡器 */
data class BleDeviceBean(val name: String, val address: String, val rssi: Int, var type: BleDeviceType, val device: BluetoothDevice)
