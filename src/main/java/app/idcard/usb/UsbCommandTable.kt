/*
 * Shared command byte arrays for one USB reader, created once and handed out by reference. Since
 * arrays are mutable, writing into one changes it for every later caller; header2 returns NFcCmd's
 * array itself on each read.
 */
package app.idcard.usb

import com.vallerex.constants.NFcCmd

/**
 * XZKJ 读卡器指令（UsbHidDeviceXZKJ.pushDataFormat 组帧）
 */
object UsbCommandTable {
    /** [0] 读 dn（32 字节），[3..6] 读 3..6 扇区 */
    val commands: Array<ByteArray> = arrayOf(
        byteArrayOf(0xA0.toByte(), 0x01), byteArrayOf(0xA0.toByte(), 0x02), byteArrayOf(0xA0.toByte(), 0x03),
        byteArrayOf(0xA0.toByte(), 0x11), byteArrayOf(0xA0.toByte(), 0x12), byteArrayOf(0xA0.toByte(), 0x13),
        byteArrayOf(0xA0.toByte(), 0x21)
    )

    /** 把其后的 APDU 转发给卡片 */
    val header1 = byteArrayOf(0xA1.toByte(), 0x00)

    /** 内部认证 */
    val header2: ByteArray get() = NFcCmd.CMD_InternalAuthentic
    val readUidCmd = byteArrayOf(0xA2.toByte(), 0x01)
    val voiceCmd = byteArrayOf(0xA3.toByte(), 0x01)
    val voiceOnCmd = byteArrayOf(0xA3.toByte(), 0x02)
    val voiceOffCmd = byteArrayOf(0xA3.toByte(), 0x03)
    val firmwareVersionCmd = byteArrayOf(0xA4.toByte(), 0x01)
    val serialNumberCmd = byteArrayOf(0xA4.toByte(), 0x02)
}
