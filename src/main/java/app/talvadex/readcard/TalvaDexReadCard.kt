/*
 * Reads passport chips through a remote decoding service over a socket, relaying card commands
 * between that service and a local reader. After the socket opens, onSocketOK logs in if no token
 * is cached, then hands off to the subclass's startRead, which is expected to call
 * readPassportMessages or readPassportFiles. Either read method sends a start request, then loops
 * on server messages until it gets a result, an error, or 12 seconds pass. Card I/O goes through
 * the ApduTransmitter the caller supplies. Outcomes go to readCardListener only through
 * mainHandler, so listener callbacks always run on the main thread.
 */
package app.talvadex.readcard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.text.TextUtils
import app.http.util.CommandBuilder
import app.http.util.SocketManager
import com.vallerex.bean.TalvaDexData
import com.vallerex.bean.SDKMsgBean
import com.vallerex.bean.isBusy
import com.vallerex.bean.isOutTime
import com.vallerex.bean.isTokenExpired
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.MsgTypeEnums
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.listener.SocketDataListener
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.JsonUtils
import com.vallerex.utils.LogUtils
import app.nfc.apdu.CardReader
import app.idcard.reader.IdCardReader
import net.sf.scuba.smartcards.CommandAPDU as CommandApdu
import net.sf.scuba.smartcards.ResponseAPDU as ResponseApdu
import org.jmrtd.Util as KeyDerivation
import org.jmrtd.protocol.DESedeSecureMessagingWrapper as SecureChannel
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.charset.Charset
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Most interface callbacks are empty or just delegate to the interface's default; the working path
 * is onSocketOK, then startRead, then one of the two read loops. passportData and startTime are
 * shared by both loops and are reset at the start of each, so only one read should run at a time.
 */
open class TalvaDexReadCard : SocketDataListener, CardReader {

    val logTag: String = "TalvadexReadCardParent"

    /**
     * 读卡回调
     */
    var readCardListener: ReadCardListener? = null

    /**
     * ebTake值
     */
    var ebTake: Int = 0

    /**
     * 多线程
     */
    val executor = Executors.newSingleThreadExecutor()

    /**
     * 读卡 task
     */
    @Volatile
    var readTask: Future<*>? = null

    /**
     * EPass数据
     */
    var passportData: TalvaDexData? = null

    /**
     * Starts true and is set true again by readCardStop and by a failed login; nothing shown here
     * sets it back to false.
     */
    @Volatile
    var stopped: Boolean = true

    override fun readCardByBytes(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {

    }

    override fun onSocketStart() {

    }

    override fun startCardRead(context: Context, readCardListener: ReadCardListener) {
        super.startCardRead(context, readCardListener)
    }

    override fun startReading(context: Context, readCardListener: ReadCardListener) {
        super.startReading(context, readCardListener)
    }

    override fun sendAPDUWithReturn(apdu: ByteArray, timeout: Int): ByteArray? {
        return null
    }

    /**
     * Runs when the socket connects. It logs in only when no token is stored, so a cached token
     * skips straight to startRead. Any login failure closes the socket and reports it as a read
     * failure.
     */
    override fun onSocketOK() {
        var isLogin = true
        var loginError = ""
        // An empty token means registration has not happened, or its result was not kept; the
        // device id is sent first and login() then waits for the server's answer.
        if (SpManager.getToken().isEmpty()) {
            //发送登录信息
            SocketManager.instance.sendMessage(CommandBuilder.cmdRegist(SpManager.getDeviceId()))
            //登录结果获取
            val loginResult = SocketManager.instance.login()
            // login() returns a pair of success flag and error text; the text is appended to the
            // failure message shown to the listener.
            isLogin = loginResult.first
            loginError = loginResult.second
        }

        if (isLogin) {
            //开始读卡
            startRead()

        } else {
            // The socket is closed before the failure is reported, so no further server messages
            // reach this reader.
            SocketManager.instance.close()
            notifyStatus(StatusCode.READCARD_FAILE.code, "读卡失败，$loginError")
            stopped = true
        }

    }

    /**
     * 由子类实现
     */
    open fun startRead() {
        // The base class has no reading strategy, so a subclass that does not override this fails
        // as soon as the socket login succeeds.
        throw NullPointerException()
    }

    /**
     * These three MRZ fields must be set before either read method runs. readPassportMessages
     * sends them to the server as they are, while readPassportFiles appends check digits and sends
     * them to the card.
     */
    var documentNumber: String = ""
    var dateOfBirth: String = ""
    var dateOfExpiry: String = ""

    override fun startPassportRead(context: Context, intent: Intent, documentNumberStr: String, dateOfBirthStr: String, dateOfExpiryStr: String, readCardListener: ReadCardListener) {
        super.startPassportRead(context, intent, documentNumberStr, dateOfBirthStr, dateOfExpiryStr, readCardListener)
    }

    override fun onSocketClosed() {

    }

    override fun checkFP(type: Byte, time: Long) {

    }

    override fun closeOrOpenAutoFindCard(isOpen: Boolean) {

    }

    override fun onReaderReady() {

    }

    /**
     * All three socket error callbacks report the same READCARD_FAILE code and differ only in the
     * text, so a listener can only tell them apart by the message string.
     */
    override fun onSocketError(type: Int) {
        notifyStatus(StatusCode.READCARD_FAILE.code, "socket异常")
    }

    override fun onSocketReadError() {
        notifyStatus(StatusCode.READCARD_FAILE.code, "socket读取异常")
    }

    override fun onSocketWriteError() {
        notifyStatus(StatusCode.READCARD_FAILE.code, "socket写入异常")
    }

    override fun startReadCardWithIntent(context: Context, intent: Intent, readCardListener: ReadCardListener) {
        super.startReadCardWithIntent(context, intent, readCardListener)
    }

    override fun isReading(): Boolean {
        return false
    }


    override fun onCardReset() {

    }

    override fun readCardReleaseDestory() {

    }

    /**
     * Closing the socket makes any running read loop stop getting messages; that loop still runs
     * until its own 12 second limit before reporting.
     */
    override fun readCardStop() {
        stopped = true
        SocketManager.instance.close()
    }

    override fun readCardWithFlow(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {

    }

    override fun readCardWithMode(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {

    }
    /**
     * Reset at the start of each read. It serves both as the 12 second deadline for the message
     * loop and as the origin for the duration recorded on success.
     */
    var startTime: Long = SystemClock.elapsedRealtime()

    override fun initReader(context: Context, appid: String, device: File, baudrate: Int, ip: String, port: Int, initListener: InitListener) {
        super.initReader(context, appid, device, baudrate, ip, port, initListener)

    }

    override fun initReaderNet(context: Context, appid: String, ip: String, port: Int, initListener: InitListener) {
        super.initReaderNet(context, appid, ip, port, initListener)
    }

    override fun getBLEVoltage(callBack: (voltage: String) -> Unit) {

    }

    override fun changeBleName(name: String, callBack: (Boolean, String) -> Unit) {

    }

    /**
     * Server-driven read: the server decides which card commands to run, and this method executes
     * each one through listener and returns the result tagged with the message uid. The loop ends
     * on resultOk or resultFail, on a bad code or a token, busy or timeout message, on an
     * exception while handling a message, or after 12 seconds. Success requires passportData to be
     * non-null when the loop exits.
     */
    fun readPassportMessages(listener: ApduTransmitter) {
        passportData = null
        startTime = SystemClock.elapsedRealtime()

        try {
            // 发送护照信息到远端，然后循环处理远端消息
            val baseDataMap = HashMap<String, Any>()
            // The start request carries the MRZ fields and token; the server uses these to drive
            // the chip session.
            baseDataMap["type"] = MsgTypeEnums.startTalvadex.typeName
            baseDataMap["documentNumberStr"] = this.documentNumber
            baseDataMap["dateOfBirthStr"] = this.dateOfBirth
            baseDataMap["dateOfExpiryStr"] = this.dateOfExpiry
            baseDataMap["isPassportPhoto"] = Constant.isPassportPhoto()
            baseDataMap["decodePhotoType"] = 2
            baseDataMap["token"] = SpManager.getToken()
            val sdkCode = CommandBuilder.getSdkCode()
            if (sdkCode != null) baseDataMap["sdkCode"] = sdkCode

            // If serialization fails, the empty string is still sent, and the loop then waits out
            // the 12 seconds unless the server answers anyway.
            var sendMsgStr = ""
            try {
                sendMsgStr = JsonUtils.gson.toJson(baseDataMap)
            } catch (e: Exception) {
                LogUtils.e("JsonUtils", "数据解析错误： " + e.message)
            }
            SocketManager.instance.sendMessage(sendMsgStr)

            // finished is set only by the outer catch; every normal exit uses break.
            var finished = false
            do {
                // An empty read leaves the body skipped, so the loop keeps polling until the
                // deadline. In Kotlin, continue in a do-while still evaluates the while condition,
                // so skipped messages cannot extend past 12 seconds.
                val result = SocketManager.readSocketText(0)
                if (result.isNotEmpty()) {
                    try {
                        var sdkMsgBean: SDKMsgBean? = null
                        try {
                            sdkMsgBean = JsonUtils.gson.fromJson(result, SDKMsgBean::class.java)
                        } catch (e: Exception) {
                            LogUtils.e("JsonUtils", "数据解析错误： " + e.message)
                        }
                        // An unparseable message is ignored rather than ending the read.
                        if (sdkMsgBean == null) continue

                        val msg = sdkMsgBean.msg
                        // A token-expired, busy or timeout text ends the loop with passportData
                        // still null, which is later reported as 解码失败.
                        if (!TextUtils.isEmpty(msg) && (isTokenExpired(msg) || isBusy(msg) || isOutTime(msg))) {
                            LogUtils.e(logTag, "护照解码异常: ---> $msg")
                            break
                        }
                        val code = sdkMsgBean.code ?: ""
                        // A missing code is accepted; only a present code other than "00" aborts.
                        // Example: code "01" breaks, while null or "" falls through to the type
                        // dispatch.
                        if (!TextUtils.isEmpty(code) && code != "00") {
                            LogUtils.e(logTag, "护照解码异常: ---> $msg")
                            break
                        }

                        val type = sdkMsgBean.type
                        when {
                            // Single relayed command: the server's bytes go to the card unchanged,
                            // with a 10 second limit.
                            type == MsgTypeEnums.sendApdu.typeName -> {
                                val responseBytes = sdkMsgBean.data
                                val rspData: ByteArray? = listener.transmit(responseBytes, 10000)
                                // When the card gives no response, nothing is sent back, and the
                                // loop waits for the next server message or the deadline.
                                if (rspData != null) {
                                    baseDataMap.clear()
                                    baseDataMap["type"] = MsgTypeEnums.apduResponse.typeName
                                    baseDataMap["uid"] = sdkMsgBean.uid
                                    baseDataMap["data"] = rspData
                                    baseDataMap["token"] = SpManager.getToken()
                                    val sdkCodeResp = CommandBuilder.getSdkCode()
                                    if (sdkCodeResp != null) baseDataMap["sdkCode"] = sdkCodeResp
                                    var responseMsg = ""
                                    try {
                                        responseMsg = JsonUtils.gson.toJson(baseDataMap)
                                    } catch (e: Exception) {
                                        LogUtils.e("JsonUtils", "数据解析错误： " + e.message)
                                    }
                                    SocketManager.instance.sendMessage(responseMsg)
                                }
                            }
                            // This type is accepted but needs no action here.
                            type == MsgTypeEnums.talvaDexKeySeed.typeName -> {
                                // 无需处理
                            }
                            // Batch relay: each non-empty command is sent in order and each
                            // non-null response is collected. A failure mid-batch still replies
                            // with the responses gathered so far.
                            type == MsgTypeEnums.startTalvaDexImage2.typeName -> {
                                val apduList = ArrayList<ByteArray>()
                                try {
                                    val dataList = sdkMsgBean.dataMulti
                                    if (dataList != null) {
                                        for (item in dataList) {
                                            if (item.isNotEmpty()) {
                                                val apdu: ByteArray? = listener.transmit(item, 10000)
                                                // Null responses are dropped, so the reply list can
                                                // be shorter than the request list and no longer
                                                // line up with it index by index.
                                                if (apdu != null) apduList.add(apdu)
                                            }
                                        }
                                    }
                                } catch (e: Exception) {
                                    // 出错时仍返回已读取的数据
                                }
                                // baseDataMap is reused across messages; clearing it first keeps
                                // fields from the start request, such as the MRZ values, out of
                                // the reply.
                                baseDataMap.clear()
                                baseDataMap["type"] = MsgTypeEnums.apduResponseMulti.typeName
                                baseDataMap["uid"] = sdkMsgBean.uid
                                baseDataMap["dataMulti"] = apduList
                                baseDataMap["token"] = SpManager.getToken()
                                val sdkCode3 = CommandBuilder.getSdkCode()
                                if (sdkCode3 != null) baseDataMap["sdkCode"] = sdkCode3
                                var responseMsg = ""
                                try {
                                    responseMsg = JsonUtils.gson.toJson(baseDataMap)
                                } catch (e: Exception) {
                                    LogUtils.e("JsonUtils", "数据解析错误： " + e.message)
                                }
                                SocketManager.instance.sendMessage(responseMsg)
                            }
                            // Here the server supplies a key seed and send sequence counter, and
                            // this side runs the secure-messaging read of one file locally. It
                            // selects the file, checks an 8-byte header, then reads the rest in
                            // blocks, sending the whole file back as a single response.
                            type == MsgTypeEnums.startTalvaDexImage.typeName -> {
                                var resultData = byteArrayOf()
                                try {
                                    val keySeed = sdkMsgBean.data
                                    // ENC 模式
                                    val ksEnc = KeyDerivation.deriveKey(keySeed, 1)
                                    // MAC 模式
                                    val ksMac = KeyDerivation.deriveKey(keySeed, 2)

                                    // MAC checking is turned off. The counter starts from the
                                    // server's ssc, so every wrap and unwrap must follow the exact
                                    // order the card sees, or later responses will not decrypt.
                                    val eMrtdService = SecureChannel(ksEnc, ksMac, 65536, false, sdkMsgBean.ssc)

                                    //选择应用
                                    val selectApdu = "00A4020C020102"
                                    // The command is built from hex and wrapped, so the card only
                                    // ever receives the protected form.
                                    val cApdu = CommandApdu(BytesUtils.hexStringToBytes(selectApdu))
                                    val sApdu = eMrtdService.wrap(cApdu)
                                    // A null card response would make the ResponseApdu constructor
                                    // fail; that lands in the catch and an empty payload is sent.
                                    val rApdu = listener.transmit(sApdu.bytes, 10000)
                                    val responseAPDU = eMrtdService.unwrap(ResponseApdu(rApdu))
                                    val sw = responseAPDU.sw
                                    // Any status other than 0x9000 leaves resultData empty, so the
                                    // server gets an empty data field for this uid.
                                    if (sw == 0x9000) {
                                        val byteArrayOutputStream = ByteArrayOutputStream()
                                        //读取文件头
                                        val headApdu = eMrtdService.wrap(CommandApdu(BytesUtils.hexStringToBytes("00B0000008")))
                                        val headRsp = listener.transmit(headApdu.bytes, 10000)
                                        val headResponse = eMrtdService.unwrap(ResponseApdu(headRsp))
                                        // The header is accepted only if the status is 0x9000, it
                                        // is exactly 8 bytes long, and its first byte is 117.
                                        // Otherwise the stream stays empty and an empty result is
                                        // sent.
                                        if (headResponse.sw == 0x9000 && headResponse.data[0] == 117.toByte() && headResponse.data.size == 8) {
                                            byteArrayOutputStream.write(headResponse.data)
                                            // Bytes 2 and 3 of the header form a big-endian
                                            // length, and 4 is taken off to get the bytes still to
                                            // read after the header. Example: if those bytes read
                                            // 500, then fileLength is 496.
                                            val fileLength = BytesUtils.hexToDec(BytesUtils.bytesToHexString(headResponse.data.copyOfRange(2, 4))) - 4
                                            val readApdu = byteArrayOf(0, 0xB0.toByte(), 0, 8, 0xDF.toByte())
                                            // 223 is the largest block per read, which matches the
                                            // 0xDF length byte above. Reading starts at offset 8
                                            // because the first 8 bytes already came with the
                                            // header.
                                            var blockSize = 223
                                            var offset = 8
                                            var readLength = 0
                                            //分块读取文件
                                            do {
                                                // The offset only advances from the second block on.
                                                // Example with fileLength 496: the reads are at
                                                // offsets 8, 231 and 454, with lengths 223, 223 and
                                                // 50, and readLength ends at 496.
                                                if (readLength > 0) offset += blockSize
                                                // The offset is split into high and low bytes in
                                                // positions 2 and 3 of the read command, so offsets
                                                // above 65535 cannot be expressed.
                                                readApdu[2] = (offset shr 8 and 0xff).toByte()
                                                readApdu[3] = (offset and 0xff).toByte()
                                                val remain = fileLength - readLength
                                                // The last block shrinks to what remains. Because
                                                // the offset only moves on the next pass, shrinking
                                                // here never affects earlier offsets.
                                                if (remain <= blockSize) blockSize = remain
                                                readApdu[4] = blockSize.toByte()
                                                readLength += blockSize
                                                val readCommand = eMrtdService.wrap(CommandApdu(readApdu))
                                                val readRsp = listener.transmit(readCommand.bytes, 10000)
                                                // A failed block status is not written, and the
                                                // while condition then stops the loop, so a partial
                                                // file is returned as whatever was read before the
                                                // failure.
                                                val readResponse: ResponseApdu? = eMrtdService.unwrap(ResponseApdu(readRsp))
                                                if (readResponse != null && readResponse.sw == 0x9000) {
                                                    byteArrayOutputStream.write(readResponse.data)
                                                }
                                            } while (fileLength > readLength && readResponse != null && readResponse.sw == 0x9000)
                                        }
                                        // The result holds the 8 header bytes followed by every
                                        // successful block. In the 496 example that is 504 bytes.
                                        resultData = byteArrayOutputStream.toByteArray()
                                    }
                                } catch (e: Exception) {
                                    // 读取失败时返回空数据
                                } finally {
                                    // Runs on success and on any exception alike, so the server
                                    // always gets exactly one apduResponse for this uid, even if
                                    // it is empty.
                                    baseDataMap.clear()
                                    baseDataMap["type"] = MsgTypeEnums.apduResponse.typeName
                                    baseDataMap["uid"] = sdkMsgBean.uid
                                    baseDataMap["data"] = resultData
                                    baseDataMap["token"] = SpManager.getToken()
                                    val sdkCode4 = CommandBuilder.getSdkCode()
                                    if (sdkCode4 != null) baseDataMap["sdkCode"] = sdkCode4
                                    var responseMsg = ""
                                    try {
                                        responseMsg = JsonUtils.gson.toJson(baseDataMap)
                                    } catch (e: Exception) {
                                        LogUtils.e("JsonUtils", "数据解析错误： " + e.message)
                                    }
                                    SocketManager.instance.sendMessage(responseMsg)
                                }
                            }
                            // On success the decoded passport arrives as JSON inside msg, not in
                            // data. A parse failure leaves passportData null, so it is reported as
                            // a decode failure.
                            type == MsgTypeEnums.resultOk.typeName -> {
                                val passportJson: String = msg
                                try {
                                    val talvadexData = JsonUtils.gson.fromJson(passportJson, TalvaDexData::class.java)
                                    passportData = talvadexData
                                } catch (e: Exception) {
                                    LogUtils.e("JsonUtils", "数据解析错误： " + e.message)
                                }
                                break
                            }
                            // An explicit failure ends the loop right away instead of waiting for
                            // the deadline.
                            type == MsgTypeEnums.resultFail.typeName -> {
                                passportData = null
                                break
                            }
                        }
                    } catch (e: Exception) {
                        // Any unexpected error while handling a message ends the loop through
                        // finished rather than break.
                        LogUtils.e(logTag, "解码异常01: ---> " + e.message)
                        finished = true
                    }
                }
                // 12秒超时退出
            } while (!finished && SystemClock.elapsedRealtime() - startTime < 12000)

            // Copied to a local value so the smart cast holds; passportData is a mutable property
            // shared with the handler.
            val passport = passportData
            if (passport == null) {
                notifyStatus(StatusCode.READCARD_FAILE.code, "解码失败")
                return
            }
            // duration counts the whole read, from the start request through the final result.
            passport.duration = SystemClock.elapsedRealtime() - startTime

            onReadSuccess()
        } catch (e: Exception) {
            LogUtils.e(logTag, "解码异常:1 ---> " + e.message)
            notifyStatus(StatusCode.READCARD_FAILE.code, "解码异常，" + e.message)
        }
    }


    /**
     * Reader-driven read. MRZ-based access is done by the reader device itself; then DG1, DG11
     * and, optionally, DG2 are fetched locally and sent to the server in one message. The server
     * may relay more card commands before returning a result. Unlike readPassportMessages, the
     * loop ends after the first result, failure or error message.
     */
    fun readPassportFiles(listener: ApduTransmitter) {
        passportData = null
        startTime = SystemClock.elapsedRealtime()
        try {
            //MRZ 信息（含校验位）
            val mrzInfo = documentNumber + IdCardReader.instance.computeCheckDigit(documentNumber) +
                    dateOfBirth + IdCardReader.instance.computeCheckDigit(dateOfBirth) +
                    dateOfExpiry + IdCardReader.instance.computeCheckDigit(dateOfExpiry)
            // The command is a fixed hex prefix followed by the UTF-8 bytes of the MRZ string,
            // each field with its check digit appended.
            val authCommand = BytesUtils.hexStringToBytes("AA1930" + BytesUtils.bytesToHexString(mrzInfo.toByteArray(Charset.forName("UTF-8"))))
            val authResult = BytesUtils.bytesToHexString(listener.transmit(authCommand, 500)).uppercase(Locale.ROOT)
            // Anything but this exact reply, compared in upper case, counts as failed access. The
            // socket is closed and the read ends without any server exchange.
            if (authResult != "AA01FE") {
                SocketManager.instance.close()
                notifyStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                return
            }
            passportData = null

            //选择DG1文件
            val dg1File: ByteArray? = try {
                // The reply must carry a trailing checksum; a mismatch reports failure and returns
                // from readPassportFiles itself, not just from this block.
                val selectDG1 = "aa023101"
                val apduStatus = listener.transmit(BytesUtils.hexStringToBytes(selectDG1), 200) ?: byteArrayOf()
                var xor: Byte = 0
                // The checksum is the XOR of every byte except the last. Example: for 01 02 03 00
                // it is 1 xor 2 xor 3 = 0, which matches the last byte.
                for (i in 0 until apduStatus.size - 1) xor = (xor.toInt() xor apduStatus[i].toInt()).toByte()
                // An empty or missing reply makes size - 1 equal -1, so this index throws, and the
                // catch turns DG1 into null instead of reporting a checksum failure.
                if (xor != apduStatus[apduStatus.size - 1]) {
                    notifyStatus(
                            StatusCode.READCARD_FAILE.code,
                            StatusCode.READCARD_FAILE.msg + "DG1和校验失败"
                    )
                    return
                }
                // The first 4 bytes and the checksum byte are stripped; what is left is sent as
                // the DG1 payload.
                apduStatus.copyOfRange(4, apduStatus.size - 1)
            } catch (e: Exception) {
                passportData = null
                null
            }

            //选择DG11文件
            val dg11File: ByteArray? = if (dg1File != null) {
                try {
                    // DG11 is only tried after DG1 succeeds. A bad checksum or an error just
                    // leaves it null, and the read goes on without it.
                    val dg11Status = listener.transmit(BytesUtils.hexStringToBytes("aa02310B"), 200) ?: byteArrayOf()
                    var dg11Xor: Byte = 0
                    for (i in 0 until dg11Status.size - 1) dg11Xor = (dg11Xor.toInt() xor dg11Status[i].toInt()).toByte()
                    // Same XOR check as DG1, but a mismatch here is not reported to the listener.
                    if (dg11Xor == dg11Status[dg11Status.size - 1]) {
                        dg11Status.copyOfRange(4, dg11Status.size - 1)
                    } else {
                        null
                    }
                } catch (e: Exception) {
                    null
                }
            } else {
                null
            }

            //选择DG2文件（照片）
            val dg2File: ByteArray? = try {
                // DG2 is read only when passport photos are enabled. It has the longest timeout
                // and no checksum check; only the 4 leading bytes and the last byte are removed.
                if (Constant.isPassportPhoto() && dg1File != null) {
                    val dg2Status = listener.transmit(BytesUtils.hexStringToBytes("aa023102"), 10000) ?: byteArrayOf()
                    // A reply shorter than 5 bytes makes copyOfRange throw, and the catch below
                    // logs it and yields null.
                    dg2Status.copyOfRange(4, dg2Status.size - 1)
                } else {
                    null
                }
            } catch (e: Exception) {
                LogUtils.e(logTag, "DG2File ERROR---> " + e.message)
                null
            }

            // Missing files are sent as empty arrays, so the server always gets all three keys and
            // must treat empty as absent.
            val baseDataMap = HashMap<String, Any>()
            baseDataMap["type"] = MsgTypeEnums.startTalvadexDG.typeName
            baseDataMap["dg1"] = dg1File ?: byteArrayOf()
            baseDataMap["dg11"] = dg11File ?: byteArrayOf()
            baseDataMap["dg2"] = dg2File ?: byteArrayOf()
            baseDataMap["token"] = SpManager.getToken()
            val sdkCode = CommandBuilder.getSdkCode()
            if (sdkCode != null) baseDataMap["sdkCode"] = sdkCode
            var sendMsgStr = ""
            try {
                sendMsgStr = JsonUtils.gson.toJson(baseDataMap)
            } catch (e: Exception) {
                LogUtils.e("JsonUtils", "数据解析错误： " + e.message)
            }
            // Messages in this method are sent with a trailing newline, while readPassportMessages
            // sends them without one.
            SocketManager.instance.sendMessage("$sendMsgStr\n")

            var finished = false
            do {
                // Unlike readPassportMessages, an empty read is not skipped; it is handed to the
                // JSON parser, and a null bean then continues the loop.
                val result = SocketManager.readSocketText(0)
                try {
                    var sdkMsgBean: SDKMsgBean? = null
                    try {
                        sdkMsgBean = JsonUtils.gson.fromJson(result, SDKMsgBean::class.java)
                    } catch (e: Exception) {
                        LogUtils.e("JsonUtils", "数据解析错误： " + e.message)
                    }
                    // Null beans, relayed commands and unknown types all continue, and so skip
                    // finished = true. Only a result, a failure or an exception ends the loop
                    // before the deadline.
                    if (sdkMsgBean == null) continue
                    val msg = sdkMsgBean.msg
                    if (!TextUtils.isEmpty(msg) && (isTokenExpired(msg) || isBusy(msg) || isOutTime(msg))) {
                        LogUtils.e(logTag, "护照解码异常: ---> $msg")
                        break
                    }
                    val code = sdkMsgBean.code ?: ""
                    if (!TextUtils.isEmpty(code) && code != "00") {
                        LogUtils.e(logTag, "护照解码异常: ---> $msg")
                        break
                    }
                    val type = sdkMsgBean.type

                    when {
                        // Same relay as in readPassportMessages, except the reply ends with a
                        // newline.
                        type == MsgTypeEnums.sendApdu.typeName -> {
                            val responseBytes = sdkMsgBean.data
                            val rspData: ByteArray? = listener.transmit(responseBytes, 10000)
                            if (rspData != null) {
                                baseDataMap.clear()
                                baseDataMap["type"] = MsgTypeEnums.apduResponse.typeName
                                baseDataMap["uid"] = sdkMsgBean.uid
                                baseDataMap["data"] = rspData
                                baseDataMap["token"] = SpManager.getToken()
                                val sdkCode2 = CommandBuilder.getSdkCode()
                                if (sdkCode2 != null) baseDataMap["sdkCode"] = sdkCode2
                                var responseMsg = ""
                                try {
                                    responseMsg = JsonUtils.gson.toJson(baseDataMap)
                                } catch (e: Exception) {
                                    LogUtils.e("JsonUtils", "数据解析错误： " + e.message)
                                }
                                SocketManager.instance.sendMessage("$responseMsg\n")
                            }
                            // Continue is needed here; otherwise finished would be set and the
                            // loop would end before the server could send its result.
                            continue
                        }
                        // Unlike the other method, resultOk does not break; it falls through to
                        // finished = true, which ends the loop on the condition check.
                        type == MsgTypeEnums.resultOk.typeName -> {
                            val passportJson: String = msg
                            try {
                                val talvadexData = JsonUtils.gson.fromJson(passportJson, TalvaDexData::class.java)
                                passportData = talvadexData
                            } catch (e: Exception) {
                                LogUtils.e("JsonUtils", "数据解析错误： " + e.message)
                                passportData = null
                            }
                        }
                        type == MsgTypeEnums.resultFail.typeName -> {
                            passportData = null
                        }
                        else -> {
                            // Types not handled here, such as key seeds or image requests, are
                            // ignored and the loop keeps waiting.
                            continue
                        }
                    }
                } catch (e: Exception) {
                    // 出错时结束读取
                }
                // Reached after resultOk, after resultFail, or when handling a message throws; the
                // break paths above skip it.
                finished = true
                // 12秒超时退出
            } while (!finished && SystemClock.elapsedRealtime() - startTime < 12000)


            // The same end-of-read rule as readPassportMessages: a null result at this point means
            // a failure, however the loop ended.
            val passport = passportData
            if (passport == null) {
                notifyStatus(StatusCode.READCARD_FAILE.code, "解码失败")
                return
            }
            passport.duration = SystemClock.elapsedRealtime() - startTime
            onReadSuccess()
            return
        } catch (e: Exception) {
            LogUtils.e(logTag, "解码异常:1 ---> " + e.message)
            notifyStatus(StatusCode.READCARD_FAILE.code, "解码异常，" + e.message)
        }
    }


    /**
     * 解码成功
     */
    fun onReadSuccess() {
        // The socket is closed before the listener hears of success. Message 1001 is queued after
        // the status message, so on the main thread the success state arrives before the passport
        // data.
        SocketManager.instance.close()
        notifyStatus(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
        mainHandler.sendEmptyMessage(1001)
    }

    /**
     * 发送读卡状态
     */
    fun notifyStatus(code: Int, str: String) {
        LogUtils.i(logTag, "------------状态信息：$str")
        // Status goes through the main-thread handler, so this is safe to call from the read
        // thread; the listener gets it later, in the order sent.
        val message = Message.obtain()
        message.what = 1005
        val bundle = Bundle()
        bundle.putInt("code", code)
        bundle.putString("str", str)
        message.data = bundle
        // If readCardListener is null when the message is handled, the status is dropped with no
        // error.
        mainHandler.sendMessage(message)
    }

    /**
     * handler
     */
    val mainHandler: Handler = Handler(Looper.getMainLooper(), { msg ->
        val bundle: Bundle
        // Every callback to readCardListener runs here on the main looper, never on the thread
        // doing the card I/O.
        when (msg.what) {
            /*读卡状态*/
            1005 -> {
                bundle = msg.data
                val stateCode = bundle.getInt("code")
                val stateStr = bundle.getString("str")
                // The !! holds for messages from notifyStatus, which always puts a string; a 1005
                // message built elsewhere without "str" would throw here.
                readCardListener?.onReadCardState(stateCode, stateStr!!)
            }
            /*护照信息*/
            1001 -> {
                // passportData is read when the message is handled, not when it was sent. If a new
                // read has already reset it to null, the success callback is skipped.
                if (passportData != null) readCardListener?.onReadPassportSuccess(passportData!!)
            }
            /*读卡关闭*/
            1002, 1003 -> {
                // No code shown sends 1002 or 1003; when received, they only log and close the
                // socket.
                LogUtils.i(logTag, "读卡关闭")
                SocketManager.instance.close()
            }

        }
        // Returning false means the message is not marked as handled by the callback, so the
        // Handler's own handleMessage is still called afterwards.
        false
    })

    /**
     * 向读卡设备发送指令
     */
    interface ApduTransmitter {
        // Sends raw bytes to the card or reader and returns its reply, or null when there is none.
        // timeout is passed through in the units the caller uses; the read methods pass 200, 500
        // or 10000.
        fun transmit(data: ByteArray, timeout: Int): ByteArray?
    }
}
