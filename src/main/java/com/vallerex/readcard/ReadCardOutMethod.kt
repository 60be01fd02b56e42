/*
 * Declares the card-reading operations that ReadSettingBuilder.buildCreate returns. Initialization
 * reports through InitListener. Single, continuous or intent-based reads report through
 * ReadCardListener, and firmware upgrade events go through UpgraderListener. Raw device calls such
 * as APDU exchange, reboot and version queries complete the set.
 */
package com.vallerex.readcard

import android.content.Intent
import app.nfc.apdu.CardReader
import com.vallerex.enums.ReadCardType
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.listener.UpgraderListener
import java.io.File

/**
 * 读卡 SDK 对外的调用
 */
interface ReadCardOutMethod {
    /** 按设置的读卡类型初始化 */
    fun readCardInit(initListener: InitListener?)

    /** 串口类读卡器初始化 */
    fun readCardInit(device: File, baudrate: Int, initListener: InitListener?)

    /** 读取 NFC 标签 intent 中的卡片 */
    fun readCardStart(intent: Intent, readCardListener: ReadCardListener)

    /** 连续读卡 */
    fun readCardStart(readCardListener: ReadCardListener)

    /** 单次读卡 */
    fun readCardOnceStart(readCardListener: ReadCardListener)

    /**
     * The three strings are passed along with the NFC intent for a passport read; ReadCardListener
     * has onReadPassportSuccess for passport data.
     */
    fun readPassportStart(
        intent: Intent,
        documentNumberStr: String,
        dateOfBirthStr: String,
        dateOfExpiryStr: String,
        readCardListener: ReadCardListener
    )

    fun readCardStop()

    fun readCardReleaseDestory()

    fun autoUpgradeListener(upgraderListener: UpgraderListener)

    fun readCardType(): ReadCardType

    fun getNSdk(): CardReader?

    fun reBoot()

    fun readFirmwareVersion(): String

    fun readCardDeviceid(): String

    fun checkFP(fd: Byte, time: Long)

    fun closeOrOpenAutoFindCard(isOpen: Boolean)

    fun sendAPDUWithReturn(apdu: ByteArray, time: Int): ByteArray?

    fun getBLEVoltage(callBack: (String) -> Unit)

    /**
     * Reports through the callback rather than a return value, giving a success flag and a
     * message.
     */
    fun changeBleName(name: String, callBack: (Boolean, String) -> Unit)

    /** M1 卡：flowStep 1 读、2 写、3 改密码 */
    fun M1Card(flowStep: Int, byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?)
}
