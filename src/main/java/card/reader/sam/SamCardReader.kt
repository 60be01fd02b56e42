/*
 * Drives a USB card reader with a secure module: it polls for a card on one background thread,
 * sorts each hit by the type byte in the poll reply, and sends it to the ID-card, passport, IC, M1
 * or other-card path. Results and state updates are passed as messages to a main-looper handler,
 * which calls the listener, so callbacks arrive on the main thread. The loop restarts itself
 * through findCardAgain one second after each card. Passport reads are the exception:
 * PassportTaskCallback restarts the loop once the asynchronous read ends. readCardStop sets
 * stopped and clears every pending message, which ends the cycle. The M1 read, write and
 * key-change requests each run in a coroutine on the IO dispatcher. Each sends its command once,
 * and if that fails it authenticates the sector and retries once.
 */
package card.reader.sam

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import com.vallerex.bean.TalvaDexData
import com.vallerex.bean.IdCardData
import com.vallerex.constants.Constant
import com.vallerex.constants.NFcCmd
import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.EnableCardScanType
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.talvadex.TalvaDexUtil
import com.vallerex.extentions.RxLifeScope
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.nfc.bank.PBOCUtil
import com.vallerex.local.sam.usb.SamUsbDevice
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.JsonUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import com.vallerex.utils.TurnsUtils

import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.Future

import app.nfc.apdu.CardReader
import com.vallerex.readcard.ReadCardManager
import card.protocol.IdCardProtocol
import card.seid.iso.LctCardScanner
import app.nfc.apdu.reader.scanner.SbCardScanner

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import net.sf.scuba.smartcards.sam.SAMCardService

/**
 * Also implements PBOCUtil.TransceiveApdu, so the pbocUtil field created with this sends its
 * bank-card commands through transceive below.
 */
open class SamCardReader : CardReader, PBOCUtil.TransceiveApdu {
    // 当前读取到的卡类型
    var cardType = 0

    // 是否已停止读卡
    @Volatile
    var stopped = false

    // 记录开始时间
    @Volatile
    var startTime = 0L

    // 暂存读取到的身份证及护照信息
    var passportData: TalvaDexData? = null
    /**
     * Written by startIdCardRead on the executor thread and read by the PASSPOR_DATA branch of the
     * handler on the main thread.
     */
    var idCardData: IdCardData? = null
    /**
     * Cleared by readCardStop, which is why every callback goes through a safe call.
     */
    var listener: ReadCardListener? = null

    /**
     * Holds the last submitted poll task; startFindCardLoop submits nothing while this task is
     * unfinished, so at most one poll loop runs at a time.
     */
    @Volatile
    var readTask: Future<*>? = null

    /**
     * Set to true only by the passport overload of startPassportRead. When true, pollFindCard
     * turns type 1 or 2 cards that accept selectAppApdu into type 200, and an empty PASSPOR_DATA
     * message delivers passport data.
     */
    @Volatile
    var autoDetect = false

    /**
     * Every listener callback is delivered here on the main thread; the lambda returns true for
     * every message, marking it handled.
     */
    val handler = Handler(Looper.getMainLooper()) { msg ->
        when (msg.what) {
            // 开始循环寻卡（单独开启线程）
            START_LOOP_FINDCARD -> startFindCardLoop()
            // 成功获取护照或身份证信息
            PASSPOR_DATA -> {
                // startIdCardRead sends idCardData as msg.obj, while both passport paths send an
                // empty message with a null obj. That is how one message code serves both results.
                // When autoDetect is false, even an empty message falls to the ID-card branch.
                if (autoDetect && msg.obj == null) {
                    passportData?.let {
                        LogUtils.i(
                            "STEPTIME",
                            "${it.documentNumber} ， 头像bitmap是否正常：${it.headBitmap != null}" +
                                    "${SystemClock.elapsedRealtime() - startTime}"
                        )
                        listener?.onReadPassportSuccess(it)
                    }
                } else {
                    idCardData?.let {
                        listener?.onReadIDCardSuccess(it)
                        LogUtils.i(
                            "STEPTIME",
                            "${TurnsUtils.getIDCardShort(it.id)} ， 头像bitmap是否正常：${it.bitmap != null}" +
                                    "${it.distime}"
                        )
                        // After the success callback, ReadCardUtils.idCardPhoto is given the same
                        // data and listener to handle the photo.
                        ReadCardUtils.idCardPhoto(it, listener)
                    }
                }
            }

            // 获取到证件号之后、、
            ICNUMBER_DATA -> {
                // Takes the card number from the "icNumber" key of the message bundle and always
                // reports it as CARD_IC.
                val icnumber = msg.data.getString("icNumber")
                listener?.onReadICCardSuccess(icnumber, StatusCode.CARD_IC.code)
            }

            // Reports the icNumber field together with whatever cardType currently holds.
            AUTH_PBOC -> {
                LogUtils.i("readcard", "" + icNumber)
                listener?.onReadICCardSuccess(icNumber, cardType)
            }

            // 读取状态
            READCARD_STATE -> {
                // Unpacks the bundle that sendState builds with the keys "code" and "str".
                val code = msg.data.getInt("code")
                val str = msg.data.getString("str")
                listener?.onReadCardState(code, str)
            }
        }
        true
    }

    /**
     * 辅助变量
     */
    val pbocUtil = PBOCUtil(this)

    // 单线程执行寻卡任务
    val executor = Executors.newSingleThreadExecutor()

    // 最后一次设置的移动卡状态
    @Volatile
    var lastMoveCardState = true


    /**
     * Serves a passport from the stored passportData when local caching is on and all three access
     * values match it. Otherwise it starts an asynchronous read whose result comes back through
     * PassportTaskCallback.
     */
    fun startPassportRead() {
        sendState(StatusCode.READCARD_START.code, "")
        startTime = SystemClock.elapsedRealtime()
        LogUtils.d("readPassportData", "开始读取护照数据")
        // On a cache hit, duration is measured from the startTime set two lines above, so it is
        // close to zero.
        if (Constant.isOpenLocalCache && documentNumber == passportData?.documentNumber && dateOfBirth == passportData?.dateOfBirth && dateOfExpiry == passportData?.dateOfExpiry) {
            passportData?.duration = SystemClock.elapsedRealtime() - startTime
            sendState(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
            handler.sendEmptyMessage(PASSPOR_DATA)
            // The poll loop's finally block skips findCardAgain for type 200, so this path must
            // schedule the next poll itself.
            findCardAgain()
        } else {
            // Clearing the old result first means a failed read can never be served later as a
            // cache hit.
            passportData = null
            val service = SAMCardService(SamUsbCardService)
            TalvaDexUtil.setLogCallback(TalvaDexLogCallback())

            // The read runs in the library; this method returns at once. The context comes from a
            // weak reference, and the !! throws if that context has already been collected.
            TalvaDexUtil.startReadTask(ReadCardManager.contextWeakReference.get()!!,
                service,
                documentNumber,
                dateOfBirth,
                dateOfExpiry,
                Constant.isPassportPhoto,
                1024,
                PassportTaskCallback(this))
        }
    }

    /**
     * Reads a second-generation ID card in three stages: select the ID area, select the card, then
     * read and parse. Each failure is reported as READCARD_FAILE with a suffix: 01 means the area
     * select was exhausted, 02 the card select was exhausted, 03 the read status was bad, and 04
     * parsing returned null.
     */
    fun startIdCardRead() {
        sendState(StatusCode.READCARD_START.code, "")
        startTime = SystemClock.elapsedRealtime()
        // 选择身份证区域，最多尝试6次
        var resetCount = 0
        var cardReset: ByteArray
        do {
            // The check runs before each send, so there are at most six sends (resetCount 0 to 5).
            // The sixth still-bad reply makes resetCount 6 and leads to failure 01. A reply passes
            // only when it has at least 10 bytes and index 9 is 0x9F.
            if (resetCount > 5) {
                sendState(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg + "01")
                return
            }
            cardReset = SamUsbDevice.init.sendAndReadSAM(IdCardProtocol.selectIdApdu, 64, 200)
            resetCount++
        } while (cardReset.size < 10 || cardReset[9] != 0x9F.toByte())
        // Allows four attempts, with selectCount 0 to 3. Every outcome after a good select returns
        // from inside the loop, so reaching the end of the method means all four selects failed.
        var selectCount = 0
        while (selectCount <= 3) {
            val autoResetResult = SamUsbDevice.init
                .sendAndReadSAM(IdCardProtocol.selectCardApdu, 64, 200)
            selectCount++
            if (autoResetResult.size >= 10 && autoResetResult[9] == 0x90.toByte()) {
                // Resets the clock after the select retries, so the timing handed to
                // parseCardFrame covers only the read.
                startTime = SystemClock.elapsedRealtime()
                // For either fingerprint decode type the request frame comes from
                // IdCardProtocol.buildFrame; any other decode type sends readCardApdu.
                val bytes =
                    if (Constant.decodeImageType == DecodeImageType.LOCAL_DECODE_FINGER ||
                        Constant.decodeImageType == DecodeImageType.SERVER_DECODE_FINGER
                    ) {
                        if (Constant.READCARD_TYPE == ReadCardType.SAM_202_USB) {
                            val cmd = IdCardProtocol.buildFrame(byteArrayOf())
                            cmd
                        } else {
                            IdCardProtocol.buildFrame(byteArrayOf())
                        }
                    } else IdCardProtocol.readCardApdu
                // The full card record needs a much larger buffer and timeout (4096 bytes, 2000
                // ms) than the 64-byte, 200 ms select exchanges.
                val readResult = SamUsbDevice.init.sendAndReadSAM(bytes, 4096, 2000)
                if (readResult.size >= 10 && readResult[9] == 0x90.toByte()) {
                    idCardData = IdCardProtocol.parseCardFrame(
                        readResult,
                        startTime
                    )
                    if (idCardData != null) {
                        sendState(
                            StatusCode.READCARD_SUCCESS.code,
                            StatusCode.READCARD_SUCCESS.msg
                        )
                        // 解析指纹数据
                        if (idCardData != null && idCardData!!.fingerPrint.isNotEmpty()) {
                            // Fingerprint data is parsed only when the card returned fingerprint
                            // bytes; otherwise fingerPrintData is left as parseCardFrame set it.
                            idCardData?.apply {
                                fingerPrintData =
                                    IdCardProtocol.parseFingerprints(
                                        fingerPrint
                                    )
                            }
                        }
                        // Passing idCardData as obj makes the handler take the ID-card branch even
                        // while autoDetect is on.
                        handler.obtainMessage(PASSPOR_DATA, idCardData).sendToTarget()
                        resetSam()
                        return
                    }
                    sendState(
                        StatusCode.READCARD_FAILE.code,
                        StatusCode.READCARD_FAILE.msg + "04"
                    )
                    return
                }
                sendState(
                    StatusCode.READCARD_FAILE.code,
                    StatusCode.READCARD_FAILE.msg + "03"
                )
                return
            }
        }

        sendState(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg + "02")
    }

    /**
     * Called for poll type 1. It tries the SB, LCT and bank readers in that order, each only if
     * its scan type is enabled. cardType holds -1 as "not yet identified", and each later stage
     * runs only while it is still -1. If nothing matches, the raw poll bytes go to
     * onAPDUFindCardSuccess.
     */
    fun handleCardFound(cmd: ByteArray) {
        cardType = -1
        sendState(StatusCode.READCARD_START.code, "")
        startTime = SystemClock.elapsedRealtime()
        // CARD_SB 类型卡读取
        if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_SB)) {
            val sbCardHex =
                SamUsbDevice.init.sendAPDUWithReturn(SbCardScanner.selectApdu, 200)
            // Once the SB select succeeds, the method returns whether or not the number parses, so
            // the LCT and bank stages are skipped.
            if (card.seid.iso.CardReader.isSuccess(sbCardHex)) {
                try {
                    // 寻卡应答：类型、uid 长度、uid、卡号长度、卡号
                    val start = (cmd[1].toInt() and 0xFF) + 3
                    // Example: with cmd[1] = 4 the UID occupies bytes 2 to 5, cmd[6] holds the
                    // number length and start is 7. If cmd[6] is 8, the number is bytes 7 to 14. A
                    // length that runs past the array throws, which is reported as a failure.
                    val cardNumber = BytesUtils.bytesToHexString(
                        cmd.copyOfRange(start, (cmd[start - 1].toInt() and 255) + start)
                    )
                    cardType = StatusCode.CARD_SB.code
                    sendState(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                    // Posted as a closure so the parsed number and type reach the listener on the
                    // main thread.
                    handler.post { listener?.onReadICCardSuccess(cardNumber, cardType) }
                    resetSam()
                } catch (e: Exception) {
                    sendState(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                }
                return
            }
        }
        // CARD_LCT 类型卡读取
        if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_LCT) && cardType == -1) {
            val sbCardHex =
                SamUsbDevice.init.sendAPDUWithReturn(LctCardScanner.readBinaryApdu, 200)
            // The reply must exceed 16 bytes; bytes 8 to 15 become a 16-character hex number.
            if (sbCardHex != null && sbCardHex.size > 16) {
                val cardNumber = BytesUtils.bytesToHexString(sbCardHex.copyOfRange(8, 16))
                // Hex characters 4 to 7 select the type: "6604" gives CARD_LCT_STUDENT, "6605"
                // gives CARD_LCT_OLD, and any other "66.." gives CARD_LCT_NORMAL. Any other value
                // leaves cardType at -1, so the bank stage is tried next.
                val subSequence =
                    cardNumber.subSequence(4, 8).toString()
                if (subSequence == "6604") {
                    cardType = StatusCode.CARD_LCT_STUDENT.code
                } else if (subSequence == "6605") {
                    cardType = StatusCode.CARD_LCT_OLD.code
                } else if (subSequence.startsWith("66")) {
                    cardType = StatusCode.CARD_LCT_NORMAL.code
                }
                if (cardType != -1) {
                    if (cardNumber.isNotEmpty()) {
                        sendState(StatusCode.READCARD_SUCCESS.code, "其他类型卡类型，解码完成")
                        resetSam()
                        handler.post {
                            listener?.onReadICCardSuccess(cardNumber, cardType)
                        }
                        return
                    }
                }
            }
        }
        // 银行卡读取
        if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_BANK) && cardType == -1) {
            // A negative result means the bank application was not selected, and the card falls
            // through to the raw callback.
            val flag = pbocUtil.pbocAppSelect()
            if (flag >= 0) {
                cardType = StatusCode.CARD_BANK.code
                // The certificate map is sent with the transaction detail added under
                // "transDetail" and serialised to JSON. If serialisation fails, an empty string is
                // delivered instead.
                val mutableMap = pbocUtil.pbocCertificateNum()
                //加入流水明细
                mutableMap["transDetail"] = pbocUtil.pbocGetTransDetail()
                //存json格式
                val jsonStr = try {
                    JsonUtils.gson.toJson(mutableMap)
                } catch (e: Exception) {
                    LogUtils.e("JsonUtils", "" + e.message)
                    ""
                }
                if (mutableMap.isNotEmpty()) {
                    sendState(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                    resetSam()
                    handler.post {
                        listener?.onReadICCardSuccess(jsonStr, cardType)
                    }
                } else {
                    sendState(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                }
                // Once the bank application has been selected, the method ends here whatever the
                // outcome, without the generic fallback.
                return
            }
        }
        // No enabled reader recognised the card, so the module is reset and the raw poll reply is
        // passed on.
        resetSam()
        handler.post {
            listener?.onAPDUFindCardSuccess(cmd)
        }

    }


    /**
     * icNumber is only read by the AUTH_PBOC branch. The three passport fields are set by the
     * passport overload of startPassportRead and compared with passportData for the cache check.
     */
    var icNumber = ""
    var documentNumber = ""
    var dateOfBirth = ""
    var dateOfExpiry = ""

    /**
     * 开启循环任务寻卡
     */
    fun startFindCardLoop() {
        // Does nothing after a stop or once USB is closed, and never starts a second loop while
        // the previous task is still running.
        if (stopped || !Constant.OPEN_USB) return
        if (readTask != null) {
            if (readTask?.isDone == false) return
        }
        // Each loop handles one card and then ends; the finally block schedules the next loop,
        // except for passports.
        readTask = executor.submit(Runnable {
            // 开始寻卡流程
            var cmd: Pair<Int, ByteArray> = Pair(0, ByteArray(0))
            try {
                // 移动卡状态变化时重新设置
                if (lastMoveCardState != Constant.isNeedMoveCard) {
                    // The move-card command, which has a 1000 ms timeout, is resent only when
                    // Constant.isNeedMoveCard differs from the last value applied, not on every
                    // loop.
                    lastMoveCardState = Constant.isNeedMoveCard
                    setMoveCard(Constant.isNeedMoveCard)
                }
                sendState(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)
                // Polls about every 100 ms plus the poll's own read time, until a card type other
                // than 0 appears or the reader is stopped.
                while (true) {
                    cmd = pollFindCard()
                    // 休眠防止太快
                    Thread.sleep(100)
                    if (cmd.first != 0 || stopped) {
                        break
                    }
                }
                // A stop ends the task here. The finally block still calls findCardAgain, which
                // checks stopped and schedules nothing.
                if (cmd.first == 0 || stopped) return@Runnable
                LogUtils.i("readcard", "" + cmd.first)
                sendState(
                    StatusCode.FIND_CARD_SUCCESS.code,
                    StatusCode.FIND_CARD_SUCCESS.msg + cmd.first
                )
                // 按卡类型分发
                when (cmd.first) {
                    // M1卡
                    4 -> {
                        // Resets cardType so no type from a previous card remains.
                        cardType = -1
                        resetSam()
                        handler.post {
                            listener?.onAPDUFindCardSuccess(cmd.second)
                        }
                    }
                    // 其他卡类型处理
                    1 -> {
                        handleCardFound(cmd.second)
                    }
                    // 护照
                    200 -> {
                        // Type 200 only comes from pollFindCard when autoDetect is on and
                        // selectAppApdu succeeds.
                        startPassportRead()
                    }
                    // IC芯片
                    3 -> {
                        // cmd.second starts at the type byte, so byte 1 is the number length.
                        // Example: a length of 4 takes bytes 2 to 5 and yields 8 hex characters.
                        val length = cmd.second[1].toInt() and 0xFF
                        val icNum = BytesUtils.bytesToHexString(
                            cmd.second.copyOfRange(2, length + 2)
                        )
                        resetSam()
                        handler.post {
                            listener?.onReadICCardSuccess(icNum, StatusCode.CARD_IC.code)
                        }
                    }
                    // 读取UID成功则读取身份证
                    2 -> {
                        // Goes on to the ID-card read only when the UID reply is exactly 10 bytes
                        // ending in 90 00. Otherwise the raw poll bytes go to the listener without
                        // a reset.
                        val uidCmd = SamUsbDevice.init.sendAPDUWithReturn(NFcCmd.CMD_READ_UUID)
                        if (uidCmd != null && uidCmd.size == 10 && uidCmd[uidCmd.size - 2] == 0x90.toByte() && uidCmd[uidCmd.size - 1] == 0x00.toByte()) {
                            startIdCardRead()
                        } else {
                            handler.post {
                                listener?.onAPDUFindCardSuccess(cmd.second)
                            }
                        }
                    }
                    else -> {}
                }
            } catch (e: Exception) {
                // Any exception in the loop is reported as a read failure; the finally block still
                // schedules the next poll.
                sendState(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
            } finally {
                // 护照在读取结束后（PassportTaskCallback）再寻卡
                if (cmd.first != 200) findCardAgain()
            }
        })
    }

    /** 一张卡处理完后，过 1 秒再开始寻卡，直到停止读卡 */
    fun findCardAgain() {
        // The delayed message is handled on the main thread by START_LOOP_FINDCARD, which calls
        // startFindCardLoop and submits a new task to the executor. readCardStop removes a pending
        // restart.
        if (!stopped) handler.sendEmptyMessageDelayed(START_LOOP_FINDCARD, 1000)
    }

    /**
     * 轮询寻卡、、
     */
    fun pollFindCard(): Pair<Int, ByteArray> {
        // Writes the poll command once, then reads up to three 64-byte replies with a 500 ms
        // timeout each. It keeps reading while the reply is all zero or lacks the expected header.
        // It returns (0, empty) when no card is found or anything throws, including a reply too
        // short to index.
        try {
            var cmd = IdCardProtocol.fingerprintAltApdu
            SamUsbDevice.init.write(
                cmd,
                IdCardProtocol.fingerprintAltApdu.size
            )
            var count = 0
            var findCard: ByteArray
            do {
                // 执行并读取
                findCard = SamUsbDevice.init.readSAM(64, 500)
                count += 1
            } while ((BytesUtils.isByteArrayAllZero(findCard) || !IdCardProtocol
                    .hasAltHeader(findCard)) && count < 3
            )
            LogUtils.i("" + BytesUtils.bytesToHexString(findCard))
            // 成功寻卡
            if (findCard[9] == 0x90.toByte()) {
                // This is a local variable that shadows the cardType field; the poll does not
                // change the field.
                var cardType = findCard[10].toInt() and 0xFF
                // 类型为1或2时，应用选择成功则按200处理
                if (cardType == 0x01 || cardType == 0x02) {
                    if (autoDetect) {
                        val appDetect = SamUsbDevice.init
                            .sendAPDUWithReturn(IdCardProtocol.selectAppApdu, 200)
                            ?: ByteArray(2)
                        // A null reply becomes two zero bytes, which never matches 90 00, so the
                        // type stays 1 or 2.
                        if (appDetect[0] == 0x90.toByte() && appDetect[1] == 0x00.toByte()) {
                            cardType = 200;
                        }
                    }
                }
                // Keeps bytes 10 to size-2 and drops the last byte. Example: a 64-byte reply
                // yields indices 10 to 62, 53 bytes, with the type byte at index 0.
                val cardData = findCard.copyOfRange(10, findCard.size - 1)
                return Pair(cardType, cardData)
            }
        } catch (e: Exception) {
            LogUtils.e("" + e.message)
        }
        return Pair(0, ByteArray(0))
    }


    /**
     * 读取卡号
     */
    open fun readCardNumber(): String {
        // Resets the card and accepts the reply only when bytes 9 to 11 are 0x90, 0x05 and 0x00. A
        // byte-12 value of 0x21 with a non-empty samCode sends an extra frame built from samCode,
        // and 0x10 sends two more frames. Any mismatch or exception returns an empty string.
        try {
            val cardReset = SamUsbDevice.init
                .sendAndReadSAM(IdCardProtocol.cardResetApdu, 64, 600)
            if (cardReset[9] == 0x90.toByte() && cardReset[10] == 0x05.toByte() && cardReset[11] == 0x00.toByte()) {
                if (cardReset[12] == 0x21.toByte() && Constant.samCode.isNotEmpty()) {
                    val change =
                        IdCardProtocol.buildFrame(byteArrayOf(0x12, 0xFD.toByte()) + Constant.samCode)
                    SamUsbDevice.init.sendAndReadSAM(change, 64, 100)
                }
                if (cardReset[12] == 0x10.toByte()) {
                    val sleep = IdCardProtocol.buildFrame(byteArrayOf())
                    SamUsbDevice.init.sendAndReadSAM(sleep, 64, 100)
                    val wake = IdCardProtocol.buildFrame(byteArrayOf())
                    SamUsbDevice.init.sendAndReadSAM(wake, 64, 100)
                }
                return IdCardProtocol.readSamId(cardReset)
            }
        } catch (e: Exception) {
            // 读取失败时返回空字符串
        }
        return ""
    }

    /**
     * 核实校验M1卡密码
     */
    fun authM1Sector(dataSector: ByteArray): Boolean {
        // Checks for an M1 card and authenticates a sector with the 8 bytes passed in. It needs
        // USB open, and the poll reply must show 0x90 at index 9 and type 0x04 at index 10. Move
        // mode is turned off for the exchange and restored in finally.
        try {
            if (!Constant.OPEN_USB) {
                sendState(StatusCode.M1_PSW_FAIL.code, StatusCode.USB_NOINTERFACE_CODE.msg)
                return false
            }
            // 先关闭移动模式
            if (Constant.isNeedMoveCard) {
                setMoveCard(false)
            }
            var cmd = IdCardProtocol.fingerprintAltApdu
            var findCard = SamUsbDevice.init.sendAndReadSAM(cmd, 64, 100)
            LogUtils.i("" + BytesUtils.bytesToHexString(findCard))
            // A reply shorter than 11 bytes throws here, which the catch reports as M1_ERROR.
            if (!(findCard[9] == 0x90.toByte() && findCard[10] == 0x04.toByte())) {
                sendState(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                sendState(StatusCode.M1_PSW_FAIL.code, StatusCode.M1_PSW_FAIL.msg)
                sendState(StatusCode.READCARD_FAILE.code, StatusCode.FIND_CARD_FAIL.msg)
                return false
            }
            sendState(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
            // 获取认证指令并发送
            cmd = IdCardProtocol
                .buildAltFrame(byteArrayOf() + dataSector)
            findCard = SamUsbDevice.init.sendAndReadSAM(cmd, 64, 200)
            if (!(findCard.size >= 10 && findCard[9] == 0x90.toByte())) {
                sendState(StatusCode.M1_PSW_FAIL.code, StatusCode.M1_PSW_FAIL.msg)
                sendState(StatusCode.READCARD_FAILE.code, "")
                return false
            }
            return true
        } catch (e: Exception) {
            sendState(StatusCode.M1_ERROR.code, StatusCode.M1_ERROR.msg + e.message)
            sendState(StatusCode.READCARD_FAILE.code, "")
            return false
        } finally {
            // Runs on every exit, so a failed or thrown authentication still re-applies move mode
            // when it is configured.
            if (Constant.isNeedMoveCard) {
                // 复原一下移动的状态
                setMoveCard(Constant.isNeedMoveCard)
            }
        }
    }

    /**
     * 设置移动模式
     */
    fun setMoveCard(open: Boolean) {
        // Sends the move-mode frame and waits up to 1000 ms for the reply.
        val frame = if (open) IdCardProtocol.buildAltFrame(byteArrayOf())
        else IdCardProtocol.buildAltFrame(byteArrayOf())
        SamUsbDevice.init.sendAndReadSAM(frame, 64, 1000)
    }

    /**
     * 恢复复位
     */
    fun resetSam() {
        // Does nothing once USB is closed; otherwise it sends the reset frame with a short 50 ms
        // timeout.
        if (!Constant.OPEN_USB) return
        val cmd = IdCardProtocol.buildAltFrame(byteArrayOf())
        SamUsbDevice.init.sendAndReadSAM(cmd, 64, 50)
    }

    /**
     * 发送读取信息
     */
    fun sendState(code: Int, str: String) {
        // Safe to call from any thread in the sense that it only queues a message. The listener
        // sees states in order on the main thread, interleaved with the other handler messages.
        LogUtils.i("readcard", "" + str)
        val msg = handler.obtainMessage()
        msg.what = READCARD_STATE
        val bundle = Bundle()
        bundle.putInt("code", code)
        bundle.putString("str", str)
        msg.data = bundle
        handler.sendMessage(msg)
    }

    /**
     * This USB reader does nothing on socket or BLE callbacks.
     */
    override fun onSocketStart() {
    }

    override fun onSocketClosed() {

    }

    override fun closeOrOpenAutoFindCard(open: Boolean) {

    }


    override fun initReader(
        context: Context,
        appid: String,
        device: File,
        baudrate: Int,
        ip: String,
        port: Int,
        initListener: InitListener,
    ) {
        // Initialisation is left entirely to CardReader.
        super.initReader(context, appid, device, baudrate, ip, port, initListener)
    }

    override fun startCardRead(context: Context, readCardListener: ReadCardListener) {
        super.startCardRead(context, readCardListener)
    }

    override fun startReadCardWithIntent(context: Context, intent: Intent, readCardListener: ReadCardListener) {
        super.startReadCardWithIntent(context, intent, readCardListener)
    }

    /**
     * The only shown entry that starts polling. It stores the access values and listener, turns on
     * passport detection, clears stopped, then starts the loop.
     */
    override fun startPassportRead(
        context: Context,
        intent: Intent,
        documentNumberStr: String,
        dateOfBirthStr: String,
        dateOfExpiryStr: String,
        readCardListener: ReadCardListener,
    ) {
        super.startPassportRead(
            context,
            intent,
            documentNumberStr,
            dateOfBirthStr,
            dateOfExpiryStr,
            readCardListener
        )
        documentNumber = documentNumberStr
        dateOfBirth = dateOfBirthStr
        dateOfExpiry = dateOfExpiryStr
        listener = readCardListener
        // 寻到的卡先按护照检测（pollFindCard）
        autoDetect = true
        stopped = false
        startFindCardLoop()
    }

    /**
     * Used by pbocUtil; a null device reply becomes an empty array.
     */
    override fun transceive(data: ByteArray): ByteArray {
        return SamUsbDevice.init.sendAPDUWithReturn(data) ?: byteArrayOf()
    }

    /**
     * Writes to an M1 block. Input must be 10 to 25 bytes: bytes 0 to 7 are the authentication
     * data, and the frame payload is 0x22, 0x00, byte 0, byte 8, then bytes 9 onward. Example: 25
     * bytes give 16 trailing bytes and a 20-byte payload.
     */
    override fun readCardWithFlow(
        byteArray: ByteArray,
        readCardListener: ReadCardListener,
        intent: Intent?,
    ) {
        listener = readCardListener
        // The second lambda receives any exception from the block and reports it as M1_ERROR and
        // READCARD_FAILE.
        RxLifeScope().launch({
            sendState(StatusCode.M1_WRITE_START.code, StatusCode.M1_WRITE_START.msg)
            withContext(Dispatchers.IO) {
                val apdu = byteArray
                if (apdu.size !in 10..25) {
                    sendState(StatusCode.M1_WRITE_FAIL.code, StatusCode.M1_WRITE_FAIL.msg)
                    sendState(StatusCode.READCARD_FAILE.code, StatusCode.LOCAL_DATA_ERROR.msg)
                    return@withContext
                }
                val cmd = IdCardProtocol
                    .buildAltFrame(byteArrayOf(0x22, 0x00, apdu[0], apdu[8]) + apdu.copyOfRange(9, apdu.size))
                // The write is tried first without authentication; only a bad status triggers
                // authM1Sector and one retry of the same frame.
                var read = SamUsbDevice.init.sendAndReadSAM(cmd, 64, 200)
                if (!(read.size >= 10 && read[9] == 0x90.toByte())) {
                    if (!authM1Sector(apdu.copyOfRange(0, 8))) {
                        return@withContext
                    }
                    read = SamUsbDevice.init.sendAndReadSAM(cmd, 64, 200)
                    if (!(read.size >= 10 && read[9] == 0x90.toByte())) {
                        sendState(StatusCode.M1_WRITE_FAIL.code, StatusCode.M1_WRITE_FAIL.msg)
                        sendState(StatusCode.READCARD_FAILE.code, "")
                        return@withContext
                    }
                }
                sendState(StatusCode.M1_WRITE_SUCCESS.code, StatusCode.M1_WRITE_SUCCESS.msg)
                sendState(StatusCode.READCARD_SUCCESS.code, "")
            }
        }, { e ->
            sendState(StatusCode.M1_ERROR.code, StatusCode.M1_ERROR.msg + e.message)
            sendState(StatusCode.READCARD_FAILE.code, "" + e.message)
        })
    }

    /**
     * Reads one M1 block. It needs exactly 9 bytes: bytes 0 to 7 authenticate and the last byte
     * goes into the frame. The 16 data bytes are taken from reply indices 10 to 25, so a shorter
     * reply throws into the error handler.
     */
    override fun readCardByBytes(
        byteArray: ByteArray,
        readCardListener: ReadCardListener,
        intent: Intent?,
    ) {
        listener = readCardListener
        RxLifeScope().launch({
            sendState(StatusCode.M1_READ_START.code, StatusCode.M1_READ_START.msg)
            withContext(Dispatchers.IO) {
                if (byteArray.size != 9) {
                    sendState(StatusCode.M1_READ_FAIL.code, StatusCode.M1_READ_FAIL.msg)
                    sendState(StatusCode.READCARD_FAILE.code, StatusCode.LOCAL_DATA_ERROR.msg)
                    return@withContext
                }
                var cmd = IdCardProtocol
                    .buildAltFrame(byteArrayOf(0x21, 0x00, byteArray.first(), byteArray.last()))
                var read = SamUsbDevice.init.sendAndReadSAM(cmd, 64, 200)
                if (!(read.size >= 10 && read[9] == 0x90.toByte())) {
                    if (!authM1Sector(byteArray.copyOfRange(0, 8))) {
                        return@withContext
                    }
                    read = SamUsbDevice.init.sendAndReadSAM(cmd, 64, 200)
                    if (!(read.size >= 10 && read[9] == 0x90.toByte())) {
                        sendState(StatusCode.M1_READ_FAIL.code, StatusCode.M1_READ_FAIL.msg)
                        sendState(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                        return@withContext
                    }
                }
                val data = read.copyOfRange(10, 10 + 16)
                sendState(StatusCode.M1_READ_SUCCESS.code, BytesUtils.bytesToHexString(data))
                // The result goes to the readCardListener parameter directly, not the listener
                // field, on the main thread; its hex also appears as the state message.
                handler.post {
                    readCardListener.onResultM1Data(data)
                }
            }
        }, { e ->
            sendState(StatusCode.M1_ERROR.code, StatusCode.M1_ERROR.msg + e.message)
            sendState(StatusCode.READCARD_FAILE.code, "" + e.message)
        })
    }

    /**
     * Needs exactly 14 bytes. The frame is bytes 0 to 1 followed by bytes 8 to 13, an 8-byte
     * payload; bytes 0 to 7 authenticate if the first attempt fails.
     */
    override fun readCardWithMode(
        byteArray: ByteArray,
        readCardListener: ReadCardListener,
        intent: Intent?,
    ) {
        listener = readCardListener
        RxLifeScope().launch({
            sendState(StatusCode.M1_UPPSW_START.code, StatusCode.M1_UPPSW_START.msg)
            withContext(Dispatchers.IO) {
                if (byteArray.size != 14) {
                    sendState(StatusCode.M1_UPPSW_FAIL.code, StatusCode.M1_UPPSW_FAIL.msg)
                    sendState(StatusCode.READCARD_FAILE.code, StatusCode.LOCAL_DATA_ERROR.msg)
                    return@withContext
                }
                val frame = byteArrayOf() + byteArray.copyOfRange(0, 2)
                var cmd = IdCardProtocol
                    .buildAltFrame(frame + byteArray.copyOfRange(8, byteArray.size))
                var read = SamUsbDevice.init.sendAndReadSAM(cmd, 64, 200)
                if (!(read.size >= 10 && read[9] == 0x90.toByte())) {
                    if (!authM1Sector(byteArray.copyOfRange(0, 8))) {
                        return@withContext
                    }
                    // 重新执行指令
                    read = SamUsbDevice.init.sendAndReadSAM(cmd, 64, 200)
                    if (!(read.size >= 10 && read[9] == 0x90.toByte())) {
                        sendState(StatusCode.M1_UPPSW_FAIL.code, StatusCode.M1_UPPSW_FAIL.msg)
                        sendState(StatusCode.READCARD_FAILE.code, "")
                        return@withContext
                    }
                }
                sendState(StatusCode.M1_UPPSW_SUCCESS.code, StatusCode.M1_UPPSW_SUCCESS.msg)
                sendState(StatusCode.READCARD_SUCCESS.code, "")
            }
        }, { e ->
            sendState(StatusCode.M1_ERROR.code, StatusCode.M1_ERROR.msg + e.message)
            sendState(StatusCode.READCARD_FAILE.code, "" + e.message)
        })
    }

    /**
     * Removes queued state messages, posted callbacks and any scheduled loop restart. A running
     * poll task sees stopped at its next check and exits.
     */
    override fun readCardStop() {
        listener = null
        stopped = true
        // 移除全部消息
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Always reports not reading, whatever the loop is doing.
     */
    override fun isReading(): Boolean {
        return false
    }

    /**
     * Setting OPEN_USB to false makes startFindCardLoop, resetSam, authM1Sector and
     * sendAPDUWithReturn return early.
     */
    override fun readCardReleaseDestory() {
        Constant.OPEN_USB = false
        SamUsbDevice.init.close()
    }

    override fun onReaderReady() {
    }

    override fun onCardReset() {
    }

    /**
     * Returns null instead of touching the device when USB is closed.
     */
    override fun sendAPDUWithReturn(cmd: ByteArray, timeOut: Int): ByteArray? {
        if (Constant.OPEN_USB)
            return SamUsbDevice.init.sendAPDUWithReturn(
                cmd,
                timeOut
            )
        return null
    }

    override fun changeBleName(name: String, callBack: (Boolean, String) -> Unit) {
    }

    override fun getBLEVoltage(callBack: (String) -> Unit) {

    }

    /** 护照读取库的日志写入 SDK 日志 */
    class TalvaDexLogCallback : TalvaDexUtil.LogCallback {
        /**
         * Forwards each library log line under the "readPassportData" tag.
         */
        override fun onLog(msg: String) {
            LogUtils.i("readPassportData", msg)
        }
    }

    /** 护照读取结果：成功时保存并交给主线程回调，失败时上报读卡失败 */
    class PassportTaskCallback(private val reader: SamCardReader) : TalvaDexUtil.TaskCallback {
        /**
         * Stores the result so a later matching request is served from the cache. The empty
         * PASSPOR_DATA message makes the handler deliver passportData because autoDetect is on.
         */
        override fun onSuccess(data: TalvaDexData) {
            data.duration = SystemClock.elapsedRealtime() - reader.startTime
            reader.passportData = data
            reader.sendState(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
            reader.handler.sendEmptyMessage(PASSPOR_DATA)
            reader.findCardAgain()
        }

        /**
         * passportData was cleared before the read started, so a failure leaves nothing for the
         * cache. The next poll is still scheduled.
         */
        override fun onFailure(msg: String) {
            reader.sendState(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg + "，" + msg)
            reader.findCardAgain()
        }
    }

    /**
     * Distinct values for msg.what, which the handler lambda dispatches on.
     */
    private companion object {
        const val START_LOOP_FINDCARD = 1001
        const val PASSPOR_DATA = 1002
        const val ICNUMBER_DATA = 1003
        const val AUTH_PBOC = 1004
        const val READCARD_STATE = 1005
    }
}
