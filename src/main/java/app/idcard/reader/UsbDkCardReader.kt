/*
 * Drives card reading through a USB HID reader and a socket service, running each attempt as a
 * task on the inherited executor. startCardRead and onRetryRead reset state and call
 * onReadFinished(false), whose task polls the reader until a card reports and sets a uuid. The
 * task then finishes locally for simple card types, serves cached idCardData, or connects the
 * socket with this object as listener. The socket callbacks relay data between server and reader:
 * onSocketReady sends a command built from dn, onRepSocketData forwards the reply and returns two
 * 8-byte answers, and handleCardDataPart forwards the next reply and reads blocks 3 to 6. In the
 * socket stage, failed reader reads call onReadFinished(true), and the shared flags finished,
 * readData and keepReading decide whether loops keep running.
 */
package app.idcard.reader

import android.content.Context
import android.os.SystemClock
import app.nfc.apdu.ReadCardBase
import card.seid.iso.CardReader.isSuccess
import card.seid.iso.LctCardScanner
import app.nfc.apdu.reader.scanner.SbCardScanner
import app.http.util.SocketManager
import app.upgrade.UpgradeManager
import com.vallerex.bean.RepSocketData
import com.vallerex.bean.isBusy
import com.vallerex.bean.isOutTime
import com.vallerex.bean.isTokenExpired
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.constants.NFcCmd
import com.vallerex.enums.EnableCardScanType
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.listener.SocketDataListener
import com.vallerex.local.usb_dk.UsbHidDevicedk
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils

/**
 * USB DK 读卡器的读卡实现。
 */
class UsbDkCardReader : ReadCardBase(), SocketDataListener {

    companion object {
        private const val TAG = "readcard"
    }

    /**
     * Constructing any instance sets the global read type, so code reading Constant.READCARD_TYPE
     * sees USB_DK from then on.
     */
    init {
        Constant.READCARD_TYPE = ReadCardType.USB_DK
    }

    override fun onReadComplete() {
    }

    // ========================================
    // socket 数据监听
    // ========================================

    override fun onSocketStart() {
        // A socket start is ignored while a read task is still running, after reading has
        // finished, or when no listener is attached; otherwise a fresh read cycle begins through
        // retryReading.
        if (readFuture?.isDone == false) return
        if (finished || listener == null) return
        retryReading()
    }

    /**
     * Starts a full read cycle: it announces the reading state, clears the lastCode search counter
     * and delegates to onRetryRead. Without a listener nothing happens, so readCardStop and
     * readCardReleaseDestory, which null the listener, prevent further cycles.
     */
    fun retryReading() {
        if (listener == null) return
        notifyReadState(StatusCode.READCARD_READING.code, "")
        lastCode = 0
        onRetryRead()
    }

    override fun initReaderNet(context: Context, appid: String, ip: String, port: Int, initListener: InitListener) {
        // The address is stored only when both an ip and a non-zero port are given; otherwise the
        // previously saved server address stays in effect.
        if (ip.isNotEmpty() && port != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.serviceIp = ip
            SpManager.servicePort = port
        }
        val deviceId = DevicesUtils.getDeviceId(context)
        SpManager.deviceId = deviceId
        // The token is cleared on each init, and the device id is refreshed before the USB device
        // is initialised with the same appid.
        SpManager.token = ""
        SpManager.appid = appid
        UsbHidDevicedk.instance.initDevice(context, appid, initListener)
    }

    override fun onSocketReady() {
        try {
            // The dn query is skipped when dn already holds 64 characters, the length produced
            // from a 32-byte reply below, so restarts with onReadFinished(true) reuse it while
            // onRetryRead clears it.
            if (dn.length != 64) {
                // Two commands run in order, CMD_SectorDN then CMD_READ_DN; only the second reply
                // is checked for content, and a missing reply to either restarts the socket stage
                // with dn cleared.
                UsbHidDevicedk.instance.usbWriteDKAPDUMsg(NFcCmd.CMD_SectorDN)
                var rspData = UsbHidDevicedk.instance.usbReadDKMsg(64).second
                if (rspData == null) {
                    notifyReadState(StatusCode.READCARD_READING.code, "" + StatusCode.LOCAL_DATA_ERROR.code)
                    setDn("")
                    onReadFinished(true)
                    return
                }
                UsbHidDevicedk.instance.usbWriteDKAPDUMsg(NFcCmd.CMD_READ_DN)
                rspData = UsbHidDevicedk.instance.usbReadDKMsg(64).second
                if (rspData == null) {
                    notifyReadState(StatusCode.READCARD_READING.code, "" + StatusCode.LOCAL_DATA_ERROR.code)
                    setDn("")
                    onReadFinished(true)
                    return
                }
                // The reply must be exactly 32 bytes; any other size is reported as a local data
                // error and the attempt restarts with dn cleared.
                if (rspData.size != 32) {
                    notifyReadState(StatusCode.READCARD_READING.code, "" + StatusCode.LOCAL_DATA_ERROR.code)
                    setDn("")
                    onReadFinished(true)
                    return
                }

                // An all-zero reply is rejected as well, clearing dn and restarting without an
                // error code.
                if (BytesUtils.isByteArrayAllZero(rspData)) {
                    setDn("")
                    notifyReadState(StatusCode.READCARD_READING.code, "")
                    onReadFinished(true)
                    return
                }
                val newDn = BytesUtils.bytesToHexString(rspData)
                // When the new value differs from the one held, sqData3 to sqData6 are dropped so
                // handleCardDataPart reads them again instead of reusing blocks tied to the
                // previous value.
                if (newDn != dn) {
                    sqData3 = null
                    sqData4 = null
                    sqData5 = null
                    sqData6 = null
                }
                setDn(newDn)
                LogUtils.i(TAG, "" + dn)
            }
            // The command is built from type -1 and the bytes of dn, kept in pendingCommand and
            // sent through sendPendingCommand; an exception anywhere in this method restarts the
            // socket stage.
            pendingCommand = ReadCardUtils.socketCmd(-1, BytesUtils.hexStringToBytes(dn))
            LogUtils.e(TAG, "-------------------------socketDnCmd")
            sendPendingCommand()
        } catch (e: Exception) {
            notifyReadState(StatusCode.READCARD_READING.code, "")
            onReadFinished(true)
        }
    }

    /**
     * Handles the server's first reply: its payload goes to the reader, the first 8 bytes of the
     * reader's answer and of its CMD_InternalAuthentic answer are joined and sent back as a type 1
     * command, and the server's next reply goes to handleCardDataPart.
     */
    override fun onRepSocketData(data: RepSocketData?) {
        LogUtils.i(TAG, "当前解码进度===========================2===========================")
        try {
            val rspData = data?.data!!
            // The payload drops the first 3 bytes and the last byte: a 20-byte reply yields bytes
            // 3 to 18, 16 in all. A null data field, a reply shorter than 4 bytes or a reader
            // answer shorter than 8 bytes throws and lands in the catch, which restarts the socket
            // stage.
            val bytes = ByteArray(rspData.size - 4)
            System.arraycopy(rspData, 3, bytes, 0, bytes.size)
            UsbHidDevicedk.instance.usbWriteDKAPDUMsg(bytes)
            val findData = UsbHidDevicedk.instance.usbReadDKMsg(64).second
            if (findData == null) {
                notifyReadState(StatusCode.READCARD_READING.code, "本地通信失败1,重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                onReadFinished(true)
                return
            }
            val findDataCopy = findData.copyOfRange(0, 8)
            LogUtils.i(TAG, "--------findDataCopy长度: " + findDataCopy.size)

            UsbHidDevicedk.instance.usbWriteDKAPDUMsg(NFcCmd.CMD_InternalAuthentic)
            val authReply = UsbHidDevicedk.instance.usbReadDKMsg(64).second
            if (authReply == null) {
                notifyReadState(StatusCode.READCARD_READING.code, "本地通信失败2,重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                onReadFinished(true)
                return
            }
            val inCheckDataCopy = authReply.copyOfRange(0, 8)
            LogUtils.i(TAG, "--------inCheckDataCopy长度: " + inCheckDataCopy.size)
            // 8 bytes from each answer give a 16-byte key.
            val compositeKey = findDataCopy + inCheckDataCopy
            val reqCmd = ReadCardUtils.socketCmd(1, compositeKey)
            SocketManager.instance.sendMessage(reqCmd!!)
            val socketData = SocketManager.instance.readReplyTagged("")
            // A null answer from readReplyTagged restarts the socket stage without a failure
            // report.
            if (socketData == null) {
                notifyReadState(StatusCode.READCARD_READING.code, "")
                onReadFinished(true)
                return
            }
            if (!socketData.success) {
                // Token-expired, busy and time-out messages restart the attempt on the same card
                // without reporting failure; retryCount in the task limits how often this can
                // repeat.
                if (socketData.msg?.isTokenExpired() == true ||
                    socketData.msg?.isBusy() == true ||
                    socketData.msg?.isOutTime() == true
                ) {
                    onReadFinished(true)
                    return
                }
                // Any other server error closes the socket and is reported as a read failure; with
                // keepReading the reader stops, otherwise a new card search starts through
                // onRetryRead.
                SocketManager.instance.close()
                notifyReadState(StatusCode.READCARD_FAILE.code, "" + socketData.msg)
                if (keepReading) {
                    finished = true
                } else {
                    onRetryRead()
                }
                return
            }
            handleCardDataPart(socketData)
        } catch (e: Exception) {
            LogUtils.e(TAG, "")
            notifyReadState(StatusCode.READCARD_READING.code, "")
            onReadFinished(true)
        }
    }

    /**
     * Forwards the server's second reply to the reader, trimmed the same way, then sets readData
     * so readSqBlock may run, and ends with readSqDataBlocks.
     */
    fun handleCardDataPart(socketData: RepSocketData?) {
        LogUtils.i(TAG, "当前解码进度===========================3===========================")
        try {
            val rspData = socketData?.data!!
            val bytes = ByteArray(rspData.size - 4)
            System.arraycopy(rspData, 3, bytes, 0, bytes.size)
            UsbHidDevicedk.instance.usbWriteDKAPDUMsg(bytes)
            val checkData = UsbHidDevicedk.instance.usbReadDKMsg(64).second
            if (checkData == null) {
                notifyReadState(StatusCode.READCARD_READING.code, "本地通信检查2失败，重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                onReadFinished(true)
                return
            }

            readData = true
            // Blocks 3 to 6 are read here only when Constant.isOneReadAllCardData is set, this is
            // the first connection for the card (retryCount becomes 1 on it), and at least one
            // block is missing from cache.
            if (Constant.isOneReadAllCardData && retryCount == 1) {
                if (sqData3 == null || sqData4 == null || sqData5 == null || sqData6 == null) {
                    LogUtils.e("")
                    var blockStart = SystemClock.elapsedRealtime()
                    readSqBlock(3)
                    // cost keeps the slowest of the four block reads, measured with
                    // elapsedRealtime. Example: reads of 120, 400, 90 and 100 ms give cost 400,
                    // which exceeds 360 and restarts the socket stage; onReadFinished(true) keeps
                    // the cached blocks.
                    var cost = Math.max(0L, SystemClock.elapsedRealtime() - blockStart)
                    LogUtils.e("" + (SystemClock.elapsedRealtime() - blockStart))

                    blockStart = SystemClock.elapsedRealtime()
                    readSqBlock(4)
                    cost = Math.max(cost, SystemClock.elapsedRealtime() - blockStart)
                    LogUtils.e("" + (SystemClock.elapsedRealtime() - blockStart))

                    blockStart = SystemClock.elapsedRealtime()
                    readSqBlock(5)
                    cost = Math.max(cost, SystemClock.elapsedRealtime() - blockStart)
                    LogUtils.e("" + (SystemClock.elapsedRealtime() - blockStart))

                    blockStart = SystemClock.elapsedRealtime()
                    readSqBlock(6)
                    cost = Math.max(cost, SystemClock.elapsedRealtime() - blockStart)
                    LogUtils.e("" + (SystemClock.elapsedRealtime() - blockStart))

                    // 最慢的一块耗时过长时重新开始
                    if (cost > 360) {
                        onReadFinished(true)
                        return
                    }
                }
            }
            readSqDataBlocks()
        } catch (e: Exception) {
            LogUtils.e(TAG, "")
            notifyReadState(StatusCode.READCARD_READING.code, "")
            onReadFinished(true)
        }
    }

    /**
     * Reads one block, index 3 to 6, by sending the commands in row index minus 3 of
     * NFcCmd.CMD_READ_DATA and reading the lengths in the same row of READ_LENGTH_TABLE; index 3
     * uses row 0.
     */
    override fun readSqBlock(index: Int) {
        if (!readData) return
        val cmds = NFcCmd.CMD_READ_DATA[index - 3]
        val lengths = CommandTemplates.READ_LENGTH_TABLE[index - 3]
        var blockData: ByteArray? = null
        var result: ByteArray? = null
        var i = 0
        while (true) {
            // The loop ends normally when every command has been sent or readData has been cleared
            // elsewhere; the bytes gathered so far then become the result.
            if (i >= cmds.size || !readData) {
                result = blockData
                break
            }
            UsbHidDevicedk.instance.usbWriteDKAPDUMsg(cmds[i])
            // 第一条指令的应答不计入数据块
            val part = if (i == 0) {
                UsbHidDevicedk.instance.usbReadDKMsg(lengths[i]).second
            } else {
                UsbHidDevicedk.instance.usbReadMsg2(lengths[i])
            }
            // A missing reply leaves the loop before result is set, so the block stays null and
            // the failure path below runs.
            if (part == null) {
                readData = false
                break
            }
            // The reply to command 1 starts the block and each later reply is appended: replies of
            // 10 and 20 bytes to commands 1 and 2 give a 30-byte block. With only one command,
            // result stays null.
            if (i == 1) {
                blockData = part
            } else if (i != 0) {
                blockData = blockData?.plus(part)
            }
            i++
        }
        // The result, null included, is stored in the matching sqData field, so a failed read also
        // clears any earlier copy of that block.
        when (index) {
            3 -> sqData3 = result
            4 -> sqData4 = result
            5 -> sqData5 = result
            6 -> sqData6 = result
        }
        // A null result reports a local communication error and restarts the socket stage on the
        // same card.
        if (result == null) {
            notifyReadState(StatusCode.READCARD_READING.code, "本地通讯失败,重试中" + StatusCode.LOCAL_DATA_ERROR.code)
            readData = false
            onReadFinished(true)
        }
    }

    /**
     * Stops reading: clearing readData and setting finished end the running loops, and removing
     * the listener blocks retryReading and onSocketStart. AUTO_SEARCH_OFF is sent and its 64-byte
     * reply read and discarded before the socket closes and any running task is cancelled.
     */
    override fun readCardStop() {
        LogUtils.i(TAG, "")
        readData = false
        finished = true
        listener = null
        UsbHidDevicedk.instance.usbWriteMsg(CommandTemplates.AUTO_SEARCH_OFF)
        UsbHidDevicedk.instance.usbReadMsg(64)
        SocketManager.instance.close()
        if (readFuture?.isDone == false) readFuture?.cancel(true)
        notifyReadState(StatusCode.READCARD_READING.code, "读卡关闭成功")
    }

    /**
     * Besides the inherited reporting, a final success or failure ends the loop when keepReading
     * is set, by marking the reader finished so later onRetryRead calls and task starts return
     * early.
     */
    override fun notifyReadState(status: Int, msg: String) {
        super.notifyReadState(status, msg)
        if (StatusCode.READCARD_FAILE.code == status || StatusCode.READCARD_SUCCESS.code == status) {
            if (keepReading) {
                finished = true
            }
        }
    }

    /**
     * Dropping idCardData removes the cached result, and setting Constant.OPEN_USB to false makes
     * every later onReadFinished report USB_NOINTERFACE_CODE instead of starting a task.
     */
    override fun readCardReleaseDestory() {
        idCardData = null
        listener = null
        Constant.OPEN_USB = false
        if (readFuture?.isDone == false) {
            readFuture?.cancel(true)
        }
        UsbHidDevicedk.instance.restartUsb()
        UsbHidDevicedk.instance.closeUsb()
    }

    // ========================================
    // 核心读卡流程（startCardRead 触发）
    // ========================================

    @Synchronized
    override fun startCardRead(context: Context, readCardListener: ReadCardListener) {
        // The listener and application context are replaced on every call, but a new cycle starts
        // only when finished is true, so a call during a running cycle just swaps the listener;
        // keepReading is reset to false for the new cycle.
        super.startCardRead(context, readCardListener)
        listener = readCardListener
        this.context = context.applicationContext
        if (!finished) return
        finished = false
        keepReading = false
        LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
        retryReading()
    }

    /**
     * Resets per-card state (pending command, retryCount, lastCode, dn) and starts a fresh search
     * with onReadFinished(false); it does nothing once finished is set.
     */
    override fun onRetryRead() {
        LogUtils.i(TAG, "")
        try {
            if (finished) return
            pendingCommand = ""
            retryCount = 0
            lastCode = 0
            setDn("")
            onReadFinished(false)
        } catch (e: Exception) {
            notifyReadState(StatusCode.READCARD_FAILE.code, "" + StatusCode.UNKONW_ERROR.code)
            LogUtils.e(TAG, "" + e.message)
            onRetryRead()
        }
    }

    /**
     * Schedules the next attempt. restart false runs a full card search first, while true skips
     * the search and reuses the current uuid and cached blocks, going straight to the cache check
     * and socket connection.
     */
    override fun onReadFinished(restart: Boolean) {
        // Clearing readData and closing the socket stop a block read or socket exchange from the
        // previous attempt, and any unfinished task is cancelled before a new one is submitted.
        readData = false
        SocketManager.instance.close()
        if (readFuture?.isDone == false) readFuture?.cancel(true)
        if (!Constant.OPEN_USB) {
            notifyReadState(StatusCode.READCARD_FAILE.code, "" + StatusCode.USB_NOINTERFACE_CODE.code)
            return
        }
        if (!restart) {
            // A fresh search clears dn and resets the timer later used for idCardData.distime.
            setDn("")
            startTime = SystemClock.elapsedRealtime()
        }
        readFuture = executor.submit(Runnable {
            if (finished) return@Runnable
            // Tasks do nothing while an upgrade is in progress or after finished is set.
            if (UpgradeManager.getInstance().upgrading) return@Runnable
            try {
                if (!restart) {
                    sqData3 = null
                    sqData4 = null
                    sqData5 = null
                    sqData6 = null
                    // A fresh search drops cached blocks 3 to 6 and calls usbReadOtherMsg before
                    // polling.
                    UsbHidDevicedk.instance.usbReadOtherMsg()
                    notifyReadState(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)

                    var bin: Boolean
                    while (true) {
                        if (finished) return@Runnable//自动寻卡
                        // AUTO_SEARCH_ON is sent up to four times: each failed reply check adds
                        // one to lastCode and waits 100 ms, and the fourth failure gives up with
                        // bin false.
                        UsbHidDevicedk.instance.usbWriteMsg(CommandTemplates.AUTO_SEARCH_ON)
                        val rs1 = UsbHidDevicedk.instance.usbReadMsg(64, 200)
                        if (rs1 != null && BytesUtils.bytesToHexString(rs1).startsWith("")) {
                            bin = true
                            break
                        }
                        lastCode++
                        Thread.sleep(100)
                        if (lastCode >= 4) {
                            bin = false
                            break
                        }
                    }
                    lastCode = 0
                    // When auto search could not be enabled, a search failure and a read failure
                    // are both reported, then after 400 ms a new search starts.
                    if (!bin) {
                        notifyReadState(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                        notifyReadState(StatusCode.READCARD_FAILE.code, "读卡失败，自动寻卡开启失败")
                        SystemClock.sleep(400)
                        onRetryRead()
                        return@Runnable
                    }
                    LogUtils.i(TAG, "")
                    // SHORT_PREFIX is sent, and its reply read and discarded, only when
                    // Constant.isNeedMoveCard is off.
                    if (!Constant.isNeedMoveCard) {
                        UsbHidDevicedk.instance.usbWriteMsg(CommandTemplates.SHORT_PREFIX)
                        UsbHidDevicedk.instance.usbReadMsg(64, 100)
                    }

                    var repBytes: ByteArray? = null
                    // Polls the reader until a reply's first element equals 0x63 with non-null
                    // data, checking finished on each pass so readCardStop ends the wait; the
                    // first data byte then picks the card branch.
                    while (true) {
                        if (finished) return@Runnable
                        val resultPair = UsbHidDevicedk.instance.usbReadDKMsg(64, 100)
                        if (resultPair.first == null) continue
                        if (resultPair.first != 0x63.toByte()) continue
                        if (resultPair.second == null) continue

                        repBytes = resultPair.second
                        val status = repBytes!![0]
                        LogUtils.i(TAG, "" + BytesUtils.bytesToHexString(repBytes))
                        if (status == 0x01.toByte()) {
                            icCardType = -1
                            if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_SB)) {
                                // CARD_SB 卡处理
                                UsbHidDevicedk.instance.usbWriteMsg(
                                    UsbHidDevicedk.instance.pushDataFormat(SbCardScanner.selectApdu)
                                )
                                val sbDataBytes = UsbHidDevicedk.instance.usbReadDKMsg(64).second
                                if (isSuccess(sbDataBytes)) {
                                    notifyReadState(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                                    // The uuid is the hex form of the last 13 bytes of the search
                                    // reply, 26 characters.
                                    setUuid(
                                        BytesUtils.bytesToHexString(
                                            repBytes!!.copyOfRange(repBytes!!.size - 13, repBytes!!.size)
                                        )
                                    )
                                    icCardType = StatusCode.CARD_SB.code
                                    if (icCardType != -1 && uuid!!.isNotEmpty()) {
                                        notifyReadState(StatusCode.READCARD_SUCCESS.code, "其他类型卡类型，解码完成")
                                        handler.sendEmptyMessage(1004)
                                        this@UsbDkCardReader.onReadComplete()
                                    }
                                    // Simple card types end in onRetryRead, so the reader looks
                                    // for the next card without any socket exchange.
                                    onRetryRead()
                                    return@Runnable
                                }
                            }
                            // When the SB select fails or SB scanning is disabled, the card is
                            // handled as LCT only if that type is enabled; otherwise a fresh
                            // search starts.
                            if (!Constant.hasEnableCardScanType(EnableCardScanType.CARD_LCT)) {
                                onRetryRead()
                                return@Runnable
                            }
                            // CARD_LCT 卡处理
                            notifyReadState(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                            UsbHidDevicedk.instance.usbWriteMsg(UsbHidDevicedk.instance.pushDataFormat(LctCardScanner.readBinaryApdu))
                            val res = UsbHidDevicedk.instance.usbReadDKMsg(64)
                            if (res.first == null || res.second == null) {
                                notifyReadState(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                                onRetryRead()
                                return@Runnable
                            }
                            val lctBytes = res.second!!
                            // At least 20 bytes are required, which covers bytes 8 to 15 copied
                            // for the uuid.
                            if (lctBytes.size < 20) {
                                notifyReadState(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                                onRetryRead()
                                return@Runnable
                            }
                            setUuid(BytesUtils.bytesToHexString(lctBytes.copyOfRange(8, 16)))
                            // typeFlag is the uuid's characters 4 to 7, the hex of bytes 10 and
                            // 11: "6604" maps to CARD_LCT_STUDENT, "6605" to CARD_LCT_OLD, any
                            // other value starting with "66" to CARD_LCT_NORMAL, and anything else
                            // leaves icCardType at -1 and restarts the search.
                            val typeFlag = uuid!!.subSequence(4, 8).toString()
                            if (typeFlag == "6604") icCardType = StatusCode.CARD_LCT_STUDENT.code
                            else if (typeFlag == "6605") icCardType = StatusCode.CARD_LCT_OLD.code
                            else if (typeFlag.startsWith("66")) icCardType = StatusCode.CARD_LCT_NORMAL.code
                            if (icCardType == -1 || uuid!!.isEmpty()) {
                                onRetryRead()
                                return@Runnable
                            }
                            notifyReadState(StatusCode.READCARD_SUCCESS.code, "其他类型卡类型，解码完成")
                            handler.sendEmptyMessage(1004)
                            this@UsbDkCardReader.onReadComplete()
                            onRetryRead()
                            return@Runnable
                        }

                        if (status == 0x04.toByte()) {//其他类型卡
                            notifyReadState(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                            icCardType = StatusCode.CARD_IC.code
                            // The uuid comes from bytes 1 to 4 of the reply, giving 8 hex
                            // characters.
                            val sqsBytes = BytesUtils.bytesToHexString(repBytes!!.copyOfRange(1, 5))
                            setUuid(sqsBytes)
                            notifyReadState(StatusCode.READCARD_SUCCESS.code, "其他类型卡类型，解码完成")
                            handler.sendEmptyMessage(1004)
                            this@UsbDkCardReader.onReadComplete()
                            onRetryRead()
                            return@Runnable
                        }
                        // Status 0x02 replaces the uuid with the 8-byte CMD_READ_UUID answer, and
                        // an answer of any other length fails the read and restarts the search;
                        // other status values go on with the uuid already held.
                        if (status == 0x02.toByte()) {// 读取 UUID
                            UsbHidDevicedk.instance.usbWriteDKAPDUMsg(NFcCmd.CMD_READ_UUID)
                            val uuidData = UsbHidDevicedk.instance.usbReadDKMsg(64).second
                            if (uuidData == null || uuidData.size != 8) {
                                notifyReadState(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                                onRetryRead()
                                return@Runnable
                            }
                            setUuid(BytesUtils.bytesToHexString(uuidData))
                        }
                        Constant.count = 0

                        LogUtils.i(TAG, "" + uuid)
                        // startTime is reset here, so distime for this card is measured from the
                        // point the card was found.
                        startTime = SystemClock.elapsedRealtime()
                        notifyReadState(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                        notifyReadState(StatusCode.READCARD_START.code, "")
                        break
                    }
                }

                // With local cache on, a card whose uuid matches the last decoded idCardData is
                // reported from cache without contacting the server, with distime set to the time
                // since startTime.
                if (Constant.isOpenLocalCache && idCardData?.uuid == uuid) {
                    this@UsbDkCardReader.onReadComplete()
                    lastReadTime = SystemClock.elapsedRealtime()
                    idCardData?.distime = SystemClock.elapsedRealtime() - startTime
                    notifyReadState(StatusCode.READCARD_SUCCESS.code, "")
                    handler.sendEmptyMessage(1001)
                    if (keepReading) {
                        finished = true
                    } else {
                        onRetryRead()
                    }
                    return@Runnable
                }
                idCardData = null
                // retryCount starts at 0 on each fresh search and rises by one per connection, so
                // connections run with counts 1 to 4; the next restart sees 4 and reports
                // SOCKET_SYS_CODE.
                if (retryCount > 3) {
                    LogUtils.i(TAG, "")
                    notifyReadState(StatusCode.READCARD_FAILE.code, "" + StatusCode.SOCKET_SYS_CODE.code)
                    if (keepReading) finished = true
                    else onRetryRead()
                    return@Runnable
                }
                retryCount++
                LogUtils.i(TAG, "")
                // This object is passed as the listener, so the exchange continues in its
                // SocketDataListener callbacks.
                SocketManager.instance.connect2(this@UsbDkCardReader)
            } catch (e1: Exception) {
                // An exception in the task is reported with its message; keepReading then stops
                // the reader, otherwise a new search starts.
                notifyReadState(StatusCode.READCARD_FAILE.code, "" + e1.message)
                LogUtils.e(TAG, "" + e1.message)
                if (keepReading) finished = true
                else onRetryRead()
            }
        })
    }
}
