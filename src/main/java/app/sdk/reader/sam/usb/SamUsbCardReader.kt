/*
 * Opens the SAM USB device on network init and, for continuous reading, sets the inherited state
 * and starts the inherited find-card loop.
 */
package app.sdk.reader.sam.usb

import android.content.Context
import card.reader.sam.SamCardReader
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.sam.usb.SamUsbDevice

/**
 * SAM 模块 USB 读卡器：初始化时打开 SamUsbDevice，连续读卡时循环寻卡（读卡流程在 SamCardReader）
 */
open class SamUsbCardReader : SamCardReader() {
    init {
        Constant.READCARD_TYPE = ReadCardType.SAM_USB
    }

    override fun initReaderNet(context: Context, appid: String, ip: String, port: Int, initListener: InitListener) {
        // 打开成功后读 SAM 编号，随初始化结果返回（同 SamSerialReader）
        SamUsbDevice.init.initDevice(context, object : InitListener {
            // On success the listener message is the ININ_OK text followed by the number
            // readCardNumber returns; any other code passes through unchanged.
            override fun onResponse(code: Int, msg: String) = if (code == StatusCode.ININ_OK.code) {
                initListener.onResponse(code, StatusCode.ININ_OK.msg + readCardNumber())
            } else initListener.onResponse(code, msg)
        })
    }

    override fun startCardRead(context: Context, readCardListener: ReadCardListener) {
        super.startCardRead(context, readCardListener)
        listener = readCardListener
        autoDetect = false
        stopped = false
        // The loop starts only after listener, autoDetect and stopped are set, so its first pass
        // sees this call's listener and flags.
        startFindCardLoop()
    }
}
