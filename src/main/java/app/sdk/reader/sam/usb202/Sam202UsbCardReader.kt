package app.sdk.reader.sam.usb202

import app.sdk.reader.sam.usb.SamUsbCardReader
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType

/**
 * 202 型 SAM 模块 USB 读卡器：与 SamUsbCardReader 相同，读卡指令的差别由 SamCardReader 按类型处理
 */
class Sam202UsbCardReader : SamUsbCardReader() {
    init {
        Constant.READCARD_TYPE = ReadCardType.SAM_202_USB
    }
}
