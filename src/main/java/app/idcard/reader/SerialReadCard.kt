package app.idcard.reader

import android.content.Context
import android.os.SystemClock
import app.http.util.SocketManager
import app.nfc.apdu.ReadCardBase
import app.upgrade.UpgradeManager
import card.seid.iso.LctCardScanner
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
import com.vallerex.serial.SerialManager
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import java.io.File
import kotlin.math.max

/**
 * Drives card reading over a serial port. A listener on the shared serial manager waits for
 * detection frames. For ID cards, the DN read, socket exchange and block reads run through
 * onSocketReady, onRepSocketData, parseSecondData and readSqBlock. onReadFinished either re-arms
 * detection or resumes, depending on the finished flag.
 */
class SerialReadCard
    : ReadCardBase(), SocketDataListener {

    // Runs on construction, so creating an instance sets the global reader type to the serial
    // variant for any code that reads Constant.READCARD_TYPE.
    init {
        Constant.READCARD_TYPE = ReadCardType.SERIALPORT_DK
    }

    // Taken from the IdCardReader singleton, so the open in initReader and the close in
    // readCardReleaseDestory act on that shared manager.
    val serialManager: SerialManager = IdCardReader.instance.serialManager
    // DN bytes supplied ahead of time; onSocketReady uses them instead of querying the card only
    // when they are exactly 32 bytes long.
    var pendingDn: ByteArray = byteArrayOf()

    override fun initReader(context: Context,appid:String, device: File,
                            baudRate:Int,ip:String,port:Int, initListener: InitListener) {
        // The server address is replaced only when both an IP and a nonzero port are given;
        // otherwise the stored values stay in effect.
        if (ip.isNotEmpty() && port != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.serviceIp = ip
            SpManager.servicePort = port
        }

        Constant.SNH = appid
        SpManager.deviceId = DevicesUtils.getDeviceId(context)
        // Clears the token so every init starts without a cached session token.
        SpManager.token = ""
        SpManager.appid = appid
        // The baud rate is passed as a string, and the result reported to initListener depends
        // only on whether the port opened.
        val open = serialManager.open(device.absolutePath, baudRate.toString())

        initListener.onResponse(if (open)
            StatusCode.ININ_OK.code else StatusCode.ININ_FAILE.code)
    }

    // Synchronized so two concurrent starts cannot both pass the finished check and launch
    // parallel read loops.
    @Synchronized
    override fun startCardRead(context: Context, readCardListener: ReadCardListener) {
        super.startCardRead(context, readCardListener)
        listener = readCardListener
        // If a cycle is already running, the caller only swaps in its listener and returns; only a
        // finished reader starts a new cycle.
        if (!finished) {
            return
        }
        finished = false
        // With keepReading false, success or failure does not set finished, so the loop keeps
        // detecting cards continuously.
        keepReading = false
        LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
        if (listener != null) {
            notifyReadState(StatusCode.READCARD_READING.code, "")
            lastCode = 0
            onRetryRead()
        }
    }

    override fun notifyReadState(code: Int, string: String) {
        super.notifyReadState(code, string)
        // Terminal states stop the loop only when keepReading is set; in continuous mode the
        // reader carries on.
        if (StatusCode.READCARD_FAILE.code == code || StatusCode.READCARD_SUCCESS.code == code) {
            if (keepReading) {
                finished = true
            }
        }
    }

    override fun onRetryRead() {
        LogUtils.i("readcard", "")
        try {
            // Resets the per-card state and re-arms detection through onReadFinished(false), but
            // only while the reader isn't finished; once finished it does nothing.
            if (!finished) {
                pendingCommand = ""
                retryCount = 0
                lastCode = 0
                setDn("")
                onReadFinished(false)
            }
        } catch (e: Exception) {
            // On an exception it reports UNKONW_ERROR as a failure, then calls itself to reset
            // again.
            notifyReadState(StatusCode.READCARD_FAILE.code, (""
                    + StatusCode.UNKONW_ERROR.code))
            LogUtils.e("readcard", "" + e.message)
            onRetryRead()
        }
    }

    override fun onSocketReady() {
        // Selects the DN sector, then reads the DN. A missing payload from either command, or a DN
        // that isn't exactly 32 bytes, yields null.
        fun readDnfromCard(): ByteArray? {
            IdCardReader.instance.sendCommandAndParse(NFcCmd.CMD_SectorDN).second ?: return null

            val dnResult = IdCardReader.instance.sendCommandAndParse(NFcCmd.CMD_READ_DN).second
            return if (dnResult?.size == 32) dnResult else null
        }
        try {

            val dnData: ByteArray
            // A 32-byte pendingDn skips the card reads; any other length falls back to reading the
            // DN from the card.
            if (pendingDn.isNotEmpty() && pendingDn.size == 32) {
                dnData = pendingDn
            } else {
                val cardDn = readDnfromCard()
                // A missing DN is reported with LOCAL_DATA_ERROR while staying in the reading
                // state. onReadFinished(true) then submits a new CardReadTask without re-arming
                // the serial listener.
                if (cardDn == null) {
                    notifyReadState(StatusCode.READCARD_READING.code, (""
                            + StatusCode.LOCAL_DATA_ERROR.code))
                    onReadFinished(true)
                    return
                }
                // An all-zero DN is handled like a failed read, but reported without an error
                // code.
                if (BytesUtils.isByteArrayAllZero(cardDn)) {
                    notifyReadState(StatusCode.READCARD_READING.code, "")
                    onReadFinished(true)
                    return
                }
                dnData = cardDn
            }

            val dnHEX = BytesUtils.bytesToHexString(dnData)
            // Cached blocks 3 to 6 belong to one DN, so a different DN drops them and forces
            // parseSecondData to read them again.
            if (dnHEX != dn) {
                sqData3 = null
                sqData4 = null
                sqData5 = null
                sqData6 = null
            }

            setDn(dnHEX)
            LogUtils.i("readcard", "" + dn)
            // Builds the type -1 socket command from the raw DN bytes and stores it in
            // pendingCommand, which sendPendingCommand then sends.
            pendingCommand = ReadCardUtils.socketCmd(-1, dnData)
            LogUtils.e("readcard", "-------------------------socketDnCmd")
            sendPendingCommand()
        } catch (e: Exception) {
            notifyReadState(StatusCode.READCARD_READING.code, "")
            onReadFinished(true)
        }
    }

    // Relays the server payload to the card, then sends back two 8-byte results in a type-1 socket
    // command: the card's answer and an internal-authentication answer. It then branches on the
    // server's reply.
    override fun onRepSocketData(data: RepSocketData?) {
        LogUtils.i("readcard", "当前解码进度===========================2===========================")
        try {
            // 去掉前 3 字节和最后 1 字节
            val socketData = data?.data!!
            // For example, a 20-byte payload keeps indices 3 through 18, so 16 bytes go to the
            // card. A payload shorter than 4 bytes throws and lands in the catch below.
            val uuidCmd = socketData.copyOfRange(3, socketData.size - 1)
            val findData = IdCardReader.instance.sendCommandAndParse(uuidCmd).second
            if (findData == null) {
                notifyReadState(StatusCode.READCARD_READING.code, ("本地通信失败1,重试中"
                        + StatusCode.LOCAL_DATA_ERROR.code))
                onReadFinished(true)
                return
            }
            // If the card answers with fewer than 8 bytes, copyOfRange throws, and the catch
            // treats it as a retryable read.
            val uuidData = findData.copyOfRange(0, 8)
            LogUtils.i("readcard", "--------findDataCopy长度: " + uuidData.size)

            val inCheckCmd = IdCardReader.instance.sendCommandAndParse(
                NFcCmd.CMD_InternalAuthentic
            ).second ?: run {
                notifyReadState(StatusCode.READCARD_READING.code, ("本地通信失败2,重试中"
                        + StatusCode.LOCAL_DATA_ERROR.code))
                onReadFinished(true)
                return
            }
            val inCheckData = inCheckCmd.copyOfRange(0, 8)
            LogUtils.i("readcard", "--------inCheckDataCopy长度: " + inCheckData.size)

            // The body is 16 bytes: 8 bytes from the relayed command followed by 8 bytes from the
            // authentication answer.
            val socketCmd = ReadCardUtils.socketCmd(1, byteArrayOf() + uuidData + inCheckData)
            // Sends and then blocks reading the tagged reply in one step. A null socketCmd throws
            // here and is handled by the catch.
            val repSocketData = SocketManager.run {
                sendMessage(socketCmd!!)
                readReplyTagged("")
            }

            if (repSocketData != null) {
                if (repSocketData.success) {
                    parseSecondData(repSocketData)
                } else {
                    // Token-expired, busy and timeout replies are retried quietly through
                    // onReadFinished(true). Any other server error closes the socket and is
                    // reported as a failure.
                    if (isTokenExpired(repSocketData.msg) || isBusy(
                            repSocketData.msg
                        ) || isOutTime(repSocketData.msg)
                    ) {
                        onReadFinished(true)
                    } else {
                        SocketManager.close()
                        notifyReadState(StatusCode.READCARD_FAILE.code, "" + repSocketData.msg)
                        // In continuous mode, detection restarts; otherwise the reader is marked
                        // finished and stops.
                        if (!keepReading) {
                            onRetryRead()
                        } else {
                            finished = true
                        }
                    }
                }
            } else {
                // A null reply is treated as retryable rather than as a failure.
                notifyReadState(StatusCode.READCARD_READING.code, "")
                onReadFinished(true)
            }
        } catch (e: Exception) {
            LogUtils.e("readcard", "")
            notifyReadState(StatusCode.READCARD_READING.code, "")
            onReadFinished(true)
        }
    }

    fun parseSecondData(data: RepSocketData?) {
        LogUtils.i("readcard", "当前解码进度===========================3===========================")
        // Uses the same framing as onRepSocketData: bytes 3 through size-2 go to the card, and any
        // non-null answer counts as success.
        fun parseSectorData():Boolean{
            val socketData = data?.data!!
            val cmd = socketData.copyOfRange(3, socketData.size - 1)
            IdCardReader.instance.sendCommandAndParse(cmd).second ?: return false
            return true
        }

        try {

            if (!parseSectorData()) {
                notifyReadState(StatusCode.READCARD_READING.code, ("本地通信检查2失败，重试中"
                        + StatusCode.LOCAL_DATA_ERROR.code))
                onReadFinished(true)
                return
            }
            // readData gates readSqBlock. A failed block, onReadFinished or readCardStop clears
            // it, which turns the remaining block reads into no-ops.
            readData = true
            // Blocks are read here only when one-pass reading is configured, retryCount is 1 and
            // at least one of the four blocks is missing; otherwise only readSqDataBlocks runs.
            if (Constant.isOneReadAllCardData && retryCount == 1
                && (sqData3 == null || sqData4 == null || sqData5 == null || sqData6 == null)
            ) {
                LogUtils.e("")
                var blockStart = SystemClock.elapsedRealtime()
                readSqBlock(3)

                // cost keeps the slowest single block time in milliseconds. For example, blocks
                // taking 120, 400, 90 and 100 give a cost of 400. That is above 360, so the cycle
                // restarts before readSqDataBlocks.
                var cost = max(0L, SystemClock.elapsedRealtime() - blockStart)
                LogUtils.e("" + (SystemClock.elapsedRealtime() - blockStart))
                blockStart = SystemClock.elapsedRealtime()
                readSqBlock(4)

                cost = max(cost, SystemClock.elapsedRealtime() - blockStart)
                LogUtils.e("" + (SystemClock.elapsedRealtime() - blockStart))
                blockStart = SystemClock.elapsedRealtime()

                readSqBlock(5)
                cost = max(cost, SystemClock.elapsedRealtime() - blockStart)
                LogUtils.e("" + (SystemClock.elapsedRealtime() - blockStart))
                blockStart = SystemClock.elapsedRealtime()

                readSqBlock(6)

                cost = max(cost, SystemClock.elapsedRealtime() - blockStart)
                LogUtils.e("" + (SystemClock.elapsedRealtime() - blockStart))
                if (cost > 360) {
                    onReadFinished(true)
                    return
                }
            }
            readSqDataBlocks()
        } catch (e: Exception) {
            LogUtils.e("readcard", "")
            notifyReadState(StatusCode.READCARD_READING.code, "")
            onReadFinished(true)
        }
    }

    // Reads block sqIndex using the command list at CMD_READ_DATA[sqIndex - 3], and does nothing
    // unless readData is set.
    override fun readSqBlock(sqIndex: Int) {
        if (readData) {
            // 第一条指令只检查应答，从第二条起拼接数据
            fun readSqData(sqIndex: Int):ByteArray?{
                // An sqIndex outside 3 to 6 indexes past the list and throws.
                val cmds = NFcCmd.CMD_READ_DATA[sqIndex - 3]
                var blockData: ByteArray? = null
                for (j in cmds.indices) {
                    // If readData is cleared mid-loop, for example by readCardStop on another
                    // thread, the loop exits and returns whatever was joined so far.
                    if (!readData) break
                    val response = IdCardReader.instance.sendCommandAndParse(cmds[j]).second
                    // With commands c0, c1 and c2 answering r0, r1 and r2, the result is r1
                    // followed by r2; r0 only has to be non-null. A list with a single command
                    // returns null, which counts as a failure below.
                    if (j == 0) {
                        if (response == null) {
                            readData = false
                            return null
                        }
                    } else {
                        if (response == null) {
                            readData = false
                            return null
                        }
                        if (j == 1) {
                            blockData = response
                        } else if (blockData != null) {
                            blockData += response
                        } else {
                            blockData = null
                        }
                    }
                }
                return blockData
            }

            val blockData = readSqData(sqIndex)

            // A null result is stored too, so a failed block also clears any cached copy of it.
            when (sqIndex) {
                3 -> sqData3 = blockData
                4 -> sqData4 = blockData
                5 -> sqData5 = blockData
                6 -> sqData6 = blockData
            }

            // Clearing readData makes the remaining readSqBlock calls in parseSecondData skip
            // their work.
            if (blockData == null) {
                notifyReadState(StatusCode.READCARD_READING.code, ("本地通讯失败,重试中"
                        + StatusCode.LOCAL_DATA_ERROR.code))
                readData = false
                onReadFinished(true)
            }
        }
    }

    // Central restart point. It tears down the socket and any running task, then either re-arms
    // serial detection (stopImmediate false) or submits a CardReadTask directly. It does neither
    // when the reader is finished or an upgrade is in progress.
    override fun onReadFinished(stopImmediate: Boolean) {
        readData = false
        SocketManager.close()
        readFuture?.let { if (!it.isDone) it.cancel(true) }

        // A closed serial port ends the cycle with USB_NOINTERFACE_CODE and no restart.
        if (!serialManager.isOpen) {
            notifyReadState(StatusCode.READCARD_FAILE.code, ("" + StatusCode.USB_NOINTERFACE_CODE.code))
            return
        }

        if (!finished && !UpgradeManager.getInstance().upgrading) {
            // Fresh detection clears the DN and cached blocks and resets startTime.
            if (!stopImmediate) {
                setDn("")
                sqData3 = null
                sqData4 = null
                sqData5 = null
                sqData6 = null
                startTime=SystemClock.elapsedRealtime()
                notifyReadState(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)

                // Called once per serial frame. Frames are matched by length and leading bytes,
                // and only the first matching branch acts.
                serialManager.setOnReceiveDataListener(object : SerialManager.onReceiveDataListener {
                    override fun OnReceiverData(port: String?, b: ByteArray?) {
                        if(finished)return
                        if (b== null||b.isEmpty()) return
                        if (b.size == 3 && BytesUtils.bytesToHexString(b) == "") return

                        // 异常一：IC卡
                        if (b.size == 8 &&b[0]==0xAA.toByte() &&b[2]==0x01.toByte() && b[3]==0x01.toByte()) {
                            notifyReadState(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                            icCardType = StatusCode.CARD_IC.code
                            setUuid(BytesUtils.bytesToHexString(b.copyOfRange(4,8)))
                            notifyReadState(StatusCode.READCARD_SUCCESS.code, "其他类型卡类型，解码完成")
                            handler.sendEmptyMessage(1004)
                            onRetryRead()
                            return
                        }
                        // 异常二：LCT卡
                        if (b.size>4&&b[0]==0xAA.toByte() && b[2]==0x01.toByte() && (b[3]==0x04.toByte() || b[3]==0x03.toByte()) ) {
                            if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_LCT)) {
                                readFuture = executor.submit(Runnable {
                                    try {
                                        icCardType = -1
                                        notifyReadState(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                                        val second = IdCardReader.instance.sendCommandAndParse(
                                            LctCardScanner.readBinaryApdu
                                        ).second
                                        // The response needs at least 20 bytes. Bytes 8 to 15
                                        // become a 16-hex-character UID, and tCode is hex
                                        // characters 4 to 7 of that UID. For example,
                                        // "1234660412345678" gives "6604", which maps to
                                        // CARD_LCT_STUDENT.
                                        if (second == null || second.size < 20) {
                                            notifyReadState(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                                            return@Runnable
                                        }

                                        setUuid(BytesUtils.bytesToHexString(
                                            second.copyOfRange(
                                                8,
                                                16
                                            )
                                        ))
                                        val tCode = uuid.subSequence(4, 8).toString()
                                        if (tCode == "6604") {
                                            icCardType = StatusCode.CARD_LCT_STUDENT.code
                                        } else if (tCode == "6605") {
                                            icCardType = StatusCode.CARD_LCT_OLD.code
                                        } else if (tCode.startsWith("66")) {
                                            icCardType = StatusCode.CARD_LCT_NORMAL.code
                                        }
                                        // A tCode that doesn't start with "66" leaves icCardType
                                        // at -1, so nothing is reported; the finally block still
                                        // restarts detection.
                                        if (icCardType != -1 && uuid.isNotEmpty()) {
                                            notifyReadState(StatusCode.READCARD_SUCCESS.code, "其他类型卡类型，解码完成")
                                            handler.sendEmptyMessage(1004)
                                        }
                                    } catch (e: Exception) {
                                        notifyReadState(StatusCode.READCARD_FAILE.code, "" + e.message)
                                        LogUtils.e("readcard", "" + e.message)
                                    } finally {
                                        // Restarts detection after success, failure or the early
                                        // return alike.
                                        onRetryRead()
                                    }
                                })
                            }

                            return
                        }

                        // AA 29 1F 开头，带卡数据
                        if (b.size >= 43 && b[0] == 0xAA.toByte() && b[1] == 0x29.toByte() && b[2] == 0x1F.toByte()) {
                            notifyReadState(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                            serialManager.setOnReceiveDataListener(null)
                            readFuture = executor.submit(CardReadTask(this@SerialReadCard,b))
                        } else  if (b.size >= 43 &&b[0]==0xBB.toByte() && b[1]==0x00.toByte() && b[2]==0x4C.toByte() ) {
                            notifyReadState(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                            serialManager.setOnReceiveDataListener(null)
                            readFuture = executor.submit(CardReadTask(this@SerialReadCard,null))
                        }
                    }
                })
            } else {
                // The immediate path resumes with a CardReadTask that has no frame data and no
                // serial listener.
                readFuture = executor.submit(CardReadTask(this, null))
            }
        }

    }

    // Setting finished makes onRetryRead and onReadFinished stop restarting, and the running task
    // is cancelled if it isn't done yet.
    override fun readCardStop() {
        LogUtils.i("readcard", "")
        readData = false
        finished = true
        listener = null
        SocketManager.close()
        readFuture?.let { if (!it.isDone) it.cancel(true) }
        notifyReadState(StatusCode.READCARD_READING.code, "读卡关闭成功")
    }

    override fun onReadComplete() {
    }

    // Drops cached card data, cancels the task and closes the shared serial port, so initReader
    // must reopen the port before further reads.
    override fun readCardReleaseDestory() {
        idCardData = null
        listener = null
        Constant.OPEN_SERIALPORT = false
        readFuture?.let {
            if (!it.isDone) it.cancel(true)
        }
        serialManager.close()
    }
}
