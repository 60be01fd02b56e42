/*
 * Each codeType equals the constant's ordinal, 0 through 20, so a constant inserted anywhere but
 * the end shifts the ordinals UsbReceiver matches.
 */
package com.vallerex.enums

/**
 * 读卡器类型。app.usb.receiver.UsbReceiver 按 ordinal 匹配：USB=0，SAM_USB=4，USB_XZKJ=7，USB_DK=10。
 */
enum class ReadCardType(val codeType: Int) {
    USB(0),
    NFC(1),
    NFC_M1(2),
    NFC_PASSPORT(3),
    SAM_USB(4),
    OCR_PASSPORT(5),
    BLE(6),
    USB_XZKJ(7),
    SERIALPORT(8),
    SERIALPORT_PASSPORT(9),
    USB_DK(10),
    SERIALPORT_DK(11),
    SERIALPORT_DK_PASSPORT(12),
    SAM_SERIALPORT(13),
    SAM_SERIALPORT_L550(14),
    SAM_SERIALPORT_Multid(15),
    SAM_202_SERIALPORT(16),
    SAM_202_USB(17),
    USB_APDU(18),
    USB_DK_PASSPORT(19),
    USB_PASSPORT(20)
}
