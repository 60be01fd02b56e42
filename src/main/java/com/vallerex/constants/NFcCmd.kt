/*
 * Every array is decoded from hex once, when NFcCmd is first used, and then shared, while
 * CMD_READ_DATA is fetched from EmvCommands on each access.
 */
package com.vallerex.constants

import app.nfc.apdu.commands.EmvCommands
import com.vallerex.utils.BytesUtils

/** 身份证卡片 APDU。CMD_READ_DATA 取自 EmvCommands 的同名表（3..6 扇区，各组首条为选择文件） */
object NFcCmd {
    val CMD_SectorDN: ByteArray = BytesUtils.hexStringToBytes("00A40000026002")
    val CMD_READ_DN: ByteArray = BytesUtils.hexStringToBytes("80B0000020")
    val CMD_READ_UUID: ByteArray = BytesUtils.hexStringToBytes("0036000008")
    val CMD_InternalAuthentic: ByteArray = BytesUtils.hexStringToBytes("0088000008")
    /**
     * 90 00 is the success status word; LctCardScanner checks the last two reply bytes against it.
     */
    val CMD_Footer: ByteArray = byteArrayOf(0x90.toByte(), 0x00)

    val CMD_Read11: ByteArray = BytesUtils.hexStringToBytes("80B00000D6")
    val CMD_OneRead: ByteArray = BytesUtils.hexStringToBytes("80B00000F0")
    val CMD_TwoRead: ByteArray = BytesUtils.hexStringToBytes("80B000F0F0")
    val CMD_ThreeRead: ByteArray = BytesUtils.hexStringToBytes("80B001E0F0")
    val CMD_FourRead: ByteArray = BytesUtils.hexStringToBytes("80B002D0F0")
    val CMD_FiveRead: ByteArray = BytesUtils.hexStringToBytes("80B003C040")

    val CMD_READ_DATA: Array<Array<ByteArray>> get() = EmvCommands.CMD_READ_DATA
}
