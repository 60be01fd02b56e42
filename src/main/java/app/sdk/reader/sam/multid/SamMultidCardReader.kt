/*
 * Changes only the global reader type; the parent's init runs first, so SAM_SERIALPORT_Multid
 * replaces any type it sets.
 */
package app.sdk.reader.sam.multid

import app.readcard.sam.SamSerialReader
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType

/**
 * Multid SAM 串口读卡器：读卡流程同 SamSerialReader
 */
class SamMultidCardReader : SamSerialReader() {
    init {
        Constant.READCARD_TYPE = ReadCardType.SAM_SERIALPORT_Multid
    }
}
