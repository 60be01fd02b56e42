// Stand-in for the BLE reader connection (Ble2Manager, not in this repository; no BLE reader protocol is
// in the code): no BLE device is connected here, so nothing is sent and nothing comes back.
package com.vallerex.local.ble

class Ble2Manager private constructor() {
    val isConnect: Boolean get() = false

    fun sendData(data: ByteArray, delay: Long, index: Int) {}

    fun readDataSync(timeout: Long, times: Long): ByteArray? = null

    companion object {
        val init: Ble2Manager by lazy { Ble2Manager() }
    }
}
