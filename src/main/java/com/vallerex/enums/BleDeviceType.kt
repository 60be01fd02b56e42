/*
 * BleDeviceBean.type is a var, so a device's model can be reassigned after scanning.
 */
package com.vallerex.enums

/** 蓝牙读卡器型号（按广播数据识别） */
enum class BleDeviceType {
    DK309,
    CSHT_BLE_02
}
