/*
 * Runs a serial-port card reading loop. initReader opens the port, and startCardRead or
 * onReaderReady start a cycle through onRetryRead, which resets counters and calls onReadFinished
 * to submit one background task. That task turns on auto scan and waits for a card notice. It then
 * either keeps a dn and goes on to a socket exchange, or probes for other card kinds and reports a
 * UID. The socket callbacks onSocketReady, onRepSocketData and processSocketStage3 pass serial
 * replies to the server stage by stage, and their failures return to onReadFinished(true). The
 * flags finished and readData, the counters retryCount and lastCode, and the cached sqData blocks
 * link these steps.
 */
package card.reader.serial

import android.content.Context
import android.os.SystemClock
import app.nfc.apdu.CardReader
import app.nfc.apdu.CardReaderHolder
import app.nfc.apdu.ReadCardBase
import app.http.util.SocketManager
import app.upgrade.UpgradeManager
import com.vallerex.bean.RepSocketData
import com.vallerex.bean.isBusy
import com.vallerex.bean.isOutTime
import com.vallerex.bean.isTokenExpired
import com.vallerex.cache.MmkvManager
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.constants.LocalCmd
import com.vallerex.enums.EnableCardScanType
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.jni.IotUtils
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.listener.SocketDataListener
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * The mutable state used below (finished, readData, retryCount, lastCode, dn, uuid, icCardType,
 * sqData3 to sqData6, readFuture) is not declared here but inherited from ReadCardBase, so base
 * methods such as readSqDataBlocks and sendPendingCommand see the same values this class sets.
 */
class SerialCardReader : ReadCardBase(), SocketDataListener {

    /**
     * Sets the shared READCARD_TYPE on every construction, so the most recently created reader
     * decides the global value.
     */
    init {
        Constant.READCARD_TYPE = ReadCardType.SERIALPORT
    }


    /**
     * Starts a fresh cycle unless finished is set. It clears retryCount, pendingCommand and
     * lastCode, then calls onReadFinished(false) so the next task does the full scan instead of
     * resuming the socket stages. Most failure and success paths in this class end here, making it
     * the loop's restart point.
     */
    override fun onRetryRead() {
        LogUtils.i("readcard", "串口开启任务")
        try {
            if (finished) return
            retryCount = 0
            pendingCommand = ""
            lastCode = 0

            onReadFinished(false)
        } catch (e: Exception) {
            LogUtils.e("readcard", "寻卡未知异常" + e.message)
            notifyReadState(
                StatusCode.READCARD_FAILE.code,
                "未知异常" + StatusCode.UNKONW_ERROR.code
            )
            // Restarts by calling itself; once finished is set, that call returns at the first
            // check.
            onRetryRead()
        }

    }


    /**
     * Reads one block over serial only while readData is true, and keeps the reply in sqData3 to
     * sqData6 by position; other positions are read but not stored. readData is set in
     * processSocketStage3 and cleared by onReadFinished and readCardStop, so a stopped or
     * restarting cycle skips the read.
     */
    override fun readSqBlock(position: Int) {
        if (readData) {
            // Positions 5 and 6 drain up to 120 bytes from the port first, so data left from the
            // previous block is not taken as this block's reply.
            if (position > 4) {
                LogUtils.i("readcard", "清除无效数据")
                IotUtils.readData(0, ByteArray(120))
            }
            val serialPortCmd = ReadCardUtils.localCmdSerialPort(0, position, LocalCmd.CMD_USB_READ[position])
            // A null reply clears readData, so the remaining readSqBlock calls of the same batch
            // do nothing, and a new cycle starts.
            if (serialPortCmd == null) {
                notifyReadState(StatusCode.READCARD_FAILE.code, "本地通信异常" + StatusCode.LOCAL_DATA_ERROR.code)
                readData = false
                onRetryRead()
                return
            }
            if (position == 3) {
                sqData3 = serialPortCmd

            } else if (position == 4) {
                sqData4 = serialPortCmd

            } else if (position == 5) {
                sqData5 = serialPortCmd
            } else if (position == 6) {
                sqData6 = serialPortCmd
            }

        }
    }

    /**
     * Plays the voice command only when OPEN_VOICE is on. It is called from the local-cache hit
     * path and from the probe branch's success path.
     */
    override fun onReadComplete() {
        //读卡完成 控制语音
        if (Constant.OPEN_VOICE) {
            val data = LocalCmd.cmd_voice
            IotUtils.writeData(data)
        }
    }

    /**
     * Does nothing when the serial port is not open. Opening clears finished and calls
     * onReaderReady, which restarts the cycle. Closing sets finished so running and later tasks
     * stop at their checks, tells the board to stop auto scan and drains 120 bytes. keepReading is
     * set to the opposite of open.
     */
    override fun closeOrOpenAutoFindCard(open: Boolean) {
        if (Constant.OPEN_SERIALPORT) {
            if (open) {
                finished = false
                keepReading = false
                onReaderReady()
            } else {
                finished = true
                keepReading = true
                IotUtils.writeData(LocalCmd.CMD_CloseAutoScan)
                LogUtils.i("readcard", "清除无效数据")
                IotUtils.readData(0, ByteArray(120))
            }
        }
    }


    /**
     * Cancels the previous task, closes the socket and, if the port is open, submits the next
     * task. With isRetry false the task runs the full scan. With isRetry true it keeps startTime,
     * uuid and the cached blocks and goes straight to the cache check and a new socket connect;
     * this is how every socket-stage failure is retried.
     */
    override fun onReadFinished(isRetry: Boolean) {
        readData = false
        // cancel(true) interrupts a running task; the card wait loop below checks isInterrupted,
        // so a waiting task ends there.
        readFuture?.takeIf { !it.isDone }?.cancel(true)
        SocketManager.close()
        if (!Constant.OPEN_SERIALPORT) {
            notifyReadState(
                StatusCode.READCARD_FAILE.code,
                "串口异常，读卡失败" + StatusCode.SERIALPORT_NOINTERFACE_CODE.code
            )
        } else {
            if (!isRetry) {
                // Only a fresh cycle resets startTime; retries keep it, so distime on a cache hit
                // covers all attempts since detection.
                startTime = SystemClock.elapsedRealtime()
            }

            // All serial and socket work of one cycle runs on executor; the future is kept so the
            // next onReadFinished or readCardStop can cancel it.
            readFuture = executor.submit(Runnable {
                // These checks run on the executor thread. A stopped reader or a board upgrade
                // ends the task without scheduling another, so reading stays idle until
                // onReaderReady or closeOrOpenAutoFindCard starts it again.
                if (finished) return@Runnable
                if (UpgradeManager.getInstance().upgrading) return@Runnable
                try {
                    if (!isRetry) {
                        // Cached blocks are dropped on every fresh scan; onSocketReady also drops
                        // them when the dn changes.
                        sqData3 = null
                        sqData4 = null
                        sqData5 = null
                        sqData6 = null

                        //串口清楚无效数据
                        LogUtils.i("readcard", "清除无效数据")
                        // Drains up to 120 stale bytes before auto scan is opened, so an old reply
                        // is not read as the acknowledgement.
                        IotUtils.readData(0, ByteArray(120))

                        try {
                            //串口，开启寻卡
                            notifyReadState(
                                StatusCode.FIND_CARD_START.code,
                                StatusCode.FIND_CARD_START.msg
                            )
                            IotUtils.writeData(LocalCmd.CMD_OpenAutoScan)

                            //串口，发送寻卡指令
                            LogUtils.i("readcard", "发送寻卡指令")
                            var scanAck: ByteArray? = ByteArray(60)
                            // Result codes: 0 keeps the reply. -1 also calls onCardReset on
                            // CardReaderHolder's current reader when MmkvManager holds a context.
                            // Any other value just discards the reply. In both failing cases
                            // scanAck becomes null and the resend loop below runs.
                            val readData1: Int = IotUtils.readData(1, scanAck)

                            if (readData1 != -1) {
                                if (readData1 != 0) {
                                    scanAck = null
                                }
                            } else {
                                LogUtils.i("readcard", "1")
                                if (MmkvManager.context.get() != null) {
                                    CardReaderHolder.holder.cardReader?.onCardReset()
                                }
                                scanAck = null
                            }
                            // Resends the open command until an acknowledgement arrives. lastCode
                            // is checked before it is incremented, so after the first failed read
                            // there are six resends (lastCode 1 to 6). The seventh failure reports
                            // FIND_CARD_FAIL and a serial error, then restarts the cycle.
                            while (scanAck == null) {
                                if (lastCode > 5) {
                                    //超过5次没有获取到数据，重新开始
                                    notifyReadState(
                                        StatusCode.FIND_CARD_FAIL.code,
                                        StatusCode.FIND_CARD_FAIL.msg
                                    )
                                    notifyReadState(
                                        StatusCode.READCARD_FAILE.code,
                                        "串口异常，请检查设备" + StatusCode.SERIALPORT_NOINTERFACE_CODE.code
                                    )
                                    onRetryRead()
                                    return@Runnable
                                }
                                lastCode++
                                //串口重新发送
                                IotUtils.writeData(LocalCmd.CMD_OpenAutoScan)

                                scanAck = ByteArray(60)
                                val readData2: Int = IotUtils.readData(1, scanAck)
                                if (readData2 != -1) {
                                    if (readData2 != 0) {
                                        scanAck = null
                                    }
                                } else {
                                    LogUtils.i("readcard", "1")
                                    if (MmkvManager.context.get() != null) {
                                        CardReaderHolder.holder.cardReader?.onCardReset()
                                    }
                                    scanAck = null
                                }
                            }

                            //给出提示
                            if (lastCode > 3) {
                                notifyReadState(
                                    StatusCode.READCARD_READING.code,
                                    "设备初始化完成"
                                )
                            }
                            lastCode = 0

                            // Only the first two bytes are compared with CMD_AutoScan_OK; any
                            // other acknowledgement restarts the cycle through the else branch
                            // below.
                            if (scanAck!![0] == LocalCmd.CMD_AutoScan_OK[0] && scanAck!![1] == LocalCmd.CMD_AutoScan_OK[1]) {
                                //串口发送  成功
                                LogUtils.i("readcard", "寻卡中")

                                // The ID-card check and the fallback UID below both read this
                                // detection reply, not the open-scan acknowledgement.
                                var cardNotice: ByteArray? = ByteArray(60)
                                // A reply is accepted only with code 0 and a first byte equal to
                                // CMD_AutoScan_ID_OK[0]. Code -1 also triggers the holder reset as
                                // above. Code -2 and any other result leave cardNotice null, so
                                // the polling loop keeps waiting.
                                val readData: Int = IotUtils.readData(5, cardNotice)
                                if (readData != -2) {
                                    if (readData != -1) {
                                        if (readData == 0 && cardNotice!![0] == LocalCmd.CMD_AutoScan_ID_OK[0]) {
                                            LogUtils.i("readcard", "串口寻卡返回正常数据：")
                                        } else {
                                            cardNotice = null
                                        }
                                    } else {
                                        LogUtils.i("readcard", "2")

                                        if (MmkvManager.context.get() != null) {
                                            CardReaderHolder.holder.cardReader?.onCardReset()
                                        }
                                        cardNotice = null
                                    }

                                } else {
                                    LogUtils.i("readcard", "3")
                                    cardNotice = null
                                }


                                // Polls every 50 ms with no retry limit until a reply with the
                                // expected first byte arrives. Only setting finished, cancelling
                                // the task or clearing OPEN_SERIALPORT ends the wait without a card.
                                while (true) {
                                    if (cardNotice != null) {
                                        break
                                    }
                                    if (finished || Thread.currentThread().isInterrupted) return@Runnable
                                    // readCardReleaseDestory clears OPEN_SERIALPORT; the wait then
                                    // ends with failure reports. The restart it calls reaches
                                    // onReadFinished, which only reports the serial error and
                                    // submits nothing while the flag stays false.
                                    if (!Constant.OPEN_SERIALPORT) {
                                        notifyReadState(
                                            StatusCode.FIND_CARD_FAIL.code,
                                            StatusCode.FIND_CARD_FAIL.msg
                                        )
                                        notifyReadState(
                                            StatusCode.READCARD_FAILE.code,
                                            "读卡失败" + StatusCode.USB_NODEVICE_CODE.code
                                        )
                                        onRetryRead()
                                        return@Runnable
                                    }
                                    SystemClock.sleep(50)

                                    cardNotice = ByteArray(60)
                                    val readData: Int = IotUtils.readData(5, cardNotice)
                                    if (readData != -2) {
                                        if (readData != -1) {
                                            if (readData == 0 && cardNotice!![0] == LocalCmd.CMD_AutoScan_ID_OK[0]) {
                                                LogUtils.i("readcard", "串口寻卡返回正常数据：")
                                            } else {
                                                cardNotice = null
                                            }

                                        } else {
                                            LogUtils.i("readcard", "2")
                                            if (MmkvManager.context.get() != null) {
                                                CardReaderHolder.holder.cardReader?.onCardReset()
                                            }
                                            cardNotice = null
                                        }
                                    } else {
                                        LogUtils.i("readcard", "3")
                                        cardNotice = null
                                    }
                                }


                                // uuid and icCardType are reset before classification so the
                                // previous card's values cannot carry over. icCardType -1 means
                                // not yet identified, and each probe below runs only while it is
                                // still -1.
                                setUuid("")
                                icCardType = -1
                                // The second byte picks the branch. A match with
                                // CMD_AutoScan_ID_OK[1] takes the branch marked as ID card, which
                                // continues to the socket exchange. Any other value takes the
                                // probe branch, which always ends the task by starting a new
                                // cycle.
                                if (cardNotice!![1] == LocalCmd.CMD_AutoScan_ID_OK[1]) {
                                    //身份证
                                    val cardNum = BytesUtils.bytesToHexString(cardNotice)
                                    // If each byte becomes two hex characters, characters 6 to 21
                                    // are reply bytes 3 to 10, so uuid is a 16-character string
                                    // built from eight bytes.
                                    setUuid(cardNum.substring(6, 22))
                                    LogUtils.i("readcard", "寻卡成功")

                                    notifyReadState(
                                        StatusCode.FIND_CARD_SUCCESS.code,
                                        StatusCode.FIND_CARD_SUCCESS.msg
                                    )
                                    //寻卡成功，停止上一次计时
                                    startTime = SystemClock.elapsedRealtime()

                                    // Characters 22 to 25 are bytes 11 and 12. Only when they read
                                    // "4040" is dn taken from characters 28 to 91, which are bytes
                                    // 14 to 45: 64 hex characters for 32 bytes, the same size
                                    // onSocketReady copies out of block 0. Otherwise
                                    // pendingCommand stays empty from onRetryRead and dn keeps its
                                    // earlier value.
                                    var sfzh = cardNum.substring(22, 26)
                                    if (sfzh == "4040") {
                                        sfzh = cardNum.substring(28, 92)
                                        dn = sfzh

                                        val hexString = BytesUtils.hexStringToBytes(
                                            dn
                                        )
                                        val socketCmdData = ReadCardUtils.socketCmd(-1, hexString)

                                        // A null socketCmd result throws here and is caught below
                                        // as a decode failure, which restarts the cycle.
                                        pendingCommand = socketCmdData!!
                                        LogUtils.i("readcard", "dnData$dn")
                                        LogUtils.i("readcard", "dnData$pendingCommand")
                                    }
                                } else {
                                    notifyReadState(
                                        StatusCode.FIND_CARD_SUCCESS.code,
                                        StatusCode.FIND_CARD_SUCCESS.msg
                                    )

                                    // A stop requested during detection ends the task before any
                                    // probe command is written. Each probe writes one command and
                                    // reads one 60-byte reply, treating -1 like the scan reads
                                    // above.
                                    if (finished) return@Runnable
                                    // The LCT probe accepts a reply of more than 20 bytes starting
                                    // 0x15 0x00. uuid becomes characters 24 to 39 (bytes 12 to
                                    // 19), and uuid characters 4 to 7 pick the type: "6604" gives
                                    // CARD_LCT_STUDENT, "6605" CARD_LCT_OLD, and any other "66.."
                                    // CARD_LCT_NORMAL. With another prefix uuid is set but
                                    // icCardType stays -1, so later probes still run and may
                                    // replace it.
                                    if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_LCT)) {
                                        if (icCardType == -1) {
                                            IotUtils.writeData(LocalCmd.greenCityPass)

                                            val isUnIcCard = ByteArray(60)

                                            val readData: Int =
                                                IotUtils.readData(1, isUnIcCard)
                                            val readIcCardTemp: ByteArray? =
                                                if (readData != -1) {
                                                    if (readData == 0) isUnIcCard else null
                                                } else {
                                                    LogUtils.i("readcard", "1")
                                                    if (MmkvManager.context.get() != null) {
                                                        CardReaderHolder.holder.cardReader?.onCardReset()
                                                    }
                                                    null
                                                }

                                            if (readIcCardTemp != null && readIcCardTemp.size > 20) {

                                                if (readIcCardTemp[0] == 0x15.toByte() && readIcCardTemp[1] == 0x00.toByte()) {
                                                    val lctCardHex =
                                                        BytesUtils.bytesToHexString(readIcCardTemp)
                                                    setUuid(
                                                        lctCardHex.subSequence(
                                                            24,
                                                            40
                                                        ).toString()
                                                    )

                                                    val timersDes =
                                                        uuid.subSequence(4, 8).toString()
                                                    if (timersDes == "6604")//学生卡
                                                    {
                                                        icCardType =
                                                            StatusCode.CARD_LCT_STUDENT.code
                                                    } else if (timersDes == "6605") {
                                                        icCardType =
                                                            StatusCode.CARD_LCT_OLD.code
                                                    } else if (timersDes.startsWith("66")) {
                                                        icCardType =
                                                            StatusCode.CARD_LCT_NORMAL.code
                                                    }
                                                }
                                            }

                                        }
                                    }
                                    // The social-card probe accepts a reply starting 0x14 0x00. It
                                    // sets CARD_SB and takes characters 14 to 39 (bytes 7 to 19)
                                    // as a 26-character uuid.
                                    if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_SB)) {
                                        if (icCardType == -1) {
                                            //股份社保卡
                                            IotUtils.writeData(LocalCmd.socialCardId)

                                            val isUnIcCard = ByteArray(60)

                                            val read: Int = IotUtils.readData(1, isUnIcCard)
                                            val resUnIcCard: ByteArray? = if (read != -1) {
                                                if (read == 0) isUnIcCard else null
                                            } else {
                                                LogUtils.i("readcard", "1")
                                                if (MmkvManager.context.get() != null) {
                                                    CardReaderHolder.holder.cardReader?.onCardReset()
                                                }
                                                null
                                            }

                                            if (resUnIcCard != null) {
                                                if (resUnIcCard[0] == 0x14.toByte() && resUnIcCard[1] == 0x00.toByte()) {

                                                    icCardType = StatusCode.CARD_SB.code
                                                    val sbCardHex = BytesUtils.bytesToHexString(
                                                        resUnIcCard
                                                    )
                                                    setUuid(
                                                        sbCardHex.subSequence(
                                                            14,
                                                            40
                                                        ).toString()
                                                    )

                                                }
                                            }
                                        }
                                    }

                                    // The M1 probe accepts a reply whose first and second bytes
                                    // are both nonzero. uuid then joins the first 16 hex
                                    // characters of the card notice and the first 16 of this reply
                                    // with a comma, for example
                                    // "0102030405060708,1112131415161718" from eight bytes of
                                    // each.
                                    if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_M1)) {
                                        if (icCardType == -1) {
                                            IotUtils.writeData(LocalCmd.m1CardNo)
                                            val isUnIcCard = ByteArray(60)

                                            val idRes: Int = IotUtils.readData(1, isUnIcCard)
                                            val resUnIcCard: ByteArray? = when {
                                                idRes != -1 -> {
                                                    if (idRes == 0) isUnIcCard else null
                                                }
                                                else -> {
                                                    LogUtils.i("readcard", "1")
                                                    if (MmkvManager.context.get() != null) {
                                                        CardReaderHolder.holder.cardReader?.onCardReset()
                                                    }
                                                    null
                                                }
                                            }



                                            if (resUnIcCard != null && resUnIcCard[0] != 0x00.toByte() && resUnIcCard[1] != 0x00.toByte()) {

                                                icCardType = StatusCode.CARD_M1.code

                                                //读M1卡号
                                                val m1_1 = BytesUtils.bytesToHexString(
                                                    cardNotice
                                                )
                                                setUuid(m1_1.subSequence(0, 16).toString())
                                                val m1_2 = BytesUtils.bytesToHexString(
                                                    resUnIcCard
                                                )
                                                setUuid(
                                                    "$uuid," + m1_2.subSequence(0, 16)
                                                        .toString()
                                                )
                                            }

                                        }
                                    }

                                    // Fallback when no probe matched or none is enabled.
                                    // Characters 4 and 5 of the notice (byte 2) are read as a UID
                                    // length, and that many bytes from byte 3 on become uuid. For
                                    // example, if hexToDec turns "04" into 4, characters 6 to 13
                                    // are taken, four bytes.
                                    if (icCardType == -1) {
                                        icCardType = StatusCode.CARD_IC.code

                                        val rdNfc = BytesUtils.bytesToHexString(cardNotice)
                                        val uidLengthHex = rdNfc.subSequence(4, 6).toString()
                                        val uidLength = BytesUtils.hexToDec(uidLengthHex)
                                        setUuid(rdNfc.subSequence(6, 6 + uidLength * 2).toString())
                                    }

                                    // Success is reported only with a non-empty uuid. Either way
                                    // the task pauses 50 ms and starts a new cycle, so the reader
                                    // keeps scanning after each card.
                                    if (icCardType != -1 && uuid.length > 0) {
                                        onReadComplete()
                                        notifyReadState(
                                            StatusCode.READCARD_SUCCESS.code,
                                            "其他类型卡类型，解码完成"
                                        )
                                        handler.sendEmptyMessage(1004)
                                    }

                                    SystemClock.sleep(50)

                                    onRetryRead()
                                    return@Runnable
                                }

                            } else {
                                //失败，等待重新打开
                                onRetryRead()
                                return@Runnable
                            }
                        } catch (e: Exception) {
                            // Any exception during scanning or classification, such as a reply too
                            // short for the substrings above or a null socketCmd result, is
                            // reported as an unrecognised card and restarts the cycle.
                            notifyReadState(
                                StatusCode.READCARD_FAILE.code,
                                "未识别卡类型，解码失败" + e.toString()
                            )
                            onRetryRead()
                            return@Runnable
                        }

                        // Only the ID-card branch reaches this point, with uuid set and, when the
                        // "4040" check passed, dn and pendingCommand set.
                        LogUtils.i("readcard", "寻卡成功")
                        notifyReadState(
                            StatusCode.READCARD_START.code, "读卡中..."
                        )
                    }

                    // With the local cache on, a stored idCardData whose uuid matches this card is
                    // reported as a success without any server exchange. Its distime is set to the
                    // time since startTime, message 1001 goes to the handler, and a new cycle
                    // starts.
                    if (Constant.isOpenLocalCache) {
                        if (idCardData?.uuid == uuid) {
                            val distime = SystemClock.elapsedRealtime() - startTime
                            idCardData?.distime = distime
                            notifyReadState(
                                StatusCode.READCARD_SUCCESS.code,
                                "解码完成"
                            )
                            handler.sendEmptyMessage(1001)
                            onReadComplete()
                            onRetryRead()
                            return@Runnable
                        }
                    }
                    // The cached record is dropped on a miss, so a later hit needs a freshly
                    // stored result.
                    idCardData = null
                    // retryCount starts at 0 in each cycle and is incremented before each connect,
                    // so at most four connects happen (counts 1 to 4). The fifth pass, reached
                    // through onReadFinished(true), reports a socket failure and restarts.
                    if (retryCount > 3) {
                        LogUtils.e("readcard", "任务失败")
                        notifyReadState(
                            StatusCode.READCARD_FAILE.code,
                            "读卡失败" + StatusCode.SOCKET_SYS_CODE.code
                        )

                        onRetryRead()
                        return@Runnable
                    }
                    // connect2 is given this reader as its listener; its onSocketReady and
                    // onRepSocketData callbacks carry the exchange forward.
                    retryCount++
                    LogUtils.e("readcard", "socket开启")
                    //发送socket
                    SocketManager.connect2(this@SerialCardReader)


                } catch (e: Exception) {
                    notifyReadState(
                        StatusCode.READCARD_FAILE.code,
                        "未知异常" + e.message
                    )
                    LogUtils.e("readcard", "未知异常" + e.message)
                    onRetryRead()
                    return@Runnable
                }

            })
        }
    }


    /**
     * First socket stage. It reads block 0 over serial, copies bytes 2 to 33 out as the 32-byte
     * dn, and sends block 0 to the server through sendPendingCommand. An all-zero copy, a null
     * reply or any exception (including a reply shorter than 34 bytes) retries through
     * onReadFinished(true), which counts against retryCount.
     */
    override fun onSocketReady() {
        try {
            //串口发送dn 码
            val rdData = ReadCardUtils.localCmdSerialPort(
                0, 0, LocalCmd.CMD_USB_READ[0]
            )
            if (rdData == null) {
                notifyReadState(
                    StatusCode.READCARD_READING.code,
                    "dn码失败，重试中" + StatusCode.LOCAL_DATA_ERROR.code
                )
                onReadFinished(true)
                return
            }
            val temp = ByteArray(32)
            System.arraycopy(rdData, 2, temp, 0, 32)
            if (!BytesUtils.isByteArrayAllZero(temp)) {
                val dnHex = BytesUtils.bytesToHexString(temp)
                // A dn different from the stored one clears sqData3 to sqData6, so blocks read
                // under the earlier dn are not reused.
                if (dnHex != dn) {
                    sqData3 = null
                    sqData4 = null
                    sqData5 = null
                    sqData6 = null
                }
                dn = dnHex

                //发送socket消息读取
                val rdSocketData = ReadCardUtils.socketCmd(0, rdData)
                pendingCommand = rdSocketData!!

                LogUtils.i("readcard", "-------------------------socketDnCmd$pendingCommand")
                sendPendingCommand()

            } else {
                //dn码有问题，开启重试
                notifyReadState(StatusCode.READCARD_READING.code, "dn码失败，重试中")
                onReadFinished(true)
            }
        } catch (e: Exception) {
            //dn码有问题，开启重试
            notifyReadState(StatusCode.READCARD_READING.code, "服务器解码失败:1，重试中")
            onReadFinished(true)
        }

    }

    /**
     * Stops reading and clears OPEN_SERIALPORT, so later onReaderReady and onReadFinished calls
     * only report a serial error. It then closes both streams, closes the port and drops its
     * reference; initReader must run again before reading.
     */
    override fun readCardReleaseDestory() {
        readCardStop()
        Constant.OPEN_SERIALPORT = false
        if (SerialReader.serialIn != null) {
            SerialReader.serialIn!!.close()
        }
        if (SerialReader.serialOut != null) {
            SerialReader.serialOut!!.close()
        }
        IotUtils.closeSerialport(SerialReader.serialPort)
        SerialReader.serialPort = null
    }

    /**
     * Stops auto scan and drains the port only when it is open. It then clears readData, the
     * cached idCardData and the listener, sets finished and cancels the running task. With
     * listener null, onReaderReady returns at once, so reading resumes only through startCardRead
     * with a new listener.
     */
    override fun readCardStop() {
        LogUtils.i("readcard", "读卡关闭")
        if (Constant.OPEN_SERIALPORT) {
            IotUtils.writeData(LocalCmd.CMD_CloseAutoScan)
            LogUtils.i("readcard", "清除无效数据")
            IotUtils.readData(0, ByteArray(120))
        }
        readData = false
        idCardData = null
        listener = null
        finished = true
        readFuture?.takeIf { !it.isDone }?.cancel(true)
        SocketManager.close()
        notifyReadState(StatusCode.READCARD_READING.code, "读卡关闭成功")
    }

    /**
     * Third socket stage. Bytes 10 to 17 of the given data are appended to CMD_USB_READ[2] and
     * sent over serial. On the first connect attempt with isOneReadAllCardData, blocks 3 to 6 are
     * read up front if any is missing, before readSqDataBlocks continues. Null data, data shorter
     * than 18 bytes or a null serial reply retries through onReadFinished(true).
     */
    fun processSocketStage3(data: RepSocketData?) {
        LogUtils.i("readcard", "当前解码进度===========================3===========================")
        try {
            val serialPortCmd = ReadCardUtils.localCmdSerialPort(
                0, 2, LocalCmd.CMD_USB_READ[2] + data?.data!!.copyOfRange(
                    10,
                    18
                )
            )
            if (serialPortCmd == null) {
                notifyReadState(StatusCode.READCARD_READING.code, "本地通信外部检查失败，重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                onReadFinished(true)
                return
            }
            // Must be set before the readSqBlock calls below, which do nothing while readData is
            // false.
            readData = true

            if (Constant.isOneReadAllCardData && retryCount == 1) {
                if (sqData3 == null || sqData4 == null || sqData5 == null || sqData6 == null) {
                    //第一次进入，直接先读取四个扇区数据
                    LogUtils.e("第一次进入，直接先读取四个扇区数据")
                    readSqBlock(3)
                    readSqBlock(4)
                    readSqBlock(5)
                    readSqBlock(6)
                }
            }

            readSqDataBlocks()


        } catch (e: Exception) {
            LogUtils.e("readcard", "---------------------------服务器解码异常:3")
            notifyReadState(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            onReadFinished(true)
            return
        }

    }


    /**
     * Saves ip and port only when both are given, stores the device id and appid and clears the
     * token, then opens the device. If the device is not readable and writable, it runs su to
     * chmod it to 666; a nonzero exit code or unchanged permissions fail initialisation. On
     * success it creates the streams and launches SerialPortInitializer on GlobalScope. This
     * method itself reports only failures to initListener.
     */
    override fun initReader(
        context: Context,
        appid: String,
        device: File,
        baudRate: Int,
        ip: String,
        port: Int,
        initListener: InitListener
    ) {
        if (ip.isNotEmpty() && port != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.setServiceIp(ip)
            SpManager.setServicePort(port)
        }
        this.context = context.applicationContext
        Constant.SNH = appid
        val deviceId: String = DevicesUtils.getDeviceId(context)
        SpManager.setDeviceId(deviceId)
        SpManager.setToken("")
        SpManager.setAppid(appid)
        SerialReader.retryCount = 0

        try {
            LogUtils.e("串口初始化：====== 1 =======")
            if (!device.canRead() || !device.canWrite()) {
                try {
                    val su = Runtime.getRuntime().exec("/system/bin/su")
                    val cmd =
                        "chmod 666 " + device.getAbsolutePath() + "\nexit\n"
                    su.outputStream.write(cmd.toByteArray())
                    su.outputStream.flush()
                    if (su.waitFor() != 0 || !device.canRead() || !device.canWrite()) {
                        Constant.OPEN_SERIALPORT = false
                        initListener.onResponse(StatusCode.ININ_FAILE.code)
                        return
                    }
                } catch (e: java.lang.Exception) {
                    // Rethrown so the outer catch logs it, clears OPEN_SERIALPORT and reports
                    // ININ_FAILE.
                    throw java.lang.Exception(e)
                }
            }
            SerialReader.serialPort = IotUtils.openSerialport(context, device.absolutePath, baudRate, 0)
            if (SerialReader.serialPort != null) {
                SerialReader.serialIn = FileInputStream(SerialReader.serialPort!!)
                SerialReader.serialOut = FileOutputStream(SerialReader.serialPort!!)


                LogUtils.e("串口初始化：====== 2 =======")
                GlobalScope.launch {
                    SerialPortInitializer(context, initListener).initialize()
                }

            } else {
                Constant.OPEN_SERIALPORT = false
                initListener.onResponse(StatusCode.ININ_FAILE.code)
            }
        } catch (e: Exception) {
            LogUtils.e("串口初始化失败：" + e.message)
            Constant.OPEN_SERIALPORT = false
            initListener.onResponse(StatusCode.ININ_FAILE.code)
        }
    }

    /**
     * Always replaces the context and the listener, but starts a new cycle only when the reader is
     * finished. A call while reading is running just swaps the listener.
     */
    override fun startCardRead(context: Context, readCardListener: ReadCardListener) {
        super.startCardRead(context, readCardListener)
        this.context = context.applicationContext
        listener = readCardListener
        if (!finished) return
        finished = false
        keepReading = false
        LogUtils.isLogToFile(SpManager.isLogSaveFile(), context)
        onReaderReady()
    }


    /**
     * Needs an active reader with a listener. During a board upgrade it only reports and returns,
     * and nothing here retries later. Otherwise it stops auto scan, drains stale bytes and starts
     * the cycle with onRetryRead.
     */
    override fun onReaderReady() {
        if (finished || listener == null) {
            return
        }
        if (UpgradeManager.getInstance().upgrading) {
            notifyReadState(StatusCode.READCARD_READING.code, "读卡板正在升级中，请稍后...")
            return
        }
        LogUtils.i("readcard", "开启读卡")
        if (Constant.OPEN_SERIALPORT) {
            IotUtils.writeData(LocalCmd.CMD_CloseAutoScan)
            LogUtils.i("readcard", "清除无效数据")
            IotUtils.readData(0, ByteArray(120))

            notifyReadState(
                StatusCode.READCARD_READING.code,
                "读卡开启中"
            )
            onRetryRead()
        } else {
            notifyReadState(StatusCode.SERIALPORT_DATA_ERROR.code, "串口异常")
        }
    }

    /**
     * The scan code calls onCardReset on CardReaderHolder's current reader when a read returns -1.
     * Here it reports a serial error and stops reading, which clears the listener, so restarting
     * needs startCardRead.
     */
    override fun onCardReset() {
        notifyReadState(
            StatusCode.READCARD_FAILE.code,
            "串口异常,读卡失败" + StatusCode.SERIALPORT_NOINTERFACE_CODE.code
        )
        readCardStop()
    }


    /**
     * Second socket stage. Bytes 10 to 17 of the incoming data follow CMD_USB_READ[1] to the
     * board, the board's answer is sent to the server, and the reply tagged "BBB2" is read. A
     * success goes on to processSocketStage3. A failure message that is not token expiry, busy or
     * timeout closes the socket, reports the message and starts a new cycle. Those three cases, a
     * missing reply and any exception all retry through onReadFinished(true).
     */
    override fun onRepSocketData(data: RepSocketData?) {
        LogUtils.i("readcard", "当前解码进度===========================2===========================")
        try {
            val serialPortCmd = ReadCardUtils.localCmdSerialPort(
                0, 1, LocalCmd.CMD_USB_READ[1] + data?.data!!.copyOfRange(
                    10,
                    18
                )
            )
            if (serialPortCmd == null) {
                notifyReadState(
                    StatusCode.READCARD_READING.code,
                    "本地通信内部检查失败,重试中" + StatusCode.LOCAL_DATA_ERROR.code
                )
                onReadFinished(true)
                return
            }
            val cmdSocketCmd = ReadCardUtils.socketCmd(1, serialPortCmd)
            SocketManager.sendMessage(cmdSocketCmd!!)
            val repSocketData = SocketManager.readReplyTagged("BBB2")
            if (repSocketData != null) {
                if (repSocketData.success) {
                    processSocketStage3(repSocketData)
                    return
                } else {
                    //业务异常
                    if (!isTokenExpired(repSocketData.msg) &&
                        !isBusy(repSocketData.msg) &&
                        !isOutTime(repSocketData.msg)
                    ) {
                        SocketManager.close()
                        notifyReadState(
                            StatusCode.READCARD_FAILE.code,
                            "读卡失败，" + repSocketData.msg
                        )
                        onRetryRead()
                        return
                    }

                }
            } else {
                notifyReadState(StatusCode.READCARD_READING.code, "服务器解码失败2，重试中")
            }

            onReadFinished(true)
        } catch (e: Exception) {
            LogUtils.e("readcard", "---------------------------服务器解码异常:2")
            notifyReadState(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            onReadFinished(true)
        }
    }


}
