/*
 * Drives a USB HID card-reader board through read rounds. A background task turns on auto-scan,
 * waits for a card and gets its UID, then either reuses a cached result for that UID or opens a
 * server socket. The socket callbacks relay APDUs: onSocketReady reads and sends the card's DN,
 * onRepSocketData and handleSocketData pass server commands to the card and return its answers,
 * and readSqBlock collects sector data. Most failures during decoding call onReadFinished(true),
 * which skips the card search and retries decoding. The inherited flags finished, keepReading,
 * readData and retryCount are shared by all these paths and stop or bound them.
 */
package card.reader.usb

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.text.TextUtils
import app.nfc.apdu.ReadCardBase
import app.http.util.SocketManager
import app.upgrade.UpgradeManager
import com.vallerex.bean.RepSocketData
import com.vallerex.bean.isBusy
import com.vallerex.bean.isOutTime
import com.vallerex.bean.isTokenExpired
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.constants.LocalCmd
import com.vallerex.constants.NFcCmd
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.extentions.RxLifeScope
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.usb.UsbHidDevice
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * USB APDU 读卡器（USB 读卡板，通过 APDU 协议通信）。
 */
class UsbApduCardReader : ReadCardBase() {

    /** 上次下发给读卡板的移卡设置，与 Constant.isNeedMoveCard 不一致时重新下发 */
    @Volatile
    var lastMoveCard = true

    /**
     * Creating an instance sets the global reader type in Constant, so construction has an effect
     * outside this object.
     */
    init {
        Constant.READCARD_TYPE = ReadCardType.USB_APDU
    }

    /**
     * When keepReading is true, a final success or failure status sets finished, so the current
     * session ends after one result. When keepReading is false, finished is left alone and rounds
     * keep going.
     */
    override fun notifyReadState(code: Int, msg: String) {
        super.notifyReadState(code, msg)
        if ((StatusCode.READCARD_FAILE.code == code || StatusCode.READCARD_SUCCESS.code == code) && keepReading) {
            finished = true
        }
    }

    /**
     * @param failed 为 true 时跳过寻卡，直接重新发起解码
     */
    override fun onReadFinished(failed: Boolean) {
        // readData is cleared first so that any sector loop in readSqBlock stops at its next step.
        // The socket is closed and a running task is cancelled, so only one round is active at a
        // time.
        readData = false
        SocketManager.instance.close()
        if (readFuture?.isDone == false) readFuture?.cancel(true)
        // Without USB, only a failure is reported and no task is submitted.
        if (!Constant.OPEN_USB) {
            notifyReadState(
                StatusCode.READCARD_FAILE.code,
                "USB异常，请检查设备" + StatusCode.USB_NOINTERFACE_CODE.code
            )
            return
        }
        // A fresh round clears dn, so onSocketReady reads it again from the card, and it restarts
        // the timer. A retry (failed = true) keeps both, so the DN read is skipped.
        if (!failed) {
            setDn("")
            startTime = SystemClock.elapsedRealtime()
        }
        readFuture = executor.submit(Runnable {
            // The task ends quietly if the session is finished or the board is upgrading. No retry
            // is scheduled from here.
            if (finished || UpgradeManager.getInstance().upgrading) return@Runnable
            try {
                if (!failed) {
                    // The cached sector data is dropped before searching, so data from the
                    // previous card is not reused for a new one.
                    sqData3 = null
                    sqData4 = null
                    sqData5 = null
                    sqData6 = null
                    LogUtils.i("readcard", "发送寻卡指令")
                    notifyReadState(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)
                    // lastCode starts at 0 from onRetryRead. It counts 1, 2, 3, 4 on failed writes
                    // and the check fails at 4, so the scan command is written at most five times.
                    var sendReply = UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.CMD_OpenAutoScan)
                    while (sendReply == null) {
                        if (lastCode > 3) {
                            notifyReadState(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                            notifyReadState(
                                StatusCode.READCARD_FAILE.code,
                                "读卡失败1，" + StatusCode.USB_SYSYTEMREEOE_CODE.code
                            )
                            SystemClock.sleep(400)
                            onRetryRead()
                            return@Runnable
                        }
                        lastCode++
                        sendReply = UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.CMD_OpenAutoScan)
                    }
                    lastCode = 0
                    // This uses the same bound as above with a 100 ms pause between reads: five
                    // reads at most, with about 400 ms of waiting before the failure.
                    var readReply = UsbHidDevice.getInstance().usbReadFirstMsg(64)
                    while (readReply == null) {
                        if (lastCode > 3) {
                            notifyReadState(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                            notifyReadState(
                                StatusCode.READCARD_FAILE.code,
                                "读卡失败2，" + StatusCode.USB_SYSYTEMREEOE_CODE.code
                            )
                            SystemClock.sleep(400)
                            onRetryRead()
                            return@Runnable
                        }
                        SystemClock.sleep(100)
                        lastCode++
                        readReply = UsbHidDevice.getInstance().usbReadFirstMsg(64)
                    }
                    lastCode = 0
                    // The first reply must start with the two bytes of CMD_AutoScan_OK. Otherwise
                    // a new round starts without any status being reported.
                    if (readReply[0] != LocalCmd.CMD_AutoScan_OK[0] || readReply[1] != LocalCmd.CMD_AutoScan_OK[1]) {
                        onRetryRead()
                        return@Runnable
                    }
                    LogUtils.i("readcard", "寻卡中")
                    // The card search is polled every 50 ms with no attempt limit. It ends only
                    // when a reply arrives, the session is finished, or USB is reported closed.
                    var cardReply = UsbHidDevice.getInstance().usbReadFindCardMsg(64)
                    while (cardReply == null) {
                        if (finished) return@Runnable
                        if (!Constant.OPEN_USB) {
                            notifyReadState(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                            onRetryRead()
                            return@Runnable
                        }
                        SystemClock.sleep(50)
                        cardReply = UsbHidDevice.getInstance().usbReadFindCardMsg(64)
                    }
                    Constant.count = 0L
                    if (finished) return@Runnable
                    val fullUid = BytesUtils.bytesToHexString(cardReply)
                    LogUtils.i("readcard", "寻卡成功：$fullUid")
                    var uidReply: ByteArray? = null
                    // If byte 1 of the search reply differs from CMD_AutoScan_ID_OK, the UID is
                    // not taken from that reply and is requested with a separate command.
                    if (cardReply[1] != LocalCmd.CMD_AutoScan_ID_OK[1]) {
                        UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.cmd_Uid)
                        uidReply = UsbHidDevice.getInstance().usbReadUidMsg(64)
                        // When no UID comes back, the raw search reply goes to the listener's APDU
                        // callback on the handler's thread, with an empty UUID and icCardType -1.
                        // finished is set there, so no server decode follows.
                        if (uidReply == null) {
                            icCardType = -1
                            setUuid("")
                            notifyReadState(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                            handler.post {
                                finished = true
                                listener?.onAPDUFindCardSuccess(cardReply)
                            }
                            return@Runnable
                        }
                    }
                    // The UID is the hex of bytes 2 to 9 of the UID reply, else of bytes 3 to 10 of
                    // the search reply: 8 bytes, 16 hex characters.
                    setUuid(BytesUtils.bytesToHexString(uidReply?.copyOfRange(2, 10) ?: cardReply.copyOfRange(3, 11)))
                    LogUtils.i("readcard", "寻卡成功")
                    // The timer restarts once the card is found, so distime below measures from
                    // the found card, not from the scan.
                    startTime = SystemClock.elapsedRealtime()
                    notifyReadState(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                    notifyReadState(StatusCode.READCARD_START.code, "读卡中...")
                }
                // If local caching is on and the cached result has the same UUID, it is reported
                // again without contacting the server.
                if (Constant.isOpenLocalCache && idCardData?.uuid == uuid) {
                    idCardData?.distime = SystemClock.elapsedRealtime() - startTime
                    onReadComplete()
                    notifyReadState(StatusCode.READCARD_SUCCESS.code, "解码完成")
                    handler.sendEmptyMessage(1001)
                    // In continuous mode (keepReading false) the next round starts at once. In
                    // single mode the session ends.
                    if (!keepReading) onRetryRead() else {
                        finished = true
                        return@Runnable
                    }
                } else {
                    idCardData = null
                    // retryCount is reset to 0 by onRetryRead and rises once per socket attempt.
                    // The fifth entry sees 4 > 3 and fails, so each card gets at most four
                    // connections.
                    if (retryCount > 3) {
                        LogUtils.i("readcard", "任务失败")
                        notifyReadState(
                            StatusCode.READCARD_FAILE.code,
                            "读卡失败" + StatusCode.SOCKET_SYS_CODE.code
                        )
                        if (!keepReading) onRetryRead() else {
                            finished = true
                            return@Runnable
                        }
                    } else {
                        retryCount++
                        LogUtils.i("readcard", "socket开启")
                        // This reader is handed to the socket manager. The decode continues in the
                        // overriding socket callbacks below.
                        SocketManager.instance.connect2(this)
                    }
                }
            } catch (e: Exception) {
                // Any exception in the round counts as a read failure. It then follows the same
                // continue-or-finish rule as the other branches.
                notifyReadState(StatusCode.READCARD_FAILE.code, "未知异常" + e.message)
                LogUtils.e("readcard", "未知异常" + e.message)
                if (!keepReading) onRetryRead() else {
                    finished = true
                }
            }
        })
    }

    /**
     * Starts a fresh round by resetting the per-round counters and pending command, then calls
     * onReadFinished(false). If this throws, it reports an unknown error and calls itself again.
     */
    override fun onRetryRead() {
        LogUtils.i("readcard", "开启任务")
        try {
            // A finished session never starts a new round.
            if (finished) return
            pendingCommand = ""
            retryCount = 0
            lastCode = 0
            setDn("")
            // The move-card setting is only sent to the board when it changes. lastMoveCard
            // starts true, so a false setting is sent on the first round.
            if (lastMoveCard != Constant.isNeedMoveCard) {
                lastMoveCard = Constant.isNeedMoveCard
                moveCard(Constant.isNeedMoveCard)
            }
            onReadFinished(false)
        } catch (e: Exception) {
            notifyReadState(StatusCode.READCARD_FAILE.code, "未知异常" + StatusCode.UNKONW_ERROR.code)
            LogUtils.e("readcard", "寻卡未知异常" + e.message)
            onRetryRead()
        }
    }

    override fun onSocketReady() {
        try {
            LogUtils.i(tag, "当前解码进度===========================dn===========================")
            // A valid DN is held as 64 hex characters (32 bytes). Anything else triggers a read
            // from the card.
            if (TextUtils.isEmpty(dn) || dn.length != 64) {
                // Selecting the DN sector and then reading it are each tried twice. Two failed
                // tries of either step clear dn and retry the decode without a new search.
                UsbHidDevice.getInstance().sendAPDU(NFcCmd.CMD_SectorDN)
                UsbHidDevice.getInstance().readAPDUData() ?: run {
                    UsbHidDevice.getInstance().sendAPDU(NFcCmd.CMD_SectorDN)
                    UsbHidDevice.getInstance().readAPDUData() ?: run {
                        setDn("")
                        onReadFinished(true)
                        return
                    }
                }
                UsbHidDevice.getInstance().sendAPDU(NFcCmd.CMD_READ_DN)
                var dnBytes = UsbHidDevice.getInstance().readAPDUData()
                dnBytes ?: run {
                    UsbHidDevice.getInstance().sendAPDU(NFcCmd.CMD_READ_DN)
                    dnBytes = UsbHidDevice.getInstance().readAPDUData()
                    if (dnBytes == null) {
                        setDn("")
                        notifyReadState(StatusCode.READCARD_READING.code, "dn码失败，重试中")
                        onReadFinished(true)
                        return
                    }
                }
                // A DN of all zero bytes is treated as a failed read, and the decode is retried.
                if (BytesUtils.isByteArrayAllZero(dnBytes!!)) {
                    setDn("")
                    notifyReadState(StatusCode.READCARD_READING.code, "dn码失败，重试中")
                    onReadFinished(true)
                    return
                }
                val localDn = BytesUtils.bytesToHexString(dnBytes)
                // A DN different from the last one invalidates the four cached sectors, so sector
                // data read under the old DN is not sent again.
                if (localDn != dn) { sqData3 = null; sqData4 = null; sqData5 = null; sqData6 = null }
                setDn(localDn)
            }
            LogUtils.i(tag, "dnData： $dn")
            // The DN bytes are wrapped into the socket command with type -1, stored in
            // pendingCommand and sent.
            pendingCommand = ReadCardUtils.socketCmd(-1, BytesUtils.hexStringToBytes(dn))
            sendPendingCommand()
        } catch (e: Exception) {
            notifyReadState(StatusCode.READCARD_READING.code, "服务器解码失败:1，重试中")
            onReadFinished(true)
        }
    }

    override fun onSocketStart() {
        // Socket start is ignored while a round task is still running. Otherwise reading begins
        // only for an unfinished session that has a listener.
        if (readFuture?.isDone == false) return
        if (!finished && listener != null) beginReading() else return
    }

    fun beginReading() {
        // beginReading does nothing without a listener. During a board upgrade it only reports
        // that reading must wait.
        if (listener == null) return
        if (UpgradeManager.getInstance().upgrading) {
            notifyReadState(StatusCode.READCARD_READING.code, "读卡板正在升级中，请稍后...")
            return
        }
        notifyReadState(StatusCode.READCARD_READING.code, "开启读卡")
        lastCode = 0
        onRetryRead()
    }

    override fun onRepSocketData(repData: RepSocketData?) {
        LogUtils.i("readcard", "当前解码进度===========================2===========================")
        try {
            // A null reply or null data throws here, and the catch turns that into a decode retry.
            val rawData = repData?.data!!
            // The server frame is cut to its inner bytes: the first three bytes and the last byte
            // are dropped. For example, a 20-byte frame yields the 16 bytes at indexes 3 to 18. A
            // frame shorter than 4 bytes gives a negative size, which throws and is retried.
            val cmdLen = rawData.size - 4
            val cmdBuf = ByteArray(cmdLen)
            System.arraycopy(rawData, 3, cmdBuf, 0, cmdLen)
            UsbHidDevice.getInstance().sendAPDU(cmdBuf)
            val apduReply = UsbHidDevice.getInstance().readAPDUData() ?: run {
                notifyReadState(StatusCode.READCARD_READING.code, "本地通信失败1,重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                onReadFinished(true)
                return
            }
            // After the server's command, the card is asked for internal authentication. Both card
            // answers go back to the server together.
            UsbHidDevice.getInstance().sendAPDU(NFcCmd.CMD_InternalAuthentic)
            val internalData = UsbHidDevice.getInstance().readAPDUData()
            internalData ?: run {
                notifyReadState(StatusCode.READCARD_READING.code, "本地通信失败2,重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                onReadFinished(true)
                return
            }
            // The reply payload is two zero bytes, then the card's answer, then the first 8 bytes
            // of the authentication answer. A shorter authentication answer throws and is retried.
            val socketCmd = ReadCardUtils.socketCmd(1, byteArrayOf(0, 0) + apduReply + internalData.copyOfRange(0, 8))
            SocketManager.instance.sendMessage(socketCmd!!)
            val socketResult = SocketManager.instance.readReplyTagged("BBB2")
            if (socketResult != null) {
                // On success the next server command is handled at once. A failure whose message
                // is not token-expired, busy or timeout closes the socket and reports a final
                // failure without a retry. Those three kinds fall through to a retry.
                if (socketResult.success) { handleSocketData(socketResult); return }
                if (!isTokenExpired(socketResult.msg) && !isBusy(socketResult.msg) && !isOutTime(socketResult.msg)) {
                    SocketManager.instance.close()
                    notifyReadState(StatusCode.READCARD_FAILE.code, "读卡失败，" + socketResult.msg)
                    return
                }
            } else {
                notifyReadState(
                    StatusCode.READCARD_READING.code,
                    "服务器解码失败2，重试中"
                )
            }
            onReadFinished(true)
        } catch (e: Exception) {
            LogUtils.e("readcard", "---------------------------服务器解码异常:2")
            notifyReadState(
                StatusCode.READCARD_READING.code,
                "服务器 解码异常，重试中"
            )
            onReadFinished(true)
        }
    }

    /**
     * Sends the move-card enable or disable command with its explicit length. It then reads one
     * reply from the board, so that answer is not left for a later read.
     */
    fun moveCard(isNeedMoveCard: Boolean) {
        if (isNeedMoveCard) {
            UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.CMD_MOVEN_CARD, LocalCmd.CMD_MOVEN_CARD.size)
        } else {
            UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.CMD_Close_MOVEN_CARD, LocalCmd.CMD_Close_MOVEN_CARD.size)
        }
        UsbHidDevice.getInstance().usbReadOtherMsg()
    }

    /**
     * Uses the same frame slicing as onRepSocketData. Only the presence of the card's answer is
     * checked, not its content.
     */
    fun handleSocketData(socketResult: RepSocketData?) {
        LogUtils.i("readcard", "当前解码进度===========================3===========================")
        try {
            val rawData = socketResult?.data!!
            val cmdLen = rawData.size - 4
            val cmdBuf = ByteArray(cmdLen)
            System.arraycopy(rawData, 3, cmdBuf, 0, cmdLen)
            UsbHidDevice.getInstance().sendAPDU(cmdBuf)
            UsbHidDevice.getInstance().readAPDUData() ?: run {
                notifyReadState(StatusCode.READCARD_READING.code, "本地通信失败3,重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                onReadFinished(true)
                return
            }
            // Setting readData enables readSqBlock. Any failure in between clears it and stops the
            // sector loops.
            readData = true
            // 一次读完所有卡数据
            if (Constant.isOneReadAllCardData && retryCount == 1 && (sqData3 == null || sqData4 == null || sqData5 == null || sqData6 == null)) {
                LogUtils.e("第一次进入，直接先读取四个扇区数据")
                readSqBlock(3)
                readSqBlock(4)
                readSqBlock(5)
                readSqBlock(6)
            }
            readSqDataBlocks()
        } catch (e: Exception) {
            LogUtils.e("readcard", "---------------------------服务器解码异常:3")
            notifyReadState(
                StatusCode.READCARD_READING.code,
                "服务器 解码异常，重试中"
            )
            onReadFinished(true)
            return
        }
    }

    override fun readCardByBytes(data: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {
        // The three entry points below each keep the listener and run their task in a new
        // RxLifeScope. Errors are reported as an M1 error followed by a read failure whose text
        // names the operation.
        listener = readCardListener
        RxLifeScope().launch(readCardByBytesTask(this, data, readCardListener), { error ->
            notifyReadState(StatusCode.M1_ERROR.code, StatusCode.M1_ERROR.msg + error.message)
            notifyReadState(StatusCode.READCARD_FAILE.code, "读卡异常：" + error.message)
        })
    }

    override fun readCardWithFlow(data: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {
        listener = readCardListener
        RxLifeScope().launch(readCardWithFlowTask(this, data), { error ->
            notifyReadState(StatusCode.M1_ERROR.code, StatusCode.M1_ERROR.msg + error.message)
            notifyReadState(StatusCode.READCARD_FAILE.code, "写卡异常：" + error.message)
        })
    }

    override fun readCardWithMode(data: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {
        listener = readCardListener
        RxLifeScope().launch(readCardWithModeTask(this, data), { error ->
            notifyReadState(StatusCode.M1_ERROR.code, StatusCode.M1_ERROR.msg + error.message)
            notifyReadState(StatusCode.READCARD_FAILE.code, "改密异常：" + error.message)
        })
    }

    override fun onReadComplete() {
        // When voice is on, the voice command is sent again once if the first write returns null.
        if (Constant.OPEN_VOICE && UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.cmd_voice) == null) {
            UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.cmd_voice)
        }
    }

    /**
     * Returns null without touching the device when USB is marked closed.
     */
    override fun sendAPDUWithReturn(apdu: ByteArray, timeout: Int): ByteArray? =
        if (Constant.OPEN_USB) UsbHidDevice.getInstance().sendAPDUWithReturn(apdu, timeout) else null

    override fun readCardReleaseDestory() {
        // Releases the session: it drops the cached result and the listener, marks USB closed so
        // new rounds fail early, restarts and then closes the device, and cancels any running
        // task.
        idCardData = null
        listener = null
        Constant.OPEN_USB = false
        UsbHidDevice.getInstance().restartUsb()
        UsbHidDevice.getInstance().closeUsb()
        if (readFuture?.isDone == false) readFuture?.cancel(true)
    }

    override fun onSocketClosed() {
        try {
            // A closed socket triggers a board reset unless an upgrade is running. Only if the
            // reset write returns null is the USB released and a device search started again, with
            // the stored context.
            LogUtils.e("readcard", "读卡板复位-------->")
            if (UpgradeManager.getInstance().upgrading) {
                LogUtils.e("readcard", "读卡板正在升级中-------->")
                return
            }
            if (UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.cmd_RESET) != null) {
                LogUtils.e("readcard", "发送完复位指令-------->")
                return
            }
            LogUtils.e("readcard", "------->复位命令发送失败，主动释放USB")
            readCardStop()
            readCardReleaseDestory()
            context?.let {
                LogUtils.e("readcard", "------->释放USB结束，重新搜索USB设备")
                UsbHidDevice.getInstance().findDevice(it)
            }
        } catch (e: Exception) {
            LogUtils.e("readcard", "读卡板复位异常：" + e.message)
        }
    }

    override fun readCardStop() {
        // Stopping sets finished so that all loops exit, and it drops the listener. It turns
        // auto-scan off and reads one 64-byte reply to consume the board's answer.
        LogUtils.i("readcard", "读卡关闭")
        readData = false
        finished = true
        listener = null
        UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.CMD_CloseAutoScan)
        UsbHidDevice.getInstance().usbReadMsg(64)
        SocketManager.instance.close()
        if (readFuture?.isDone == false) readFuture?.cancel(true)
    }

    override fun readSqBlock(blockIndex: Int) {
        var result: ByteArray? = null
        // Blocks 3 to 6 map to command lists 0 to 3 in CMD_READ_DATA. The loop stops as soon as
        // readData is false, including before the first command.
        val cmds = NFcCmd.CMD_READ_DATA[blockIndex - 3]
        for (i in 0 until cmds.size) {
            if (!readData) break
            UsbHidDevice.getInstance().sendAPDU(cmds[i])
            val bytes = UsbHidDevice.getInstance().readAPDUData()
            // Step 0 only has to answer. Step 1 gives the first part of the data. Each later step
            // appends its answer. A null answer at any step clears readData and the result.
            when (i) {
                0 -> if (bytes == null) { readData = false; break }
                1 -> if (bytes != null) {
                    // For block 6, an all-zero answer at step 1 is kept as the whole result and
                    // the remaining commands are skipped.
                    if (blockIndex == 6 && BytesUtils.isByteArrayAllZero(bytes)) { result = bytes; break }
                    result = bytes
                } else { readData = false; result = null }
                else -> if (bytes != null) { result = result?.let { it + bytes } } else { readData = false; result = null }
            }
        }
        // The result is stored even when it is null, so a failed sector reads as missing later. A
        // null result reports a local error and retries the decode.
        when (blockIndex) { 3 -> sqData3 = result; 4 -> sqData4 = result; 5 -> sqData5 = result; 6 -> sqData6 = result }
        if (result == null) {
            readData = false
            notifyReadState(
                StatusCode.READCARD_READING.code,
                "本地通讯失败,重试中" + StatusCode.LOCAL_DATA_ERROR.code
            )
            onReadFinished(true)
        }
    }

    /**
     * True while a session is active (not finished).
     */
    override fun isReading(): Boolean = !finished

    override fun closeOrOpenAutoFindCard(open: Boolean) {
        if (!Constant.OPEN_USB) return
        // Opening starts continuous reading (keepReading false). Closing drops the listener, ends
        // the session in single mode, cancels the task, turns auto-scan off and reads its 64-byte
        // reply.
        if (open) { finished = false; keepReading = false; beginReading() }
        else {
            listener = null
            finished = true
            keepReading = true
            if (readFuture?.isDone == false) readFuture?.cancel(true)
            UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.CMD_CloseAutoScan)
            UsbHidDevice.getInstance().usbReadMsg(64)
        }
    }

    override fun initReaderNet(context: Context, appid: String, ip: String, port: Int, listener: InitListener) {
        // A new server address is stored only when both the IP and the port are given. Otherwise
        // the saved values are kept.
        if (ip.isNotEmpty() && port != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.serviceIp = ip
            SpManager.servicePort = port
        }
        this.context = context.applicationContext
        SpManager.deviceId = DevicesUtils.getDeviceId(context)
        // The token is cleared on every init, and the device is then initialised with the app id
        // and listener.
        SpManager.token = ""
        SpManager.appid = appid
        UsbHidDevice.getInstance().initDevice(context, appid, listener)
    }

    /**
     * 启动读卡器
     */
    @Synchronized
    override fun startCardRead(context: Context, readCardListener: ReadCardListener) {
        // Starts continuous reading. If a session is already running, only the listener is
        // replaced and no second round starts. Without USB, nothing starts.
        super.startCardRead(context, readCardListener)
        this.context = context.applicationContext
        LogUtils.i("readcard", "开启读卡11")
        listener = readCardListener
        if (!Constant.OPEN_USB) {
            LogUtils.i("readcard", "USB未连接")
            return
        }
        if (!finished) return
        finished = false
        keepReading = false
        LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
        beginReading()
    }

    /**
     * Starts a single read: keepReading is set before the checks, so the session ends after the
     * first final status. As above, a running session just gets the new listener.
     */
    @Synchronized
    override fun startReading(context: Context, readCardListener: ReadCardListener) {
        super.startReading(context, readCardListener)
        LogUtils.i("readcard", "开启外部调用单次读卡")
        this.context = context.applicationContext
        keepReading = true
        listener = readCardListener
        if (!Constant.OPEN_USB) {
            LogUtils.i("readcard", "USB未连接")
            return
        }
        if (!finished) return
        finished = false
        LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
        beginReading()
    }
}
