/*
 * Plain in-memory globals: values last only for the process and start from the defaults below each
 * time.
 */
package com.vallerex.constants

import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.EnableCardScanType
import com.vallerex.enums.ReadCardType

/** SDK 的全局设置，由 ReadCardManager 的 build* 写入，各驱动读取 */
object Constant {
    var APPID: String = ""
    var SOCKETIP: String = ""
    var PORT: Int = 0
    var deviceFilePath: String = ""
    var baudrate: Int = 0
    var READCARD_TYPE: ReadCardType = ReadCardType.USB

    /** 异步返回读卡结果（结果由 onAsynResult 返回） */
    @JvmField
    var isAsyn: Boolean = false
    fun isAsyn(): Boolean = isAsyn

    var idCardPhoto: Boolean = true
    var passportPhoto: Boolean = true
    val isPassportPhoto: Boolean
        /**
         * Renamed for the same reason: the property getter would otherwise also be
         * isPassportPhoto().
         */
        @JvmName("passportPhotoEnabled") get() = passportPhoto
    fun isPassportPhoto(): Boolean = passportPhoto

    var OPEN_VOICE: Boolean = false
    var openLocalCache: Boolean = false
    val isOpenLocalCache: Boolean get() = openLocalCache
    var resultRepeatIdCard: Boolean = false
    var cameraId: Int = 0
    var displayOrientation: Int = 0
    var needMoveCard: Boolean = false
    val isNeedMoveCard: Boolean get() = needMoveCard

    /** 身份证之外允许识别的卡种，buildEnableCardScanType 先清空再加入 */
    val enableCardScanType: MutableSet<EnableCardScanType> = mutableSetOf()
    /**
     * The set object never changes, since the property is a val, so a reference held elsewhere
     * sees later clear and add calls.
     */
    fun hasEnableCardScanType(type: EnableCardScanType): Boolean = enableCardScanType.contains(type)

    var pingNetIsOpen: Boolean = false
    var pingNetGapTime: Long = 30000L
    var count: Long = 0L
    var decodeImageType: DecodeImageType = DecodeImageType.LOCAL_DECODE
    var delIdCardPhotoWhiteBg: Boolean = false
    /**
     * Empty until set elsewhere, so readers must handle zero length.
     */
    var samCode: ByteArray = ByteArray(0)
    var oneReadAllCardData: Boolean = false
    val isOneReadAllCardData: Boolean get() = oneReadAllCardData
    var firmwareVersion: String = ""
    var SNH: String = ""
    var SDK_VERSION_NAME: String = ""
    var hardwareNumber: String = ""
    var OPEN_USB: Boolean = false
    var OPEN_SERIALPORT: Boolean = false

    /** 为 true 时 CshtMqttService 连接 SpManager.mqttIp 的 MQTT 服务 */
    var isMqtt: Boolean = false
}
