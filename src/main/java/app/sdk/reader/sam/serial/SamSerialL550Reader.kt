/*
 * Brackets the parent's read with power control: the module is switched on before the parent
 * starts reading, and off only after the parent has stopped.
 */
package app.sdk.reader.sam.serial

import android.content.Context
import android.os.Build
import app.readcard.sam.SamSerialReader
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.ReadCardListener
import com.vallerex.utils.LogUtils
import java.io.File

/**
 * L550 主板的 SAM 串口读卡器：读卡流程同 SamSerialReader；只支持 SG7908 型号，开始读卡时
 * 向 /dev/l550_card 写 '1' 给读卡模块上电，停止时写 '0'
 */
class SamSerialL550Reader : SamSerialReader() {
    init {
        Constant.READCARD_TYPE = ReadCardType.SAM_SERIALPORT_L550
    }

    override fun startCardRead(context: Context, readCardListener: ReadCardListener) {
        // On any other model nothing is written and the parent never starts, so the listener only
        // gets the failure state.
        if ("SG7908" != Build.MODEL) {
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, "当前设备不支持串口离线模块读卡")
            return
        }
        writeControl('1')
        super.startCardRead(context, readCardListener)
    }

    override fun readCardStop() {
        super.readCardStop()
        writeControl('0')
    }

    private fun writeControl(c: Char) {
        try {
            val file = File("/dev/l550_card")
            // A missing control file is skipped silently and write errors are only logged, so
            // start and stop go on either way.
            if (file.exists()) file.writeText(c.toString())
        } catch (e: Exception) {
            LogUtils.e("readcard", "/dev/l550_card 写入失败：" + e.message)
        }
    }
}
