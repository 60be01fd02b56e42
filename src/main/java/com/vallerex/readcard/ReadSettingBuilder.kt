/*
 * Holds chained settings for the SDK. Every build call returns a ReadSettingBuilder so calls can
 * be strung together, and buildCreate ends the chain by returning the ReadCardOutMethod used for
 * reading. Server addresses, serial port, key, card type, credentials, logging, photo and sound
 * options and the camera are all set here before buildCreate.
 */
package com.vallerex.readcard

import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.EnableCardScanType
import com.vallerex.enums.ReadCardType

/**
 * 读卡 SDK 的设置，由 ReadCardManager.builder(context) 取得，buildCreate() 结束设置
 */
abstract class ReadSettingBuilder {
    /** 解码服务器地址 */
    abstract fun buildIpAndPort(ip: String, port: Int): ReadSettingBuilder

    /** 备用解码服务器地址 */
    abstract fun buildStandbyIpAndPort(ip: String, port: Int): ReadSettingBuilder

    abstract fun buildSerialPort(deviceFilePath: String, baudrate: Int): ReadSettingBuilder

    /**
     * The key is given as a hex string.
     */
    abstract fun buildSM4Key(keyHex: String): ReadSettingBuilder

    abstract fun buildReadCardType(readCardType: ReadCardType): ReadSettingBuilder

    /**
     * appkey and appsecret default to empty strings, so a caller may pass only appid.
     */
    abstract fun buildAppId(appid: String, appkey: String = "", appsecret: String = ""): ReadSettingBuilder

    abstract fun buildIsAsynApiResult(isAsyn: Boolean): ReadSettingBuilder

    abstract fun buildOpenLog(openLog: Boolean, path: String): ReadSettingBuilder

    abstract fun buildNeedIdCardPhoto(isPhoto: Boolean): ReadSettingBuilder

    abstract fun buildNeedPassportPhoto(isPhoto: Boolean): ReadSettingBuilder

    abstract fun buildOpenSound(openSound: Boolean): ReadSettingBuilder

    abstract fun buildOpenLocalCache(openLocalCache: Boolean): ReadSettingBuilder

    abstract fun buildResultRepeatIdCard(resultRepeatIdCard: Boolean): ReadSettingBuilder

    abstract fun buildCameraId(cameraId: Int, displayOrientation: Int): ReadSettingBuilder

    abstract fun buildIsNeedMoveCard(isMove: Boolean): ReadSettingBuilder

    /**
     * Takes any number of scan types, including none.
     */
    abstract fun buildEnableCardScanType(vararg elements: EnableCardScanType): ReadSettingBuilder

    abstract fun buildPingNetHeartbeat(isOpen: Boolean, gapTime: Long): ReadSettingBuilder

    abstract fun buildReBootGatTime(gatTime: Long): ReadSettingBuilder

    abstract fun buildDecodeImageType(decodeImageType: DecodeImageType): ReadSettingBuilder

    abstract fun buildRemoveIpAndPort(ip: String, port: Int): ReadSettingBuilder

    abstract fun buildDelIdCardPhotoWhiteBg(isDel: Boolean): ReadSettingBuilder

    abstract fun buildSAMCode(samCode: ByteArray): ReadSettingBuilder

    abstract fun buildIsOpenAllSector(isOpen: Boolean): ReadSettingBuilder

    /**
     * Ends configuration and returns the reading interface rather than this builder.
     */
    abstract fun buildCreate(): ReadCardOutMethod
}
