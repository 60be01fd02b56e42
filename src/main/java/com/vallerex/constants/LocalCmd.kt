/*
 * Fixed byte commands and expected reply headers for the reader board. Each val is one shared
 * ByteArray, so writing into it changes it for every user, while the two tables are fetched from
 * EmvCommands on every access. Requests such as 10 01 and 12 01 have OK replies with the same
 * first byte and 0x00 second.
 */
package com.vallerex.constants

import app.nfc.apdu.commands.EmvCommands

/**
 * 读卡板（USB-HID / 串口）指令。板子的应答以指令字节开头，其后 0x00 表示成功。
 * CMD_USB_READ / CMD_READ_LENGTH 取自 EmvCommands 的同名表。
 */
object LocalCmd {
    /** [0] 读 dn，[1]/[2] 认证两步（后接服务器的 8 字节），[3..6] 读 3..6 扇区 */
    val CMD_USB_READ: Array<ByteArray> get() = EmvCommands.CMD_USB_READ

    /** 与 CMD_USB_READ 对应的应答长度 */
    val CMD_READ_LENGTH: Array<Int> get() = EmvCommands.CMD_READ_LENGTH

    val CMD_OpenAutoScan = byteArrayOf(0x10, 0x01)
    val CMD_CloseAutoScan = byteArrayOf(0x10, 0x02)
    val CMD_AutoScan_OK = byteArrayOf(0x10, 0x00)

    /** 寻卡应答：[0] 为寻卡应答头，[1] 为 0x01 时是身份证 */
    val CMD_AutoScan_ID_OK = byteArrayOf(0x11, 0x01)
    val cmd_voice = byteArrayOf(0x40, 0x01)
    val cmd_RESET = byteArrayOf(0x50, 0x01)
    val cmd_Uid = byteArrayOf(0x12, 0x01)
    val Cmd_Uid_OK = byteArrayOf(0x12, 0x00)
    val Cmd_UidFE_OK = byteArrayOf(0x12, 0xFE.toByte())
    val cmd_ic = byteArrayOf(0x13, 0x01)
    val cmd_ic_OK = byteArrayOf(0x13, 0x00)
    val socialCardId = byteArrayOf(0x14, 0x01)
    val greenCityPass = byteArrayOf(0x15, 0x01)
    val m1CardNo = byteArrayOf(0x16, 0x01)
    val CMD_MOVEN_CARD = byteArrayOf(0x17, 0x01)
    val CMD_Close_MOVEN_CARD = byteArrayOf(0x17, 0x00)
    val CMD_FirmwareVersion = byteArrayOf(0x60, 0x01)
    val CMD_ReadSerialNumber = byteArrayOf(0x61, 0x01)
    val CMD_WriteSerialNumber = byteArrayOf(0x61, 0x02)

    /** 序列号应答的 2 字节头，其后 6 字节序列号 */
    val CMD_CheckSerialNumber = byteArrayOf(0x61, 0x00)
    /**
     * Same bytes as NFcCmd.CMD_Footer but a separate array, so only a content comparison treats
     * the two as equal.
     */
    val CMD_Footer = byteArrayOf(0x90.toByte(), 0x00)
}
