/*
 * Drives a USB HID card-reader board through repeated find-card and decode cycles, and hands
 * ID-card decoding to a socket server. startCardRead or startReading sets the finished and
 * keepReading flags, then goes through startFindCard and onRetryRead to onReadFinished, which
 * submits one background task to executor. That task opens scanning and waits for a card. Other
 * card types are identified locally. For an ID card it takes the UID and connects the socket, and
 * onSocketReady, onRepSocketData and decodeStep3Response then pass commands back and forth between
 * the board and the server. With keepReading false the cycle loops through onRetryRead after each
 * result. With keepReading true the first success or failure sets finished. The instance state
 * shared across these threads is readFuture, finished, dn, uuid, retryCount, lastCode and the
 * sqData3..sqData6 sector caches.
 */
package card.reader.usb

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.text.TextUtils
import app.nfc.apdu.CardReader
import app.nfc.apdu.ReadCardBase
import app.upgrade.UpgradeManager
import app.http.util.SocketManager
import com.vallerex.bean.RepSocketData
import com.vallerex.bean.isBusy
import com.vallerex.bean.isOutTime
import com.vallerex.bean.isTokenExpired
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.constants.LocalCmd
import com.vallerex.enums.EnableCardScanType
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.extentions.RxLifeScope
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.usb.UsbHidDevice
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.JsonUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils

/**
 * Subclass of ReadCardBase that talks to the board through the UsbHidDevice singleton. Background
 * work runs on the inherited executor and is tracked in readFuture.
 */
class UsbCardReader : ReadCardBase() {

    /**
     * Last move-card detection setting sent to the board. onRetryRead sends a new one only when
     * Constant.isNeedMoveCard differs from it. It is read and written from caller threads and from
     * the executor task.
     */
    @Volatile
    @JvmField
    var lastMoveCardFlag = false

    /**
     * Delegates to the inherited icCardType, so every read and write goes to the base field.
     * During identification, -1 means no card type has matched yet.
     */
    private var cardType by this::icCardType

    init {
        // Marks the process-wide reader type as USB as soon as an instance exists.
        Constant.READCARD_TYPE = ReadCardType.USB
        // Starting from true means the first onRetryRead sends a command only if
        // Constant.isNeedMoveCard is false.
        lastMoveCardFlag = true
    }

    /**
     * 没有进行中的任务时重新开启寻卡
     */
    override fun onSocketStart() {
        // Returns while a task is still running or after the reader was stopped, so a socket start
        // never launches a second find-card task beside the first.
        if (readFuture != null && !readFuture!!.isDone || finished) {
            return
        }
        // readCardStop and readCardReleaseDestory both null the listener, so a missing listener
        // means no one is waiting for results.
        if (listener == null) {
            return
        }
        startFindCard()
    }

    /**
     * 重置状态并开启新的寻卡任务
     */
    override fun onRetryRead() {
        LogUtils.i("readcard", "开启任务")
        try {
            // finished is set by stop, by close-scan and by any terminal result in single-read
            // mode. Once it is set, no new cycle starts.
            if (finished) {
                return
            }
            // Resets the per-cycle counters. retryCount limits socket connects in onReadFinished,
            // and lastCode counts board write and read failures while scanning.
            pendingCommand = ""
            retryCount = 0
            lastCode = 0

            // Clearing dn forces onSocketReady to fetch a fresh one from the board rather than
            // reuse the last card's.
            setDn("")
            // The move-card command goes to the board only when the setting has changed. This
            // avoids a write and read on every cycle.
            if (lastMoveCardFlag != Constant.isNeedMoveCard) {
                lastMoveCardFlag = Constant.isNeedMoveCard
                setMoveCardEnabled(Constant.isNeedMoveCard)
            }
            // false means a full restart: new startTime, cleared sector caches and a new find-card
            // step on the executor.
            onReadFinished(false)
        } catch (e: Exception) {
            notifyReadState(StatusCode.READCARD_FAILE.code, "未知异常" + StatusCode.UNKONW_ERROR.code)
            LogUtils.e("readcard", "寻卡未知异常" + e.message)
            // After reporting the exception, the reset is attempted again from the top.
            onRetryRead()
        }
    }

    /**
     * 开启寻卡
     */
    fun startFindCard() {
        // In continuous mode the board's auto-scan is closed first and its 64-byte reply is read
        // off. The task can then reopen scanning and treat the next message as the reply to
        // CMD_OpenAutoScan.
        if (Constant.OPEN_USB && !keepReading) {
            UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.CMD_CloseAutoScan)
            UsbHidDevice.getInstance().usbReadMsg(64)
        }
        if (listener == null) {
            return
        }
        // While the board is being upgraded no scan is started; the caller only sees a reading
        // state.
        if (UpgradeManager.getInstance().upgrading) {
            notifyReadState(StatusCode.READCARD_READING.code, "读卡板正在升级中，请稍后...")
            return
        }
        notifyReadState(StatusCode.READCARD_READING.code, "开启读卡")
        // Board-failure counter starts at zero for the retries in onReadFinished.
        lastCode = 0
        onRetryRead()
    }

    /**
     * 获取 dn 码并发送给服务器
     */
    override fun onSocketReady() {

        // Step 0 of the server decode. dn must be 64 hex characters, which is 32 bytes. If it is
        // missing or the wrong length, the board is asked for it with CMD_USB_READ[0]. Otherwise
        // the cached dn is rebuilt into the same message. Any exception, including a board reply
        // shorter than 34 bytes, is reported and retried through onReadFinished(true).
        try {
            var socketSendMsg: String?
            if (TextUtils.isEmpty(dn) || dn.length != 64) {
                var cmd = LocalCmd.CMD_USB_READ[0]
                val deal = ReadCardUtils.localCmdUsb(0, 0, cmd)
                // A null board reply counts as a failed step. The retry keeps the found card and
                // goes straight back to the socket connect.
                if (deal == null) {
                    setDn("")
                    notifyReadState(
                        StatusCode.READCARD_READING.code,
                        "dn码失败，重试中" + StatusCode.LOCAL_DATA_ERROR.code
                    )
                    onReadFinished(true)
                    return
                }
                cmd = ByteArray(32)
                // Bytes 2..33 of the board reply are the dn. For example, a 64-byte reply yields
                // 32 bytes, which become 64 hex characters.
                System.arraycopy(deal, 2, cmd, 0, 32)
                // A reply whose dn bytes are all zero is rejected just like a missing reply.
                if (BytesUtils.isByteArrayAllZero(cmd)) {
                    setDn("")
                    notifyReadState(StatusCode.READCARD_READING.code, "dn码失败，重试中")
                    onReadFinished(true)
                    return
                }
                val newDn = BytesUtils.bytesToHexString(cmd)
                // A changed dn makes the cached sector data stale. The four caches are dropped so
                // readSqBlock fills them again on this card.
                if (newDn != dn) {
                    sqData3 = null
                    sqData4 = null
                    sqData5 = null
                    sqData6 = null
                }
                setDn(newDn)
                socketSendMsg = ReadCardUtils.socketCmd(0, deal)
            } else {
                // Two bytes 0x01 0x01 are put in front of the cached dn, so dn sits at offset 2
                // just as it does in the board reply. socketCmd then gets the same layout.
                val y = byteArrayOf(0x01, 0x01)
                val cmd2 = BytesUtils.hexStringToBytes(dn)
                socketSendMsg = ReadCardUtils.socketCmd(0, y + cmd2)
            }
            // The message is kept in pendingCommand for sendPendingCommand. onRetryRead clears it
            // when a new cycle starts.
            pendingCommand = socketSendMsg
            LogUtils.e("readcard", "-------------------------socketDnCmd")
            sendPendingCommand()
        } catch (e: Exception) {
            notifyReadState(StatusCode.READCARD_READING.code, "服务器解码失败:1，重试中")
            onReadFinished(true)
        }
    }

    /**
     * 接收socket服务器的响应数据
     */
    override fun onRepSocketData(repSocketData: RepSocketData?) {

        LogUtils.i(
            "readcard",
            "当前解码进度===========================2==========================="
        )
        // Step 1 takes 8 bytes at offset 10 of the server data, appends them to CMD_USB_READ[1]
        // and runs the result on the board. It wraps the board's reply as socket command 1 and
        // then blocks for the server reply tagged BBB2. Null data, or data shorter than 18 bytes,
        // throws in arraycopy and ends in the catch below.
        try {
            var cmd = LocalCmd.CMD_USB_READ[1]
            val data = repSocketData?.data
            val byteData = ByteArray(8)
            System.arraycopy(data, 10, byteData, 0, 8)
            cmd = cmd + byteData
            val deal = ReadCardUtils.localCmdUsb(0, 1, cmd)
            if (deal == null) {
                notifyReadState(
                    StatusCode.READCARD_READING.code,
                    "本地通信检查1失败,重试中" + StatusCode.LOCAL_DATA_ERROR.code
                )
                onReadFinished(true)
                return
            }
            val socketCmd = ReadCardUtils.socketCmd(1, deal)
            SocketManager.sendMessage(socketCmd!!)
            val socketStr = SocketManager.readReplyTagged("BBB2")
            // No tagged reply arrived: this counts as a decode failure and the socket step is
            // retried without rescanning.
            if (socketStr == null) {
                notifyReadState(StatusCode.READCARD_READING.code, "服务器解码失败2，重试中")
                onReadFinished(true)
                return
            }
            if (!socketStr.success) {
                // Token-expired, busy and timeout replies are treated as temporary and only
                // retried. Any other error closes the socket and reports a final failure for this
                // card. Continuous mode then starts a new scan, and single-read mode stops.
                if (isTokenExpired(socketStr.msg) || isBusy(socketStr.msg) || isOutTime(socketStr.msg)) {
                    onReadFinished(true)
                } else {
                    SocketManager.close()
                    notifyReadState(
                        StatusCode.READCARD_FAILE.code, "读卡失败，" + socketStr.msg
                    )
                    if (!keepReading) {
                        onRetryRead()
                    } else {
                        finished = true
                    }
                }
                return
            }
            // Step 3 continues on this thread with the same reply object.
            decodeStep3Response(socketStr)

        } catch (e: Exception) {
            LogUtils.e("readcard", "---------------------------服务器解码异常:2")
            notifyReadState(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            onReadFinished(true)

        }
    }

    /**
     * 解码第三步：本地校验通过后继续解码
     */
    fun decodeStep3Response(socketStr: RepSocketData?) {
        LogUtils.i(
            "readcard",
            "当前解码进度===========================3==========================="
        )
        // Step 2 works like step 1: 8 bytes at offset 10 of the server data are appended to
        // CMD_USB_READ[2] and sent to the board. A non-null board reply enables sector reads
        // through readData.
        try {
            val n = LocalCmd.CMD_USB_READ[2]
            val data2 = socketStr?.data
            val byteData2 = ByteArray(8)
            System.arraycopy(data2, 10, byteData2, 0, 8)
            val cmd2 = n + byteData2
            val deal2 = ReadCardUtils.localCmdUsb(0, 2, cmd2)
            if (deal2 == null) {
                notifyReadState(
                    StatusCode.READCARD_READING.code,
                    "本地通信检查2失败，重试中" + StatusCode.LOCAL_DATA_ERROR.code
                )
                onReadFinished(true)
                return
            }
            readData = true
            // On the first connect of a cycle, retryCount is 1 because onReadFinished increments
            // it before connecting. If the option is on and any sector cache is empty, sectors 3
            // to 6 are read up front and the slowest single read is kept.
            if (Constant.isOneReadAllCardData && retryCount == 1) {
                if (sqData3 == null || sqData4 == null || sqData5 == null || sqData6 == null) {
                    LogUtils.e("第一次进入，直接先读取四个扇区数据")
                    var dTime1 = SystemClock.elapsedRealtime()
                    readSqBlock(3)
                    var distime = SystemClock.elapsedRealtime() - dTime1

                    LogUtils.e("11扇区耗时 ${SystemClock.elapsedRealtime() - dTime1}")

                    dTime1 = SystemClock.elapsedRealtime()
                    readSqBlock(4)
                    distime = Math.max(distime, SystemClock.elapsedRealtime() - dTime1)

                    LogUtils.e("12扇区耗时 ${SystemClock.elapsedRealtime() - dTime1}")

                    dTime1 = SystemClock.elapsedRealtime()
                    readSqBlock(5)
                    distime = Math.max(distime, SystemClock.elapsedRealtime() - dTime1)

                    LogUtils.e("13扇区耗时 ${SystemClock.elapsedRealtime() - dTime1}")

                    dTime1 = SystemClock.elapsedRealtime()
                    readSqBlock(6)
                    distime = Math.max(distime, SystemClock.elapsedRealtime() - dTime1)

                    LogUtils.e("21扇区耗时 ${SystemClock.elapsedRealtime() - dTime1}")

                    // If the slowest sector read took more than 360 ms, the attempt is retried and
                    // the sectors already cached are kept. Example: reads of 120, 400, 90 and 100
                    // ms give distime 400, which triggers a retry. The retry has retryCount 2, so
                    // this pre-read is skipped.
                    if (distime > 360) {
                        onReadFinished(true)
                        return
                    }
                }
            }
            // The inherited sector-read sequence continues the decode from here.
            readSqDataBlocks()
        } catch (e: Exception) {
            LogUtils.e("readcard", "---------------------------服务器解码异常:3")
            notifyReadState(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            onReadFinished(true)
        }
    }

    /**
     * 读取扇区数据
     */
    override fun readSqBlock(sq: Int) {
        // readData is false before step 2 succeeds and after any failure. A failed sector
        // therefore stops the later sector reads of the same attempt.
        if (!readData) {
            return
        }
        // The sector number is also the index into CMD_USB_READ and the step number passed to
        // localCmdUsb.
        val cmd = LocalCmd.CMD_USB_READ[sq]
        val deal = ReadCardUtils.localCmdUsb(0, sq, cmd)
        // The result is stored even when null, so a failed sector leaves its cache empty and the
        // pre-read in decodeStep3Response runs again. Numbers outside 3 to 6 are read but not
        // cached.
        when (sq) {
            3 -> {
                sqData3 = deal
            }
            4 -> {
                sqData4 = deal
            }
            5 -> {
                sqData5 = deal
            }
            6 -> {
                sqData6 = deal
            }
        }
        if (deal == null) {
            readData = false
            notifyReadState(StatusCode.READCARD_READING.code, "扇区数据异常，重试中")
            onReadFinished(true)
        }
    }

    override fun isReading(): Boolean {
        // Reports reading until the reader is stopped, including while it waits for a card.
        return !finished
    }

    /**
     * 结束当前任务并在后台开启新的寻卡读卡任务
     */
    override fun onReadFinished(needSleep: Boolean) {
        // Ends the current attempt: sector reads stop, the socket closes, and a still-running task
        // is cancelled with interruption before a new one is submitted.
        readData = false
        SocketManager.close()
        if (readFuture != null && !readFuture!!.isDone) {
            readFuture?.cancel(true)
        }
        // With USB closed no task is scheduled. The failure is reported and the reader stays idle
        // until started again.
        if (!Constant.OPEN_USB) {
            notifyReadState(
                StatusCode.READCARD_FAILE.code,
                "USB异常，请检查设备" + StatusCode.USB_NOINTERFACE_CODE.code
            )
            return
        }
        // needSleep false starts a full cycle: dn is cleared, startTime restarts and the task
        // clears the sector caches and scans for a card. needSleep true only retries the server
        // decode with the same uuid and caches. It skips scanning and goes straight to the cache
        // check and connect below.
        if (!needSleep) {
            setDn("")
            startTime = SystemClock.elapsedRealtime()
        }
        readFuture = executor.submit(Runnable {
            // Checked again inside the task because a stop or upgrade can begin between submit and
            // run.
            if (finished) {
                return@Runnable
            }
            if (UpgradeManager.getInstance().upgrading) {
                return@Runnable
            }
            try {
                if (!needSleep) {
                    sqData3 = null
                    sqData4 = null
                    sqData5 = null
                    sqData6 = null
                    UsbHidDevice.getInstance().usbReadOtherMsg()
                    // Continuous mode: the board's auto-scan is opened and its messages are waited
                    // for. Single-read mode instead asks for the UID once in the else branch.
                    if (!keepReading) {
                        LogUtils.i("readcard", "发送寻卡指令")
                        notifyReadState(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)
                        var cmd = UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.CMD_OpenAutoScan)
                        // A failed write is retried while lastCode is at most 3. That allows five
                        // writes in total, with lastCode counting 1 to 4, before USB failure is
                        // reported and the cycle restarts after 400 ms.
                        while (cmd == null) {
                            if (lastCode <= 3) {
                                ++lastCode
                                cmd = UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.CMD_OpenAutoScan)
                            } else {
                                notifyReadState(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                                notifyReadState(
                                    StatusCode.READCARD_FAILE.code,
                                    "读卡失败1，" + StatusCode.USB_SYSYTEMREEOE_CODE.code
                                )
                                SystemClock.sleep(400L)
                                onRetryRead()
                                return@Runnable
                            }
                        }
                        lastCode = 0

                        // The first message must start with the two bytes of CMD_AutoScan_OK, or
                        // the cycle restarts. A null read sleeps 100 ms and counts up lastCode.
                        // The fifth consecutive null, about 400 ms of waiting, reports failure.
                        while (true) {
                            cmd = UsbHidDevice.getInstance().usbReadFirstMsg(64)
                            if (cmd != null) {
                                lastCode = 0
                                if (cmd[0] != LocalCmd.CMD_AutoScan_OK[0] || cmd[1] != LocalCmd.CMD_AutoScan_OK[1]) {
                                    onRetryRead()
                                    return@Runnable
                                }
                                LogUtils.i("readcard", "寻卡中")
                                cmd = UsbHidDevice.getInstance().usbReadFindCardMsg(64)

                                // After the acknowledgement, the board is polled every 50 ms for a
                                // find-card message with no time limit. The loop leaves only on a
                                // card, a stop, or USB closing.
                                while (cmd == null) {
                                    if (finished) {
                                        return@Runnable
                                    }
                                    if (!Constant.OPEN_USB) {
                                        notifyReadState(
                                            StatusCode.FIND_CARD_FAIL.code,
                                            StatusCode.FIND_CARD_FAIL.msg
                                        )
                                        onRetryRead()
                                        return@Runnable
                                    }
                                    SystemClock.sleep(50)
                                    cmd = UsbHidDevice.getInstance().usbReadFindCardMsg(64)
                                }
                                LogUtils.i("readcard", "usb寻卡成功：" + BytesUtils.bytesToHexString(cmd))
                                Constant.count = 0L
                                if (finished) {
                                    return@Runnable
                                }
                                // Byte 1 of the find-card message tells an ID card apart from the
                                // others. Only an ID card goes on to the socket decode.
                                if (cmd[1] != LocalCmd.CMD_AutoScan_ID_OK[1]) {
                                    // 非身份证：依次识别已开启的其他卡类型
                                    notifyReadState(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                                    if (finished) {
                                        return@Runnable
                                    }
                                    // Types are probed in a fixed order: city pass, bank, social,
                                    // M1, then IC as the fallback. Each probe runs only while
                                    // cardType is still -1, so the first match wins.
                                    cardType = -1
                                    setUuid("")
                                    if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_LCT) && cardType == -1) {
                                        UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.greenCityPass)
                                        val reply = UsbHidDevice.getInstance().usbReadMsg(64)
                                        if (reply != null && reply.size > 20 && reply[0] == 21.toByte()
                                            && reply[1] == 0.toByte()
                                        ) {
                                            // The uuid is hex characters 24 to 40, which are reply
                                            // bytes 12 to 19. cityCode is uuid characters 4 to 8,
                                            // the hex of reply bytes 14 and 15. For example, uuid
                                            // "AB126605..." gives "6605". A prefix other than 66
                                            // leaves cardType at -1, and later probes overwrite
                                            // the uuid.
                                            setUuid(BytesUtils.bytesToHexString(reply).substring(24, 40))
                                            val cityCode = uuid.substring(4, 8)
                                            if (cityCode == "6604") {
                                                cardType = StatusCode.CARD_LCT_STUDENT.code
                                            } else if (cityCode == "6605") {
                                                cardType = StatusCode.CARD_LCT_OLD.code
                                            } else if (cityCode.startsWith("66")) {
                                                cardType = StatusCode.CARD_LCT_NORMAL.code
                                            }
                                        }
                                    }
                                    // The bank probe runs only when pbocAppSelect returns 0 or
                                    // more. The certificate map plus transaction detail is
                                    // serialised to JSON and becomes the uuid. If serialisation
                                    // throws, the uuid is empty and the success check below fails.
                                    if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_BANK) && cardType == -1
                                        && pbocUtil.pbocAppSelect() >= 0
                                    ) {
                                        val hashMap = pbocUtil.pbocCertificateNum()
                                        hashMap["transDetail"] = pbocUtil.pbocGetTransDetail()
                                        var json = ""
                                        try {
                                            json = JsonUtils.gson.toJson(hashMap)
                                        } catch (e: Exception) {
                                            LogUtils.e("JsonUtils", "数据解析错误： " + e.message)
                                        }
                                        if (hashMap.isNotEmpty()) {
                                            cardType = StatusCode.CARD_BANK.code
                                            setUuid(json)
                                        }
                                    }
                                    if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_SB) && cardType == -1) {
                                        UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.socialCardId)
                                        val reply = UsbHidDevice.getInstance().usbReadMsg(64)
                                        // Accepted when the reply starts with 20 and 0. The uuid
                                        // is hex characters 14 to 40, which are reply bytes 7 to
                                        // 19: 13 bytes, or 26 characters.
                                        if (reply != null && reply[0] == 20.toByte() && reply[1] == 0.toByte()) {
                                            cardType = StatusCode.CARD_SB.code
                                            setUuid(BytesUtils.bytesToHexString(reply).substring(14, 40))
                                        }
                                    }
                                    if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_M1) && cardType == -1) {
                                        UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.m1CardNo)
                                        val reply = UsbHidDevice.getInstance().usbReadMsg(64)
                                        // The M1 uuid joins two parts with a comma: the first 7
                                        // bytes of the find-card message (14 hex characters) and
                                        // the first 8 bytes of this reply (16 hex characters).
                                        if (reply != null && reply[0] != 0.toByte() && reply[1] != 0.toByte()) {
                                            cardType = StatusCode.CARD_M1.code
                                            setUuid(BytesUtils.bytesToHexString(cmd).substring(0, 14))
                                            setUuid(uuid + "," + BytesUtils.bytesToHexString(reply).substring(0, 16))
                                        }
                                    }
                                    // In the fallback, byte 2 of the find-card message gives a
                                    // length n, and the uuid is the next n bytes. For example, hex
                                    // "xxxx04AABBCCDD" gives size 4 and uuid "AABBCCDD". A length
                                    // past the end of the message throws and ends in the outer
                                    // catch.
                                    if (cardType == -1) {
                                        cardType = StatusCode.CARD_IC.code
                                        val hex = BytesUtils.bytesToHexString(cmd)
                                        val size = BytesUtils.hexToDec(hex.substring(4, 6))
                                        setUuid(hex.substring(6, size * 2 + 6))
                                    }
                                    // Success is reported only when a type matched and the uuid is
                                    // non-empty. Either way, the loop pauses 50 ms and returns to
                                    // scanning, because these types never use the socket decode.
                                    if (cardType != -1 && uuid.length > 0) {
                                        notifyReadState(StatusCode.READCARD_SUCCESS.code, "其他类型卡类型，解码完成")
                                        handler.sendEmptyMessage(1004)
                                        onReadComplete()
                                    }
                                    SystemClock.sleep(50L)
                                    onRetryRead()
                                    return@Runnable
                                }
                                // For an ID card, the 8 bytes from offset 3 become the
                                // 16-character uuid. startTime restarts here, so the cache hit
                                // below measures time from the moment the card was found.
                                val buffer2 = ByteArray(8)
                                System.arraycopy(cmd, 3, buffer2, 0, 8)
                                setUuid(BytesUtils.bytesToHexString(buffer2))
                                LogUtils.i("readcard", "寻卡成功")
                                startTime = SystemClock.elapsedRealtime()
                                break
                            } else {
                                if (lastCode <= 3) {
                                    SystemClock.sleep(100L)
                                    ++lastCode
                                } else {
                                    notifyReadState(
                                        StatusCode.FIND_CARD_FAIL.code,
                                        StatusCode.FIND_CARD_FAIL.msg
                                    )
                                    notifyReadState(
                                        StatusCode.READCARD_FAILE.code,
                                        "读卡失败2，" + StatusCode.USB_SYSYTEMREEOE_CODE.code
                                    )
                                    SystemClock.sleep(400L)
                                    onRetryRead()
                                    return@Runnable
                                }
                            }
                        }
                    } else {
                        // Single-read path: no auto-scan is used. The UID is requested directly
                        // and the request is repeated once if the reply is null.
                        notifyReadState(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)
                        UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.cmd_Uid)
                        var uidBytes = UsbHidDevice.getInstance().usbReadUidMsg(64)
                        if (uidBytes == null) {
                            UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.cmd_Uid)
                            uidBytes = UsbHidDevice.getInstance().usbReadUidMsg(64)
                            if (uidBytes == null) {
                                // 未读到身份证：依次识别已开启的其他卡类型
                                cardType = -1
                                setUuid("")
                                if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_LCT) && cardType == -1) {
                                    UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.greenCityPass)
                                    val reply = UsbHidDevice.getInstance().usbReadMsg(64)
                                    if (reply != null && reply.size > 20 && reply[0] == 21.toByte()
                                        && reply[1] == 0.toByte()
                                    ) {
                                        setUuid(BytesUtils.bytesToHexString(reply).substring(24, 40))
                                        val cityCode = uuid.substring(4, 8)
                                        if (cityCode == "6604") {
                                            cardType = StatusCode.CARD_LCT_STUDENT.code
                                        } else if (cityCode == "6605") {
                                            cardType = StatusCode.CARD_LCT_OLD.code
                                        } else if (cityCode.startsWith("66")) {
                                            cardType = StatusCode.CARD_LCT_NORMAL.code
                                        }
                                    }
                                }
                                if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_BANK) && cardType == -1
                                    && pbocUtil.pbocAppSelect() >= 0
                                ) {
                                    val hashMap = pbocUtil.pbocCertificateNum()
                                    hashMap["transDetail"] = pbocUtil.pbocGetTransDetail()
                                    var json = ""
                                    try {
                                        json = JsonUtils.gson.toJson(hashMap)
                                    } catch (e: Exception) {
                                        LogUtils.e("JsonUtils", "数据解析错误： " + e.message)
                                    }
                                    if (hashMap.isNotEmpty()) {
                                        cardType = StatusCode.CARD_BANK.code
                                        setUuid(json)
                                    }
                                }
                                if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_SB) && cardType == -1) {
                                    UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.socialCardId)
                                    val reply = UsbHidDevice.getInstance().usbReadMsg(64)
                                    if (reply != null && reply[0] == 20.toByte() && reply[1] == 0.toByte()) {
                                        cardType = StatusCode.CARD_SB.code
                                        setUuid(BytesUtils.bytesToHexString(reply).substring(14, 40))
                                    }
                                }
                                if (cardType == -1) {
                                    UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.cmd_ic)
                                    val reply = UsbHidDevice.getInstance().usbReadMsg(64)
                                    if (reply != null) {
                                        // A reply without the two cmd_ic_OK header bytes counts as
                                        // a final decode failure and stops the reader.
                                        if (reply[0] != LocalCmd.cmd_ic_OK[0] || reply[1] != LocalCmd.cmd_ic_OK[1]) {
                                            notifyReadState(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                                            notifyReadState(StatusCode.READCARD_FAILE.code, "解码失败")
                                            finished = true
                                            return@Runnable
                                        }
                                        notifyReadState(
                                            StatusCode.FIND_CARD_SUCCESS.code,
                                            StatusCode.FIND_CARD_SUCCESS.msg
                                        )
                                        val hex = BytesUtils.bytesToHexString(reply)
                                        // Here byte 3 holds the length and the uuid starts at byte
                                        // 4. For example, a length byte of 05 takes hex characters
                                        // 8 to 18.
                                        val size = BytesUtils.hexToDec(hex.substring(6, 8))
                                        setUuid(hex.substring(8, size * 2 + 8))
                                        cardType = StatusCode.CARD_IC.code
                                    }
                                }
                                // Both notifications are terminal, so notifyReadState also sets
                                // finished here because keepReading is true.
                                if (cardType != -1 && uuid.length > 0) {
                                    notifyReadState(StatusCode.READCARD_SUCCESS.code, "其他类型卡类型，解码完成")
                                    handler.sendEmptyMessage(1004)
                                    onReadComplete()
                                } else {
                                    notifyReadState(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                                    notifyReadState(StatusCode.READCARD_FAILE.code, "解码失败")
                                }
                                finished = true
                                return@Runnable
                            }
                        }
                        val buffer2 = ByteArray(8)
                        // In single-read mode the UID reply has its 8 UID bytes at offset 2, not
                        // 3.
                        System.arraycopy(uidBytes, 2, buffer2, 0, 8)
                        setUuid(BytesUtils.bytesToHexString(buffer2))
                        startTime = SystemClock.elapsedRealtime()
                    }
                    // Both scan paths reach this point only with an ID-card uuid set.
                    notifyReadState(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                    notifyReadState(StatusCode.READCARD_START.code, "读卡中...")
                }

                if (Constant.isOpenLocalCache) {
                    // A repeat of the last decoded card is answered from idCardData without the
                    // server. Its distime is refreshed, the beep is sent and handler message 1001
                    // is posted. The match is on uuid only.
                    if (idCardData?.uuid == uuid) {
                        idCardData?.distime = SystemClock.elapsedRealtime() - startTime
                        onReadComplete()
                        notifyReadState(StatusCode.READCARD_SUCCESS.code, "解码完成")
                        handler.sendEmptyMessage(1001)
                        if (!keepReading) {
                            onRetryRead()
                        } else {
                            finished = true
                        }
                        return@Runnable
                    }
                }

                // The old result is dropped before a new server decode, so a failed decode cannot
                // be served from the cache later.
                idCardData = null
                // At most four connects per cycle: retryCount goes 0 to 1 to 2 to 3 to 4. The
                // fifth attempt reports a socket failure. Only onRetryRead resets the count.
                if (retryCount <= 3) {
                    ++retryCount
                    LogUtils.i("readcard", "socket开启")
                    // SocketManager.connect2 receives this reader, and the socket callbacks
                    // overridden in this class continue the decode.
                    SocketManager.connect2(this)
                } else {
                    LogUtils.i("readcard", "任务失败")
                    notifyReadState(StatusCode.READCARD_FAILE.code, "读卡失败" + StatusCode.SOCKET_SYS_CODE.code)
                    if (keepReading) {
                        finished = true
                    } else {
                        onRetryRead()
                    }
                }
            } catch (e: Exception) {
                // Any exception in the task is reported. Continuous mode then starts a new cycle,
                // and single-read mode stops.
                notifyReadState(StatusCode.READCARD_FAILE.code, "未知异常" + e.message)
                LogUtils.e("readcard", "未知异常" + e.message)
                if (!keepReading) {
                    onRetryRead()
                } else {
                    finished = true
                }
            }
        })
    }

    /**
     * 读卡完成后播放提示音
     */
    override fun onReadComplete() {
        // The voice command is sent only when enabled. A null write result is retried once, and
        // the second result is not checked.
        if (Constant.OPEN_VOICE) {
            val cmd = UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.cmd_voice)
            if (cmd == null) {
                UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.cmd_voice)
            }
        }
    }

    /**
     * 读卡板复位，失败时释放并重新搜索USB设备
     */
    override fun onSocketClosed() {

        // Runs when the socket closes. It resets the board. If even the reset write fails, it
        // stops and releases the reader and searches for the USB device again with the stored
        // context.
        try {
            LogUtils.e("readcard", "读卡板复位-------->")
            // During an upgrade the board is left alone, so the reset command cannot interrupt it.
            if (UpgradeManager.getInstance().upgrading) {
                LogUtils.e("readcard", "读卡板正在升级中-------->")
                return
            }
            val data = UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.cmd_RESET)
            if (data != null) {
                LogUtils.e("readcard", "发送完复位指令-------->")
            } else {
                LogUtils.e("readcard", "------->复位命令发送失败，主动释放USB")
                readCardStop()
                readCardReleaseDestory()
                // Copied into a local so the null check smart-casts; the mutable property itself
                // cannot be smart-cast.
                val context = this.context
                if (context != null) {
                    LogUtils.e("readcard", "------->释放USB结束，重新搜索USB设备")
                    UsbHidDevice.getInstance().findDevice(context)
                }

            }
        } catch (e: Exception) {
            LogUtils.e("readcard", "读卡板复位异常：${e.message}")
        }
    }

    /**
     * 读取外部输入的byte
     */
    override fun readCardByBytes(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {
        // The listener is set before launching so the error handler's notifyReadState calls reach
        // this caller. A failure is reported first as M1_ERROR and then as a read failure.
        listener = readCardListener
        RxLifeScope().launch(readCardByBytesTask(this, byteArray, readCardListener), {
            notifyReadState(
                StatusCode.M1_ERROR.code,
                StatusCode.M1_ERROR.msg + it.message
            )
            notifyReadState(
                StatusCode.READCARD_FAILE.code,
                "读卡异常：" + it.message
            )
        })
    }

    /**
     * 写卡流程
     */
    override fun readCardWithFlow(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {
        // Same pattern as readCardByBytes, with the write-card task; an exception is reported as
        // M1_ERROR and then as a failure.
        listener = readCardListener
        RxLifeScope().launch(readCardWithFlowTask(this, byteArray), {
            notifyReadState(
                StatusCode.M1_ERROR.code,
                StatusCode.M1_ERROR.msg + it.message
            )
            notifyReadState(
                StatusCode.READCARD_FAILE.code,
                "写卡异常：" + it.message
            )
        })
    }

    /**
     * M1卡改密流程
     */
    override fun readCardWithMode(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {
        // Same pattern again, with the key-change task for M1 cards.
        listener = readCardListener
        RxLifeScope().launch(readCardWithModeTask(this, byteArray), {
            notifyReadState(
                StatusCode.M1_ERROR.code,
                StatusCode.M1_ERROR.msg + it.message
            )
            notifyReadState(
                StatusCode.READCARD_FAILE.code,
                "改密异常：" + it.message
            )
        })
    }

    /**
     * 初始化操作
     */
    override fun initReaderNet(
        context: Context,
        appid: String,
        ip: String,
        port: Int,
        initListener: InitListener
    ) {
        // The server address is replaced and saved only when both the IP is non-empty and the port
        // is non-zero. Otherwise the stored address stays.
        if (ip.isNotEmpty() && port != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.setServiceIp(ip)
            SpManager.setServicePort(port)
        }
        // The application context is kept rather than the passed one, so the long-lived reader
        // does not keep an Activity reachable.
        this.context = context.applicationContext
        SpManager.setDeviceId(DevicesUtils.getDeviceId(context))
        // The saved token is reset to empty on every initialisation.
        SpManager.setToken("")
        SpManager.setAppid(appid)
        UsbHidDevice.getInstance().initDevice(context, appid, initListener)
    }

    /**
     * 外部调用单次读卡
     */
    @Synchronized
    override fun startReading(context: Context, readCardListener: ReadCardListener) {
        // Synchronized so two concurrent starts cannot both pass the finished check. Listener and
        // context are replaced even when a read is already running.
        super.startReading(context, readCardListener)
        LogUtils.i("readcard", "开启外部调用单次读卡")
        this.context = context.applicationContext
        this.listener = readCardListener
        if (!Constant.OPEN_USB) {
            LogUtils.i("readcard", "USB未连接")
            return
        }
        if (!finished) {
            return
        }
        // keepReading true makes this a single read: the first success or failure ends it through
        // notifyReadState.
        finished = false
        keepReading = true
        LogUtils.isLogToFile(SpManager.isLogSaveFile(), context)
        startFindCard()
    }

    /**
     * 开启读卡功能
     */
    @Synchronized
    override fun startCardRead(context: Context, readCardListener: ReadCardListener) {
        // Same gate as startReading, but keepReading false keeps scanning and decoding until
        // stopped.
        super.startCardRead(context, readCardListener)
        this.context = context.applicationContext
        LogUtils.i("readcard", "开启读卡11")
        this.listener = readCardListener
        if (!Constant.OPEN_USB) {
            LogUtils.i("readcard", "USB未连接")
            return
        }
        if (!finished) {
            return
        }
        finished = false
        keepReading = false
        LogUtils.isLogToFile(SpManager.isLogSaveFile(), context)
        startFindCard()
    }

    /**
     * 控制是否开启寻卡功能
     */
    override fun closeOrOpenAutoFindCard(isAutoScan: Boolean) {
        if (!Constant.OPEN_USB) {
            return
        }
        // Opening resumes continuous scanning. Closing sets finished so the running task exits at
        // its next check, sets keepReading, and turns off the board's auto-scan directly.
        if (isAutoScan) {
            finished = false
            keepReading = false
            startFindCard()
        } else {
            finished = true
            keepReading = true
            UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.CMD_CloseAutoScan)
            // Drains the board's reply to the close command; the reading task reads its own.
            UsbHidDevice.getInstance().usbReadMsg(64)
        }
    }

    /**
     * 释放读卡资源并关闭USB设备
     */
    override fun readCardReleaseDestory() {
        // OPEN_USB false makes onReadFinished report a USB error and both start methods return
        // early, until OPEN_USB is set true again.
        idCardData = null
        listener = null
        Constant.OPEN_USB = false
        UsbHidDevice.getInstance().restartUsb()
        UsbHidDevice.getInstance().closeUsb()
        if (readFuture != null && !readFuture!!.isDone) {
            readFuture?.cancel(true)
        }
    }


    /**
     * 停止读卡功能
     */
    override fun readCardStop() {
        LogUtils.i("readcard", "读卡关闭")
        // The flags are set before the board and socket are touched, so a running task sees
        // finished at its next check and stops.
        readData = false
        finished = true
        listener = null
        UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.CMD_CloseAutoScan)
        UsbHidDevice.getInstance().usbReadMsg(64)
        SocketManager.close()
        if (readFuture != null && !readFuture!!.isDone) {
            readFuture?.cancel(true)
        }
    }

    /**
     * 卡片开关检测
     */
    fun setMoveCardEnabled(open: Boolean) {
        // Writes the open or close command with its full length, then calls usbReadOtherMsg after
        // either one.
        if (open) {
            UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.CMD_MOVEN_CARD, LocalCmd.CMD_MOVEN_CARD.size)
        } else {
            UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.CMD_Close_MOVEN_CARD, LocalCmd.CMD_Close_MOVEN_CARD.size)
        }
        UsbHidDevice.getInstance().usbReadOtherMsg()
    }

    /**
     * 发送APDU之后的返回结果
     */
    override fun sendAPDUWithReturn(apdu: ByteArray, timeOut: Int): ByteArray? {
        // Only F4 hardware with USB open can send APDUs; anything else gets null.
        if (isF4Hardware() && Constant.OPEN_USB) {
            return UsbHidDevice.getInstance().sendAPDUWithReturn(apdu, timeOut)
        }
        return null
    }

    /**
     * 提供外部调用的 APDU
     */
    override fun transceive(data: ByteArray): ByteArray {
        if (isF4Hardware() && Constant.OPEN_USB) {
            // Uses a fixed 200 timeout and turns a null result into an empty array. Other hardware
            // falls back to the base implementation.
            val result = UsbHidDevice.getInstance().sendAPDUWithReturn(data, 200)
            return result ?: ByteArray(0)
        }
        return super.transceive(data)
    }

    override fun notifyReadState(code: Int, string: String) {
        // In single-read mode any final success or failure sets finished. This ends the run, and
        // onSocketStart and the task checks stop there. Continuous mode is not affected.
        super.notifyReadState(code, string)
        if ((StatusCode.READCARD_FAILE.code == code || StatusCode.READCARD_SUCCESS.code == code)
            && keepReading
        ) {
            finished = true
        }
    }
}
