/*
 * Callback interface reporting a card found over Bluetooth LE, with its type and UID.
 */
package com.vallerex.listener

/**
 * 低功耗蓝牙寻卡回调
 */
interface BleFindCardListener {
    fun onFindCard(cardType: Int, uid: String)
}
