/*
 * Builds and exchanges reader commands. socketCmd turns data into a text command line for the
 * decoding server. The three localCmd functions send one step's command to a USB, serial or XZKJ
 * reader with retries and return the reply, or null.
 */
package com.vallerex.utils

import app.http.util.CommandBuilder
import com.vallerex.bean.IdCardData
import com.vallerex.constants.LocalCmd
import com.vallerex.jni.IotUtils
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.usb.UsbHidDevice
import com.vallerex.local.usb_xzkj.UsbHidDeviceXZKJ

/**
 * 读卡指令组帧
 */
object ReadCardUtils {
    /**
     * 发给解码服务器的一行指令：-1 卡片 dn，0 读卡板返回的 dn，1 认证，3..6 扇区数据，
     * 6 同时是指纹扇区，7 无指纹（不带数据）
     */
    fun socketCmd(type: Int, data: ByteArray): String = when (type) {
        -1 -> CommandBuilder.cmdDn(data, "dn")
        0 -> CommandBuilder.cmdDn(data)
        1 -> CommandBuilder.cmdData(data)
        7 -> CommandBuilder.cmdData(data, "BB21_2")
        else -> CommandBuilder.cmdData(data, "BB2$type")
    } ?: ""

    /**
     * USB 读卡板：发送第 step 步的指令，读回 LocalCmd.CMD_READ_LENGTH[step] 字节；失败时再试 retry 次，仍失败为 null
     */
    fun localCmdUsb(retry: Int, step: Int, cmd: ByteArray): ByteArray? {
        val device = UsbHidDevice.getInstance()
        // A retry of 2 allows three attempts; a failed write or read moves on to the next attempt.
        repeat(retry + 1) {
            if (device.usbWriteMsg(cmd) != null) device.usbReadMsg2(LocalCmd.CMD_READ_LENGTH[step])?.let { return it }
        }
        return null
    }

    /** 串口读卡板：同 localCmdUsb */
    fun localCmdSerialPort(retry: Int, step: Int, cmd: ByteArray): ByteArray? {
        repeat(retry + 1) {
            IotUtils.writeData(cmd)
            val reply = ByteArray(LocalCmd.CMD_READ_LENGTH[step])
            // A zero result from readData counts as success; the buffer is new on each attempt.
            if (IotUtils.readData(5, reply) == 0) return reply
        }
        return null
    }

    /** XZKJ 读卡器：按 06 02 帧发送，返回应答帧的数据部分 */
    fun localCmdUsbXZKJ(retry: Int, step: Int, cmd: ByteArray): ByteArray? {
        val device = UsbHidDeviceXZKJ.getInstance()
        repeat(retry + 1) {
            if (device.usbWriteMsg(device.pushDataFormat(cmd)) != null) {
                val first = device.usbReadMsg(64) ?: return@repeat
                // The frame length is bytes 2 and 3 read big-endian, plus 6. For 00 40 that gives
                // 70, so 6 more bytes are read after the first 64.
                val total = (((first[2].toInt() and 0xFF) shl 8) or (first[3].toInt() and 0xFF)) + 6
                val frame = if (total <= first.size) first else first + (device.usbReadMsg2(total - first.size) ?: return@repeat)
                device.getResultDataBytes(frame)?.let { return it }
            }
        }
        return null
    }

    /**
     * 身份证读取成功、交给 listener 之后调用。证件正反面图片（LogUploader.downloadImages 下载的背景）
     * 没有可交付的回调，这里不做处理
     */
    fun idCardPhoto(card: IdCardData, listener: ReadCardListener?) {}
}
