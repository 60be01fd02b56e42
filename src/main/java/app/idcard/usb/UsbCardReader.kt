/*
 * Reads an identity card through a USB HID reader and a remote decoding server, with each step
 * handing control to the next through callbacks. A start call resets state and submits a task to
 * the executor. The task polls the reader for an 8-byte card UID and then opens a socket. When the
 * socket is ready, the reader's 32-byte DN goes to the server, and the server's reply is passed
 * through the reader and back before the sector reads are unlocked. Any failing step calls
 * onReadFinished(true), which closes the socket and submits the task again without searching for a
 * card. The flags finished, keepReading and readData, and the cached sector arrays, are shared by
 * every step.
 */
package app.idcard.usb

import android.content.Context
import android.os.SystemClock
import android.text.TextUtils
import app.http.util.SocketManager
import app.nfc.apdu.ReadCardBase
import app.upgrade.UpgradeManager
import com.vallerex.bean.RepSocketData
import com.vallerex.bean.isBusy
import com.vallerex.bean.isOutTime
import com.vallerex.bean.isTokenExpired
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.listener.SocketDataListener
import com.vallerex.local.usb_xzkj.UsbHidDeviceXZKJ
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import kotlin.math.max

/**
 * When keepReading is true, one result sets finished and the reader stops. When it is false, each
 * result leads back to card search through onRetryRead.
 */
class UsbCardReader : ReadCardBase(), SocketDataListener {

    /**
     * Resets the per-card state and starts a fresh non-retry cycle. It returns at once when
     * finished is set, so a stopped reader does not restart.
     */
    override fun onRetryRead() {
        LogUtils.i("readcard", "开启任务")
        try {
            if (finished) return
            pendingCommand = ""
            retryCount = 0
            lastCode = 0
            setDn("")
            setUuid("")
            onReadFinished(false)
        } catch (e: Exception) {
            notifyReadState(StatusCode.READCARD_FAILE.code, "未知异常" + StatusCode.UNKONW_ERROR.code)
            LogUtils.e("readcard", "寻卡未知异常" + e.message)
            onRetryRead()
        }
    }

    /**
     * Reads one sector through the reader. It returns at once while readData is false, so after
     * one failure the later calls in the same pass do nothing. A null result clears readData and
     * starts a retry cycle.
     */
    override fun readSqBlock(sqBlock: Int) {
        if (!readData) return
        // sqBlock indexes the command table directly. Only blocks 3 to 6 are cached, but a null
        // read of any block still triggers the retry.
        val cmd = UsbCommandTable.commands[sqBlock]
        val data = ReadCardUtils.localCmdUsbXZKJ(0, sqBlock, cmd)
        when (sqBlock) {
            3 -> sqData3 = data
            4 -> sqData4 = data
            5 -> sqData5 = data
            6 -> sqData6 = data
        }
        if (data == null) {
            readData = false
            notifyReadState(StatusCode.READCARD_READING.code, "扇区数据异常，重试中")
            onReadFinished(true)
        }
    }

    /**
     * Sends the voice prompt command to the reader when OPEN_VOICE is on. The task calls it before
     * it reports success.
     */
    override fun onReadComplete() {
        if (Constant.OPEN_VOICE) {
            UsbHidDeviceXZKJ.getInstance().usbWriteMsg(
                UsbHidDeviceXZKJ.getInstance().pushDataFormat(UsbCommandTable.voiceCmd)
            )
        }
    }

    /**
     * Every construction overwrites the global READCARD_TYPE, so the most recently created reader
     * sets it.
     */
    init {
        Constant.READCARD_TYPE = ReadCardType.USB_XZKJ
    }

    /**
     * Handles the server's reply to the DN command. The payload goes to the reader, the first 8
     * bytes of two reader outputs go back to the server, and the tagged reply is handed to
     * verifyAndReadSectors.
     */
    override fun onRepSocketData(repSocketData: RepSocketData?) {
        LogUtils.i("readcard", "当前解码进度===========================2===========================")
        try {
            val repData = repSocketData?.data!!
            // Drops the 3 leading bytes and the last byte. For example, a 20-byte payload gives 16
            // bytes, indices 3 to 18. A payload under 4 bytes gives a negative size, which throws
            // and is retried through the catch.
            val cmdReplyDatahex = ByteArray(repData.size - 4)
            System.arraycopy(repData, 3, cmdReplyDatahex, 0, cmdReplyDatahex.size)
            val localData: ByteArray = ReadCardUtils.localCmdUsbXZKJ(0, 1, UsbCommandTable.header1 + cmdReplyDatahex)
                ?: run {
                    notifyReadState(
                        StatusCode.READCARD_READING.code,
                        "本地通信失败1,重试中" + StatusCode.LOCAL_DATA_ERROR.code
                    )
                    onReadFinished(true)
                    return
                }
            // Only the first 8 bytes are forwarded. A shorter reader reply throws here and is
            // retried through the catch.
            val findDataCopy = localData.copyOfRange(0, 8)
            LogUtils.i("readcard", "--------findDataCopy长度: ${findDataCopy.size}")
            val inCheckData: ByteArray = ReadCardUtils.localCmdUsbXZKJ(
                0, 1, UsbCommandTable.header1 + UsbCommandTable.header2
            ) ?: run {
                notifyReadState(
                    StatusCode.READCARD_READING.code,
                    "本地通信失败2,重试中" + StatusCode.LOCAL_DATA_ERROR.code
                )
                onReadFinished(true)
                return
            }
            val inCheckDataCopy = inCheckData.copyOfRange(0, 8)
            LogUtils.i("readcard", "--------inCheckDataCopy长度: ${inCheckDataCopy.size}")
            // The request is a fixed two-byte prefix followed by 16 bytes: 8 from each reader
            // exchange above, in that order.
            val socketCmdHexsc = ReadCardUtils.socketCmd(1,
                byteArrayOf(0x06, 0x02) + findDataCopy + inCheckDataCopy)
            SocketManager.instance.sendMessage(socketCmdHexsc!!)
            // Waits for a reply tagged "BBB2". A null result counts as a server failure and is
            // retried.
            val data = SocketManager.instance.readReplyTagged("BBB2") ?: run {
                notifyReadState(StatusCode.READCARD_READING.code, "服务器解码失败2，重试中")
                onReadFinished(true)
                return
            }
            if (!data.success) {
                // Token, busy and timeout errors are retried for the same card. Any other error
                // closes the socket and ends this card with a failure.
                if (data.msg.isTokenExpired() || data.msg.isBusy() || data.msg.isOutTime()) {
                    onReadFinished(true)
                    return
                }
                SocketManager.instance.close()
                notifyReadState(StatusCode.READCARD_FAILE.code, "读卡失败，${data.msg}")
                // Continuous mode returns to card search, while single mode just marks the session
                // finished.
                if (!keepReading) onRetryRead() else finished = true
                return
            }
            verifyAndReadSectors(data)
        } catch (e: Exception) {
            LogUtils.e("readcard", "---------------------------服务器解码异常:2")
            notifyReadState(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            onReadFinished(true)
        }
    }

    /**
     * Starts a cycle only when no task is running, the reader has not been stopped, and a listener
     * is present.
     */
    override fun onSocketStart() {
        if (readFuture == null || readFuture!!.isDone) {
            if (!finished && listener != null) {
                startReading()
            }
        }
    }

    /**
     * Does nothing without a listener. Otherwise it reports the start, clears lastCode and hands
     * off to onRetryRead.
     */
    fun startReading() {
        if (listener == null) return
        notifyReadState(StatusCode.READCARD_READING.code, "开启读卡")
        lastCode = 0
        onRetryRead()
    }

    /**
     * Runs once the socket is up. The DN is fetched from the reader only when the cached value is
     * not a 64-character string, which is the length of a 32-byte reply in hex.
     */
    override fun onSocketReady() {
        try {
            if (TextUtils.isEmpty(dn) || dn.length != 64) {
                val localData = ReadCardUtils.localCmdUsbXZKJ(0, 0, UsbCommandTable.commands[0])
                // A reply of the wrong length, or one made entirely of zero bytes, clears the DN
                // so the next retry fetches it again.
                if (localData == null || localData.size != 32) {
                    setDn("")
                    notifyReadState(
                        StatusCode.READCARD_READING.code,
                        "dn码失败，重试中" + StatusCode.LOCAL_DATA_ERROR.code
                    )
                    onReadFinished(true)
                    return
                }
                if (BytesUtils.isByteArrayAllZero(localData)) {
                    setDn("")
                    notifyReadState(StatusCode.READCARD_READING.code, "dn码失败，重试中")
                    onReadFinished(true)
                    return
                }
                val str = BytesUtils.bytesToHexString(localData)
                // A changed DN drops the cached sectors 3 to 6, so verifyAndReadSectors reads them
                // again.
                if (str != dn) {
                    sqData3 = null
                    sqData4 = null
                    sqData5 = null
                    sqData6 = null
                }
                setDn(str)
                LogUtils.i("readcard", "获取DN成功：$dn")
            }
            val b1 = byteArrayOf(0x06, 0x02)
            val b2 = BytesUtils.hexStringToBytes(dn)
            // The command is kept in pendingCommand before sending. onRetryRead clears it when a
            // new card cycle starts.
            pendingCommand = ReadCardUtils.socketCmd(0, b1 + b2)
            LogUtils.e("readcard", "-------------------------socketDnCmd")
            sendPendingCommand()
        } catch (e: Exception) {
            notifyReadState(StatusCode.READCARD_READING.code, "服务器解码失败:1，重试中")
            onReadFinished(true)
        }
    }

    /**
     * Releases the reader. It drops the card data and listener and clears OPEN_USB, so any later
     * onReadFinished reports a USB error instead of submitting. It then resets and closes the USB
     * device and interrupts a running task.
     */
    override fun readCardReleaseDestory() {
        idCardData = null
        listener = null
        Constant.OPEN_USB = false
        UsbHidDeviceXZKJ.getInstance().restartUsb()
        UsbHidDeviceXZKJ.getInstance().closeUsb()
        if (readFuture != null && !readFuture!!.isDone) readFuture!!.cancel(true)
    }

    /**
     * Stops without releasing the device. finished blocks the task loop and onRetryRead, and the
     * null listener makes startReading() do nothing until a start call sets it again.
     */
    override fun readCardStop() {
        LogUtils.i("readcard", "读卡关闭")
        readData = false
        finished = true
        listener = null
        SocketManager.instance.close()
        if (readFuture != null && !readFuture!!.isDone) {
            readFuture!!.cancel(true)
        }
        notifyReadState(StatusCode.READCARD_READING.code, "读卡关闭成功")
    }

    /**
     * Last handshake step: the payload is trimmed the same way as in onRepSocketData and sent to
     * the reader. Only a non-null reply enables the sector reads.
     */
    fun verifyAndReadSectors(repSocketData: RepSocketData?) {
        LogUtils.i("readcard", "当前解码进度===========================3===========================")
        try {
            val repData = repSocketData?.data!!
            val respLocalData = ByteArray(repData.size - 4)
            System.arraycopy(repData, 3, respLocalData, 0, respLocalData.size)
            if (ReadCardUtils.localCmdUsbXZKJ(
                    0, 2, UsbCommandTable.header1 + respLocalData
                ) == null
            ) {
                notifyReadState(StatusCode.READCARD_READING.code, "本地通信检查2失败，重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                onReadFinished(true)
                return
            }
            // readSqBlock returns early unless this flag is set. Every failure path clears it
            // through onReadFinished.
            readData = true

            // Applies only on the first connection attempt for a card, because retryCount becomes
            // 1 on the first submit, and only when a sector is missing. Later retries skip this
            // upfront read.
            if (Constant.isOneReadAllCardData && retryCount == 1 && (
                        sqData3 == null || sqData4 == null || sqData5 == null || sqData6 == null)) {

                LogUtils.e("第一次进入，直接先读取四个扇区数据")
                val start1 = SystemClock.elapsedRealtime()
                readSqBlock(3)
                // cost tracks the slowest single sector. For example, times of 120, 400, 90 and
                // 100 ms give 400, which is above 360, so the cycle restarts as a retry.
                var cost = max(0L, SystemClock.elapsedRealtime() - start1)
                LogUtils.e("11扇区耗时 ${SystemClock.elapsedRealtime() - start1}")

                val start2 = SystemClock.elapsedRealtime()
                readSqBlock(4)
                cost = max(cost, SystemClock.elapsedRealtime() - start2)
                LogUtils.e("12扇区耗时 ${SystemClock.elapsedRealtime() - start2}")

                val start3 = SystemClock.elapsedRealtime()
                readSqBlock(5)
                cost = max(cost, SystemClock.elapsedRealtime() - start3)
                LogUtils.e("13扇区耗时 ${SystemClock.elapsedRealtime() - start3}")

                val start4 = SystemClock.elapsedRealtime()
                readSqBlock(6)
                cost = max(cost, SystemClock.elapsedRealtime() - start4)
                LogUtils.e("21扇区耗时 ${SystemClock.elapsedRealtime() - start4}")

                // 单个扇区读取过慢时重新开始读卡
                if (cost > 360) {
                    onReadFinished(true)
                    return
                }
            }
            readSqDataBlocks()
        } catch (e: Exception) {
            LogUtils.e("readcard", "---------------------------服务器解码异常:3")
            notifyReadState(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            onReadFinished(true)
        }
    }

    /**
     * Every step passes through here between stages. It clears readData, closes the socket,
     * cancels a running task and submits a new one. With retry false it clears the DN, restarts
     * the timer and searches for a new card. With retry true it keeps the DN and sectors and goes
     * straight to the socket step.
     */
    override fun onReadFinished(retry: Boolean) {
        readData = false
        SocketManager.instance.close()
        if (readFuture != null && !readFuture!!.isDone) {
            readFuture!!.cancel(true)
        }

        // With USB closed, no task is submitted. The failure is reported and the cycle ends here.
        if (!Constant.OPEN_USB) {
            notifyReadState(
                StatusCode.READCARD_FAILE.code,
                "USB异常，请检查设备" + StatusCode.USB_NOINTERFACE_CODE.code
            )
            return
        }

        if (!retry) {
            setDn("")
            startTime = SystemClock.elapsedRealtime()
        }

        readFuture = executor.submit(Runnable {
            // A stopped reader or a running upgrade makes the task exit without reporting
            // anything.
            if (finished || UpgradeManager.getInstance().upgrading) return@Runnable
            try {
                if (!retry) {
                    // A new card search drops all cached sector data first.
                    sqData3 = null
                    sqData4 = null
                    sqData5 = null
                    sqData6 = null
                    UsbHidDeviceXZKJ.getInstance().usbReadOtherMsg()
                    if (!keepReading) {
                        notifyReadState(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)
                        // If a card was read less than a second ago, the task waits one second
                        // before polling.
                        if (SystemClock.elapsedRealtime() - lastReadTime < 1000) {
                            SystemClock.sleep(1000)
                        }
                        while (true) {
                            if (finished) return@Runnable
                            if (!Constant.OPEN_USB) {
                                notifyReadState(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                                onRetryRead()
                                return@Runnable
                            }
                            UsbHidDeviceXZKJ.getInstance().usbWriteMsg(
                                UsbHidDeviceXZKJ.getInstance().pushDataFormat(UsbCommandTable.readUidCmd)
                            )
                            val readUid = UsbHidDeviceXZKJ.getInstance().usbReadUidMsg(64)
                            setUuid(BytesUtils.bytesToHexString(readUid))
                            // Polls about every 500 ms until a valid UID arrives, the reader is
                            // stopped, or USB is lost.
                            SystemClock.sleep(500)
                            if (readUid != null && readUid.size == 8) {
                                // UID 相等且 resultRepeatIdCard 为 false 时才继续寻卡
                                if (idCardData?.uuid != uuid || Constant.resultRepeatIdCard) {
                                    Constant.count = 0
                                    LogUtils.i("readcard", "寻卡成功UID：$uuid")
                                    startTime = SystemClock.elapsedRealtime()
                                    notifyReadState(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                                    break
                                }
                            }
                        }
                    } else {
                        // Single mode tries once. A missing or wrong-length UID ends the session
                        // with a failure.
                        notifyReadState(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)
                        UsbHidDeviceXZKJ.getInstance().usbWriteMsg(
                            UsbHidDeviceXZKJ.getInstance().pushDataFormat(UsbCommandTable.readUidCmd)
                        )
                        val readUid = UsbHidDeviceXZKJ.getInstance().usbReadUidMsg(64)
                        if (readUid == null || readUid.size != 8) {
                            notifyReadState(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                            notifyReadState(StatusCode.READCARD_FAILE.code, "解码失败")
                            finished = true
                            return@Runnable
                        }
                        Constant.count = 0
                        startTime = SystemClock.elapsedRealtime()
                        notifyReadState(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                        setUuid(BytesUtils.bytesToHexString(readUid))
                        LogUtils.i("readcard", "寻卡成功UID：$uuid")
                    }
                    notifyReadState(StatusCode.READCARD_START.code, "读卡中...")
                }

                // An idCardData carrying the current UID counts as success. With
                // resultRepeatIdCard set and the same card presented again, the previous data is
                // reported without a new socket cycle.
                if (idCardData?.uuid == uuid) {
                    onReadComplete()
                    lastReadTime = SystemClock.elapsedRealtime()
                    // distime is the time elapsed since startTime, which was set when the card was
                    // found.
                    idCardData?.distime = SystemClock.elapsedRealtime() - startTime
                    notifyReadState(StatusCode.READCARD_SUCCESS.code, "解码完成")
                    handler.sendEmptyMessage(1001)
                    if (!keepReading) onRetryRead() else finished = true
                } else {
                    idCardData = null
                    // retryCount starts at 0 and is raised before each socket attempt. Attempts 1
                    // to 4 run, and the check at 4 reports failure.
                    if (retryCount > 3) {
                        LogUtils.i("readcard", "任务失败")
                        notifyReadState(
                            StatusCode.READCARD_FAILE.code,
                            "读卡失败" + StatusCode.SOCKET_SYS_CODE.code
                        )
                        if (!keepReading) onRetryRead() else finished = true
                        return@Runnable
                    } else {
                        retryCount++
                    }
                    LogUtils.i("readcard", "socket开启")
                    // Passes this object as the listener for the socket events handled by
                    // onSocketStart, onSocketReady and onRepSocketData.
                    SocketManager.instance.connect2(this)
                }
            } catch (e: Exception) {
                notifyReadState(StatusCode.READCARD_FAILE.code, "未知异常" + e.message)
                LogUtils.e("readcard", "未知异常" + e.message)
                if (!keepReading) onRetryRead() else finished = true
            }
        })
    }

    /**
     * Entry for a single read: keepReading is true, so the first success or failure sets finished.
     * A call made while a read is running only replaces the listener and context. Being
     * synchronized keeps two start calls from both passing the finished check.
     */
    @Synchronized
    override fun startReading(context: Context, readCardListener: ReadCardListener) {
        super.startReading(context, readCardListener)
        listener = readCardListener
        this.context = context.applicationContext
        LogUtils.i("readcard", "开启外部调用单次读卡")
        if (!finished) return
        finished = false
        keepReading = true
        LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
        startReading()
    }

    @Synchronized
    override fun startCardRead(context: Context, readCardListener: ReadCardListener) {
        super.startCardRead(context, readCardListener)
        listener = readCardListener
        this.context = context.applicationContext
        if (!finished) return
        finished = false
        keepReading = false
        LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
        startReading()
    }

    /**
     * In single mode, a final failure or success code ends the session after the base class has
     * reported it.
     */
    override fun notifyReadState(code: Int, message: String) {
        super.notifyReadState(code, message)
        if ((StatusCode.READCARD_FAILE.code == code || StatusCode.READCARD_SUCCESS.code == code) && keepReading) {
            finished = true
        }
    }

    /**
     * Stores the server address only when a non-empty ip and a non-zero port are both given;
     * otherwise the saved address stays. It then records the device id and appid, resets the token
     * and hands device setup and the listener to the reader.
     */
    override fun initReaderNet(context: Context, appid: String, ip: String, port: Int, initListener: InitListener) {
        if (ip.isNotEmpty() && port != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.serviceIp = ip
            SpManager.servicePort = port
        }
        SpManager.deviceId = DevicesUtils.getDeviceId(context)
        SpManager.token = ""
        SpManager.appid = appid
        UsbHidDeviceXZKJ.getInstance().initDevice(context, appid, initListener)
    }
}
