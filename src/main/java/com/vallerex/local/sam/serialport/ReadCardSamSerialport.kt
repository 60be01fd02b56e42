/*
 * Drives an ID-card reader module over a serial port, running each poll on a single background
 * thread and delivering results on the main thread. readCardInitSerialPort must run first: it
 * stores the port path, sets Constant.OPEN_SERIALPORT and fills the 19-byte reply template.
 * readCardStart then checks the device model, writes '1' to the control node and calls pollCard.
 * Each poll sends find, select and read commands through the native library, then reposts message
 * 1001 after 600 ms while polling stays enabled. Status and card data reach the listener through
 * sendStatus and the main-looper handler, and readCardStop clears pending messages and writes '0'.
 */
package com.vallerex.local.sam.serialport

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.vallerex.bean.IdCardData
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.INSdk
import com.vallerex.local.sam.usb.SamCmd
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import com.vallerex.utils.TurnsUtils
import com.reader.idCardUartDevice.JniReturnData
import com.reader.idCardUartDevice.publicSecurityIDCardLib
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.util.concurrent.Executors
import java.util.concurrent.Future

class ReadCardSamSerialport : INSdk {
    /**
     * Constructing the reader records serial-port SAM reading as the active type in Constant.
     */
    init {
        Constant.READCARD_TYPE = ReadCardType.SAM_SERIALPORT
    }

    private var listener: ReadCardListener? = null
    private var idCard: IdCardData? = null
    
    // 防止并发执行，标记是否正在执行
    @Volatile
    private var future: Future<*>? = null

    // 记录寻到卡的时间点
    @Volatile
    private var startTime: Long = 0


    // 控制循环是否停止
    private var stopped: Boolean = false

    // 用于在后台线程中执行读卡操作
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Default port path, replaced by the absolute path of the file passed to
     * readCardInitSerialPort.
     */
    private var portName: String = "/dev/ttyS1"

    private val idCardLib = publicSecurityIDCardLib()

    /**
     * Stays all zeros until readCardInitSerialPort sets bytes 0–4, 6, 9 and 18; the remaining
     * positions must also be zero in a matching select reply.
     */
    private val frameTemplate = ByteArray(19)

    /**
     * 开启读卡，校验设备型号后循环寻卡、读卡，解码后回调给上层
     */
    override fun readCardStart(context: Context, readCardListener: ReadCardListener) {
        super.readCardStart(context, readCardListener)
        listener = readCardListener

        // 检查设备是否是指定型号
        if ("SG7908" != Build.MODEL) {
            sendStatus(
                StatusCode.READCARD_FAILE.code,
                "当前设备不支持串口离线模块读卡"
            )
            return
        }
        stopped = false

        // The result of the control write is ignored, so polling starts even when /dev/l550_card
        // is missing.
        writeControl(charArrayOf('1'))
        pollCard()
    }

    /**
     * 循环递归读取
     */
    fun pollCard() {
        // Returning here schedules nothing, which ends the 1001 repost loop.
        if (stopped || !Constant.OPEN_SERIALPORT) return
        // Only one task runs at a time; a call made while one is busy is dropped, because that
        // task's finally block reposts the next poll.
        if (future != null && !future!!.isDone) return
        future = executor.submit {
            try {
                val findCardFrame = idCardLib.idSamDataExchange(JniReturnData(), portName, SamCmd.cmd_find)
                // The find reply must have result 15 and 0x9F at byte 9; otherwise the task ends
                // quietly and finally schedules the next attempt.
                if (findCardFrame.result != 15) return@submit
                if (BytesUtils.hexStringToBytes(findCardFrame.iDCardData)[9] != 0x9f.toByte()) return@submit

                val selectCardFrame = idCardLib.idSamDataExchange(JniReturnData(), portName, SamCmd.cmd_select)
                // The select reply must have result 19 and match the template at all 19 positions.
                if (selectCardFrame.result != 19) return@submit

                val selectCardByte = BytesUtils.hexStringToBytes(selectCardFrame.iDCardData)

                // For example, a reply with 0x01 at index 5 fails, because the template holds 0
                // there.
                for (j in 0..18) {
                    if (frameTemplate[j] != selectCardByte[j]) return@submit
                }

                // The time of a found card is passed to decodeIdCard.
                startTime = SystemClock.elapsedRealtime()
                sendStatus(
                    StatusCode.FIND_CARD_SUCCESS.code,
                    StatusCode.FIND_CARD_SUCCESS.msg
                )
                val readCardFrame = BytesUtils.hexStringToBytes(
                    idCardLib.idSamDataExchange(JniReturnData(), portName, SamCmd.cmd_read).iDCardData
                )
                // A read reply without 0x90 at byte 9, or one that decodes to null, is reported as
                // a read failure.
                if (readCardFrame[9] == 0x90.toByte()) {
                    idCard = SamCmd.decodeIdCard(readCardFrame, startTime)
                    if (idCard != null) {
                        sendStatus(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                        // idCard is written on the executor thread and read by the 1002 branch on
                        // the main thread.
                        handler.sendEmptyMessage(1002)
                    } else {
                        sendStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                    }
                } else {
                    sendStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                }
            } catch (e: Exception) {
                sendStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
            }finally {
                // finally also runs after every early return@submit and after exceptions, so each
                // poll outcome leads to another poll 600 ms later.
                if (Constant.OPEN_SERIALPORT && !stopped) {
                    handler.sendEmptyMessageDelayed(1001, 600L)
                }
            }
        }
    }

    /**
     * Runs on the main looper: 1001 re-enters pollCard, 1002 delivers the decoded card, 1003 an IC
     * number and 1005 a status. It returns true so each message counts as handled.
     */
    private val handler = Handler(Looper.getMainLooper()) {
        when (it.what) {
            1001 -> pollCard()
            1002 -> {
                val data = idCard
                if (data != null) {
                    val risRetData = listener
                    risRetData?.onReadIDCardSuccess(data)
                    LogUtils.i(
                        "STEPTIME", "证件号：" + TurnsUtils.getIDCardShort(data.id) + " ，"
                                + " 头像bitmap是否正常：" + (data.bitmap != null) + ", 总耗时："
                                + data.distime + "ms"
                    )
                    // The photo step runs only after the success callback has received the same
                    // data.
                    ReadCardUtils.idCardPhoto(data, listener)
                }
            }
            1003 -> {
                val icNumber = it.data.getString("icNumber")
                val risRetIC = listener
                risRetIC?.onReadICCardSuccess(icNumber, StatusCode.CARD_IC.code)
            }
            1005 -> {
                val code = it.data.getInt("code")
                val str = it.data.getString("str")
                val risSt = listener
                risSt?.onReadCardState(code, str)
            }
        }
        true
    }

    /**
     * stopped is set first, so a running task sees it in finally and does not post another 1001.
     */
    override fun readCardStop() {
        stopped = true
        // 移除所有待处理的消息
        handler.removeCallbacksAndMessages(null)
        SamSerialPortManager.init.stopRead()
        // 向 /dev/l550_card 写入 '0'
        writeControl(charArrayOf('0'))
    }


    override fun readCardInitSerialPort(
        context: Context,
        appid: String,
        file: File,
        baudRate: Int,
        ip: String,
        idCardOneTryTimes: Int,
        initListener: InitListener
    ) {
        super.readCardInitSerialPort(context, appid, file, baudRate, ip, idCardOneTryTimes, initListener)
        // A missing port file reports ININ_FAILE and leaves OPEN_SERIALPORT and the template
        // unchanged.
        if (!file.exists()) {
            initListener.onResponse(StatusCode.ININ_FAILE.code)
            return
        }
        portName = file.absolutePath

        Constant.SNH = DevicesUtils.getDeviceId(context)
        Constant.OPEN_SERIALPORT = true
        SpManager.hardwareNumber = ""
        // Success is reported before the template is filled, but both happen in this same call.
        initListener.onResponse(StatusCode.ININ_OK.code)

        // 选卡应答需匹配的帧
        frameTemplate.apply {
            this[0] = 0xAA.toByte(); this[1] = 0xAA.toByte(); this[2] = 0xAA.toByte()
            this[3] = 0x96.toByte(); this[4] = 0x69; this[6] = 0x0C
            this[9] = 0x90.toByte(); this[18] = 0x9C.toByte()
        }
    }


    /**
     * 通过主线程 Handler 回调状态码和信息
     */
    fun sendStatus(code: Int, str: String) {
        LogUtils.i("readcard", "------------状态信息：$str")
        // Callable from any thread; the status always reaches the listener on the main thread.
        val msg = handler.obtainMessage()
        msg.what = 1005
        val bundle = Bundle()
        bundle.putInt("code", code)
        bundle.putString("str", str)
        msg.data = bundle
        handler.sendMessage(msg)
    }

    /**
     * 写入控制指令
     */
    fun writeControl(cs: CharArray): Int {
        // Returns 0 only when the node exists and the write succeeds; it returns 1 when the node
        // is missing or the write throws.
        try {
            val file = File("/dev/l550_card")
            if (file.exists()) {
                BufferedWriter(FileWriter(file)).apply {
                    write(cs)
                    close()
                }
                LogUtils.i("readcard", "------------/dev/l550_card: " + String(cs))
                return 0
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return 1
    }

}
