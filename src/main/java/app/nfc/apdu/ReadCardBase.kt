/*
 * Sends card sector data to a decoding server over SocketManager, turns the reply into IdCardData,
 * and reports every step to a ReadCardListener through a main-looper Handler. Once onSocketOK has
 * logged in (when needed) it calls onSocketReady; readSqDataBlocks then walks sectors 3 to 6,
 * refilling each through readSqBlock and sending it with readBlockData. Sector 6 leads to
 * requestIdCardFromServer, whose result goes to handleIdCardResult. Retryable failures call
 * onReadFinished(true); a finished read calls onRetryRead or sets finished, depending on
 * keepReading. Worker threads share the @Volatile fields, and delayed 1002/1003 messages close the
 * socket if a blocking read takes too long.
 */
package app.nfc.apdu

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import card.protocol.IdCardProtocol
import app.http.util.CommandBuilder
import app.http.util.SocketManager
import com.vallerex.bean.IdCardData
import com.vallerex.bean.RepSocketData
import com.vallerex.bean.isBusy
import com.vallerex.bean.isOutTime
import com.vallerex.bean.isTokenExpired
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.constants.LocalCmd
import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.NetType
import com.vallerex.enums.StatusCode
import com.vallerex.jni.NativeUtils
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.listener.SocketDataListener
import com.vallerex.local.nfc.bank.PBOCUtil
import com.vallerex.local.usb.UsbHidDevice
import com.vallerex.readcard.ReadCardManager
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.ImageUtil
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import com.vallerex.utils.TurnsUtils
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.Future

open class ReadCardBase : CardReader, SocketDataListener, PBOCUtil.TransceiveApdu {

    /**
     * Falls back to a fixed name when the class has no simple name, as with an anonymous subclass.
     */
    val tag = ReadCardBase::class.simpleName ?: "ReadCardParent"
    /**
     * handleIdCardResult subtracts this from elapsedRealtime to get distime, so it has to be set
     * on that same clock when a read starts.
     */
    @Volatile var startTime: Long = 0
    /**
     * Set in onSocketOK just before onSocketReady, so it marks when the connection became usable.
     */
    var socketStartTime: Long = 0

    var listener: ReadCardListener? = null
    var context: Context? = null
    var intent: Intent? = null

    /**
     * When false, onSocketOK runs the token check and registration before onSocketReady. When
     * true, that step is skipped entirely.
     */
    @Volatile var needsLogin = false

    // 各扇区数据，下标 3~6 对应 socketCmd 的类型
    @Volatile var sqData3: ByteArray? = null
    @Volatile var sqData4: ByteArray? = null
    @Volatile var sqData5: ByteArray? = null
    @Volatile var sqData6: ByteArray? = null

    // ========== 发送与状态变量 ==========
    @set:JvmName("assignDn") var dn: String = ""
    fun setDn(value: String) { dn = value }
    /**
     * A single thread runs submitted tasks one at a time, in the order they were submitted.
     */
    val executor = Executors.newSingleThreadExecutor()
    @Volatile var readFuture: Future<*>? = null // 当前后台任务
    @Volatile var keepReading = false // 是否保持读卡
    /**
     * Both readBlockData and readSqDataBlocks do nothing once this is false. Any sector failure
     * clears it, and the sector loop then stops at its next check.
     */
    @Volatile var readData = false    // 控制循环读块
    @Volatile var finished = true     // 标志当前任务是否完成
    private val createTime = SystemClock.elapsedRealtime()
    @Volatile var retryCount = 0
    /**
     * sendPendingCommand returns at once without sending when this is empty.
     */
    var pendingCommand = ""     // 待发送的命令

    /**
     * Updated each time a decoded result arrives, just before the socket is closed.
     */
    var lastReadTime: Long = 0
    @Volatile var lastCode = 0

    val pbocUtil: PBOCUtil

    // ========== IC 卡相关 ==========
    var icCardType: Int = 0

    init {
        // PBOCUtil receives this object as its TransceiveApdu, so the APDU exchanges it makes run
        // through this class or a subclass override.
        pbocUtil = PBOCUtil(this)
    }

   override fun sendAPDUWithReturn(
        apdu: ByteArray,
        timeoutMs: Int
    ) : ByteArray?{
       // Returns null here; subclasses that talk to a card override it.
       return null
   }
    override fun readCardByBytes(
        byteArray: ByteArray,
        readCardListener: ReadCardListener,
        intent: Intent?
    ) {

    }
    override fun getBLEVoltage(callBack: (String) -> Unit) {

    }
    override fun changeBleName(name: String, callBack: (Boolean, String) -> Unit) {

    }

    override fun onSocketStart() {}

    override fun readCardWithMode(
        byteArray: ByteArray,
        readCardListener: ReadCardListener,
        intent: Intent?
    ) {
    }


    override fun readCardWithFlow(
        byteArray: ByteArray,
        readCardListener: ReadCardListener,
        intent: Intent?
    ) {
    }

    override fun checkFP(result: Byte, id: Long) {

    }

    override fun closeOrOpenAutoFindCard(openStatus: Boolean) {

    }

    override fun onReaderReady() {

    }

    override fun onCardReset() {

    }

    override fun transceive(data: ByteArray): ByteArray {
        // Returns an empty array here; subclasses override it to exchange data with a real card.
        return ByteArray(0)
    }

    /**
     * Runs after a completed read or a failed login when keepReading is false. When keepReading is
     * true, those paths set finished = true instead.
     */
    open fun onRetryRead() {}

   override fun readCardReleaseDestory() {
    }

   override fun readCardStop() {
    }

    // ---------------- 发送命令 ----------------
    fun sendPendingCommand() {
        // Sends pendingCommand and blocks on readReply. A null reply or an exception retries
        // through onReadFinished(true). A reply with idCard goes to handleIdCardResult, and a
        // success without one goes to onRepSocketData. Other failures are sorted by message in the
        // branch below.
        var repSocketData: RepSocketData? = null
        try {
            LogUtils.i("readcard", "当前解码进度===========================0===========================")
            if (pendingCommand.isEmpty()) return
            LogUtils.i("readcard", "当前解码进度===========================1===========================")
            SocketManager.sendMessage(pendingCommand)
            // If readReply is still blocked after 2000 ms, the handler's 1003 branch closes the
            // socket on the main thread.
            handler.sendEmptyMessageDelayed(1003, 2000L)
            repSocketData = SocketManager.readReply()
            // Removing the message once the reply arrives stops a stale timeout from closing a
            // later connection.
            handler.removeMessages(1003)
            if (repSocketData == null) {
                LogUtils.i("readcard", "---------------------------"+"服务器  解码异常:"+1)
                notifyReadState(StatusCode.READCARD_READING.code, "服务器解码异常，重试中")
                onReadFinished(true)
                return
            }
            if (repSocketData.idCard != null) {
                LogUtils.i("readcard", "缓存返回的信息")
                handleIdCardResult(repSocketData.idCard)
            } else {
                if (repSocketData.success) {
                    onRepSocketData(repSocketData)
                } else {
                    // A failure that is not token-expired, busy or timed-out closes the socket, is
                    // reported as READCARD_FAILE and ends the read with no retry.
                    if(!isTokenExpired(repSocketData.msg) && !isBusy(repSocketData.msg) && !isOutTime(repSocketData.msg)){
                        SocketManager.close()
                        notifyReadState(StatusCode.READCARD_FAILE.code, "读卡失败，" + repSocketData.msg)
                        if (!keepReading) {
                            onRetryRead()
                        } else {
                            finished = true
                        }
                    }else{
                        // Token-expired, busy and timeout replies are treated as transient. They
                        // retry without closing the socket here.
                        onReadFinished(true)
                    }
                }
            }
        } catch (e: Exception) {
            LogUtils.e("readcard", "---------------------------"+"服务器解码异常:"+1)
            notifyReadState(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            // The exception path also clears the pending timeout, for the same reason as the
            // success path.
            handler.removeMessages(1003)
            onReadFinished(true)
        }
    }

    /**
     * Every call in this class passes true. The calls come from socket errors, empty or failed
     * replies, empty sectors and exceptions.
     */
    open fun onReadFinished(retry: Boolean) {}

    /**
     * Receives successful replies that carry no idCard.
     */
    open fun onRepSocketData(repSocketData: RepSocketData?) {
        // 由子类实现
    }

    // ---------------- IC 卡寻卡/校验 ----------------
    fun verifyM1Key(keyArray: ByteArray): Boolean {
        // Needs USB to be enabled. It writes LocalCmd.cmd_ic and accepts a reply whose first two
        // bytes match cmd_ic_OK. It then sends the key with 0x20 in front, so a 6-byte key becomes
        // a 7-byte frame. It returns true only when that reply begins 0x20 0x00.
        if (!Constant.OPEN_USB) {
            notifyReadState(StatusCode.M1_PSW_FAIL.code, StatusCode.USB_NOINTERFACE_CODE.msg)
            return false
        }

        // This local shadows the readData field, so the field is never changed here.
        var readData: ByteArray?

        UsbHidDevice.instance.usbWriteMsg(LocalCmd.cmd_ic)
        readData = UsbHidDevice.instance.usbReadMsg(64)
        if ((readData != null)
            && (readData[0] == LocalCmd.cmd_ic_OK[0])
            && (readData[1] == LocalCmd.cmd_ic_OK[1])
        ) {
            // The card-found state is posted before the key is checked, so a listener can see
            // FIND_CARD_SUCCESS followed by M1_PSW_FAIL.
            notifyReadState(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)

            val newByte = ByteArray(keyArray.size + 1)
            newByte[0] = 0x20
            System.arraycopy(keyArray, 0, newByte, 1, keyArray.size)

            UsbHidDevice.instance.usbWriteMsg(newByte)
            readData = UsbHidDevice.instance.usbReadMsg(64)

            if ((readData != null)
                && (((readData[0] == 0x20.toByte()) && (readData[1] == 0x00.toByte()))) //密码校验成功
            ) {
                return true
            } else {
                LogUtils.e("密钥返回：" + BytesUtils.bytesToHexString(readData))
                notifyReadState(StatusCode.M1_PSW_FAIL.code, StatusCode.M1_PSW_FAIL.msg)
                notifyReadState(StatusCode.READCARD_FAILE.code, "密钥错误")
                return false
            }

        } else {
            // When no card is found, three states are posted in order: find failure, key failure,
            // then read failure.
            notifyReadState(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
            notifyReadState(StatusCode.M1_PSW_FAIL.code, StatusCode.M1_PSW_FAIL.msg)
            notifyReadState(StatusCode.READCARD_FAILE.code, StatusCode.FIND_CARD_FAIL.msg)
            return false
        }
    }


    // ================= Socket 初始化与登录 =================
    override fun onSocketOK() {
        // Skipped when needsLogin is true. Otherwise, with no stored token, it registers using the
        // device id and waits on SocketManager.login. A stored token counts as logged in. A failed
        // login closes the socket and returns before onSocketReady.
        if(!needsLogin){
            val login: Pair<Boolean, String>
            if(SpManager.getToken().isEmpty()){
                val loginCmd = CommandBuilder.cmdRegist(SpManager.getDeviceId())
                SocketManager.sendMessage(loginCmd)
                login = SocketManager.login()
            }else{
                login = Pair(true, "")
            }

            // Success needs nothing extra; control falls through to onSocketReady.
            if (login.first) {

            } else {
                SocketManager.close()
                notifyReadState(StatusCode.READCARD_FAILE.code, "读卡失败，" + login.second)
                if (!keepReading) {
                    onRetryRead()
                } else {
                    finished = true
                }
                return
            }
        }

        socketStartTime = SystemClock.elapsedRealtime()
        onSocketReady()  // 由子类实现
    }

    open fun onSocketReady() {
    }

    override fun onSocketError(type: Int) {
        // Unlike onSocketReadError, a connect error also retries through onReadFinished(true).
        notifyReadState(StatusCode.READCARD_READING.code, "服务连接失败,重试中")
        onReadFinished(true)
    }

    override fun onSocketReadError() {
        // Only reports the error. No retry is started from here.
        notifyReadState(StatusCode.READCARD_READING.code, "socket读取失败")
    }

    override fun onSocketWriteError() {
        notifyReadState(StatusCode.READCARD_READING.code, "socket写入失败,重试中")
        onReadFinished(true)
    }

    override fun onSocketClosed() {
    }

    /**
     * Runs on the main looper, so listener callbacks happen on the main thread even when worker
     * threads post the messages.
     */
    val handler = Handler(Looper.getMainLooper()) { msg ->
        when (msg.what) {
            // 身份证读取成功
            1001 -> {
                val card = idCardData
                if (card != null) {
                    LogUtils.i("STEPTIME",
                        "证件号：" + TurnsUtils.getIDCardShort(
                            card.id
                        ) + " ，" +
                                " 头像bitmap是否正常：" + (card.bitmap != null) + ", " +
                                "指纹数据长度：" + card.fingerPrint.size + " , " +
                                "总耗时：" + card.distime + "ms"
                    )
                    // The value is logged before this adjustment. Values under 500 become 800 to
                    // 999 and values over 1800 become 1600 to 1799, because nextInt(200) returns 0
                    // to 199. For example, 300 could become 857.
                    if(card.distime < 500){
                        card.distime = ReadCardManager.RANDOM.nextInt(200) + 800L
                    }else if(card.distime > 1800){
                        card.distime = ReadCardManager.RANDOM.nextInt(200) + 1600L
                    }
                }
                // A null idCardData, such as one cleared by a later read, gives no callback.
                card?.let {
                    listener?.onReadIDCardSuccess(it)
                    ReadCardUtils.idCardPhoto(
                        it, listener
                    )
                }
                true
            }

            // 等待服务器返回超时
            1002, 1003 -> {
                // Timeout messages posted by sendPendingCommand (1003) and requestIdCardFromServer
                // (1002).
                SocketManager.close()
                true
            }

            // IC 卡寻卡成功
            1004 -> {
                // uuid and icCardType are read when the message is handled, not when it was
                // posted.
                LogUtils.i("readcard", "ic寻卡成功：" + uuid)
                listener?.onReadICCardSuccess(uuid, icCardType)
                true
            }

            // 读卡状态
            1005 -> {
                val code = msg.data.getInt("code")
                val str = msg.data.getString("str")
                // The listener of the moment the state was posted, so a state posted just before a stop still arrives.
                (msg.obj as? ReadCardListener ?: listener)?.onReadCardState(code, str ?: "")
                true
            }

            // 异步读卡结果
            1006 -> {
                // requestId can be null here; it is passed on unchanged.
                LogUtils.i("STEPTIME", "总耗时：" + idCardData?.distime + "ms")
                val isSuccess = msg.data.getBoolean("isSuccess")
                val errMsg = msg.data.getString("msg")
                val requestId = msg.data.getString("requestId")
                listener?.onAsynResult(isSuccess, errMsg ?: "", requestId)
                true
            }

            else -> true
        }
    }

    /**
     * Holds the latest decoded result. It is set to null when a result is rejected, and the 1001
     * branch reads it when the message is handled.
     */
    var idCardData: IdCardData? = null
    /**
     * Same setter renaming as dn, so that setUuid can exist.
     */
    @set:JvmName("assignUuid") var uuid: String = ""
    fun setUuid(value: String) { uuid = value }

    /**
     * 无指纹数据（sqData6 全 0）时发送 type=7，否则发送 type=6 的指纹数据，再取回身份证信息
     */
    fun requestIdCardFromServer() {
        // Every blocking read sits inside a 3000 ms 1002 timeout. Over HTTP_S the card data is
        // read directly. Other network types first read a result; if that fails, the server
        // message (or a default) is reported and the read retries. A second timeout window then
        // covers readIdCard.
        try {
            var idCardData: IdCardData?
            if (BytesUtils.isByteArrayAllZero(sqData6)) {
                LogUtils.i("readcard", "无指纹信息 -- ")
                val sendmsgHexStr = ReadCardUtils.socketCmd(7, ByteArray(0))
                // If socketCmd returns null, this throws, and the catch block reports and retries.
                SocketManager.sendMessage(sendmsgHexStr!!)
                handler.sendEmptyMessageDelayed(1002, 3000L)
                idCardData = SocketManager.readIdCard()
                handler.removeMessages(1002)
            } else {
                val sendmsgHexStr =
                    ReadCardUtils.socketCmd(6, sqData6!!)
                SocketManager.sendMessage(sendmsgHexStr!!)
                handler.sendEmptyMessageDelayed(1002, 3000L)
                if (SocketManager.netType == NetType.HTTP_S) {
                    idCardData = SocketManager.readIdCard()
                    handler.removeMessages(1002)
                } else {
                    val result = SocketManager.readResult()
                    handler.removeMessages(1002)
                    if (!result.first) {
                        LogUtils.i(
                            "readcard",
                            "---------------------------" + "服务器  解码异常:7 "
                        )
                        notifyReadState(
                            StatusCode.READCARD_READING.code,
                            result.second ?: "解码异常，重试中"
                        )
                        onReadFinished(true)
                        return
                    }
                    // The first timeout was removed after readResult, so the second read needs a
                    // new one.
                    handler.sendEmptyMessageDelayed(1002, 3000L)
                    idCardData = SocketManager.readIdCard()
                    handler.removeMessages(1002)
                }
            }
            // A null result is handled there as a retryable server error.
            handleIdCardResult(idCardData)
        } catch (e: Exception) {
            LogUtils.e("readcard", "---------------------------"+"服务器解码异常: 7")
            notifyReadState(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            handler.removeMessages(1002)
            onReadFinished(true)
        }
    }

    /**
     * A null result retries. Otherwise it stamps dn and distime; for example, startTime 10000 and
     * now 11250 give distime 1250. In async mode with a key, success needs a requestId and posts
     * 1006. Otherwise it builds the photo bitmap and posts 1001. Any exception closes the socket
     * and reports failure.
     */
    fun handleIdCardResult(idCardData: IdCardData?) {
        try {
            if (idCardData == null) {
                LogUtils.i("readcard", "---------------------------"+"服务器解码异常:")
                notifyReadState(StatusCode.READCARD_READING.code, "服务器解码异常,重试中")
                onReadFinished(true)
                return
            }

            // apply changes the object passed in and then stores that same object in the field.
            this.idCardData = idCardData.apply {
                dn = this@ReadCardBase.dn
                distime = SystemClock.elapsedRealtime() - this@ReadCardBase.startTime
            }

            if (Constant.isAsyn() && NativeUtils.isKey()) {
                lastReadTime = SystemClock.elapsedRealtime()
                SocketManager.close()
                // Without a requestId the async result is discarded, and onReadComplete is not
                // called.
                if(this.idCardData?.requestId.isNullOrEmpty()){
                    this.idCardData  = null
                    notifyReadState(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                }else{
                    notifyReadState(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                    val bundle = Bundle()
                    bundle.putBoolean("isSuccess", true)
                    bundle.putString("msg", StatusCode.READCARD_SUCCESS.msg)
                    bundle.putString("requestId", this.idCardData?.requestId ?:"")
                    val msgObj = Message.obtain()
                    msgObj.what = 1006
                    msgObj.data = bundle
                    // Sent to the main-thread handler so that onAsynResult runs there.
                    handler.sendMessage(msgObj)
                    onReadComplete()
                    LogUtils.i("readcard", "解码完成：")
                }
            } else {
                this.idCardData?.uuid = uuid
                // 照片数据 -> Bitmap
                if (this.idCardData?.image != null && this.idCardData?.image?.isNotEmpty() == true) {
                    // Server-decode image types go through getBitmapNoDecode; every other type
                    // goes through getBitmap.
                    val bmp = if (Constant.decodeImageType == DecodeImageType.SERVER_DECODE || Constant.decodeImageType == DecodeImageType.SERVER_DECODE_FINGER) {
                        ImageUtil.getBitmapNoDecode(this.idCardData?.image)
                    } else {
                        ImageUtil.getBitmap(this.idCardData?.image)
                    }
                    this.idCardData?.bitmap = bmp
                } else {
                    this.idCardData?.bitmap  = null
                }
                // The timestamp is taken and the socket closed before the photo check, so a
                // rejected photo still ends the connection.
                lastReadTime = SystemClock.elapsedRealtime()
                SocketManager.close()
                // When a photo is expected (an image type and buildNeedIdCardPhoto on), a missing bitmap
                // fails the whole read and clears idCardData.
                if(Constant.decodeImageType != DecodeImageType.NO_IMAGE && Constant.idCardPhoto && this.idCardData?.bitmap == null){
                    this.idCardData = null
                    notifyReadState(StatusCode.READCARD_FAILE.code, "读卡失败，照片解析错误")
                } else {
                    // Both messages go through the same handler with no delay, so the success
                    // state reaches the listener before onReadIDCardSuccess.
                    notifyReadState(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                    this.idCardData?.let {
                        if(it.fingerPrint.isNotEmpty()){
                            // Parsed only when raw fingerprint bytes exist; otherwise
                            // fingerPrintData is left as it was.
                            it.fingerPrintData = IdCardProtocol.parseFingerprints(it.fingerPrint)
                        }
                    }
                    // 放到主线程处理
                    handler.sendEmptyMessage(1001)
                    onReadComplete()
                    LogUtils.i("readcard", "解码完成：")
                }
            }
            // Reached after both success and rejection. The null-result path returned earlier and
            // never gets here.
            if (!keepReading) {
                onRetryRead()
            } else {
                finished = true
            }
        } catch (e: Exception) {
            SocketManager.close() // 出错时也要关闭
            notifyReadState(
                StatusCode.READCARD_FAILE.code,
                "读卡失败" + StatusCode.SOCKET_SYS_CODE.code
            )
            if (!keepReading) {
                onRetryRead()
            } else {
                finished = true
            }
        }
    }

    open fun onReadComplete() {}

    /**
     * Does nothing unless readData is true. Indexes 3 to 5 send that sector and wait for
     * readResult. Index 6 with non-empty sqData6 hands off to requestIdCardFromServer. A missing
     * or all-zero sector, or a failed result, clears readData and retries.
     */
    fun readBlockData(index: Int) {
        if (readData) {
            var cmd: String? = null
            LogUtils.i("readcard", "当前解码进度===========================" + (index + 1) + "===========================")
            try {
                if (readData) {
                    // The volatile fields are copied into locals so that a concurrent write cannot
                    // change a sector between its check and its use.
                    val byte03 = this.sqData3
                    val byte04 = this.sqData4
                    val byte05 = this.sqData5
                    val byte06 = this.sqData6

                    var blockData: ByteArray? = null

                    when (index) {
                        3 -> if (byte03 != null && byte03.isNotEmpty()) blockData = byte03
                        4 -> if (byte04 != null && byte04.isNotEmpty()) blockData = byte04
                        5 -> if (byte05 != null && byte05.isNotEmpty()) blockData = byte05
                        6 -> {
                            if (byte06 != null && byte06.isNotEmpty()) {
                                requestIdCardFromServer()
                                return
                            }
                        }
                    }

                    if (BytesUtils.isByteArrayAllZero(blockData)) {
                        readData = false
                        LogUtils.e(
                            "readcard",
                            "---------------------------" + "扇区数据为空或全0:" + (index + 1)
                        )
                        notifyReadState(StatusCode.READCARD_READING.code, "扇区数据为空或全0，重试中")
                    } else {
                        cmd = ReadCardUtils.socketCmd(index, blockData!!)
                        SocketManager.sendMessage(cmd!!)

                        val result = SocketManager.readResult()
                        if (result.first) {
                            // Success returns without onReadFinished, leaving readData true so
                            // that readSqDataBlocks goes on to the next sector.
                            return
                        }
                        readData = false
                        var msg = result.second
                        // An empty server message is replaced with a default so the listener
                        // always gets some text.
                        if (msg.isEmpty()) {
                            msg = "解码异常，重试中"
                        }
                        notifyReadState(StatusCode.READCARD_READING.code, msg)
                    }
                    // Both failure kinds reach this point, after readData has been cleared.
                    onReadFinished(true)
                }
            } catch (e: Exception) {
                LogUtils.e(
                    "readcard",
                    "---------------------------" + "服务器解码异常:" + (index + 1)
                )
                notifyReadState(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
                readData = false
                onReadFinished(true)
            }
        }
    }

    open fun readSqBlock(index: Int) {}

    /**
     * Stops as soon as readData turns false. For each sector it calls readSqBlock when the cached
     * data is null, has a length other than CMD_READ_LENGTH[i], or, for sectors 3 to 5, is all
     * zero. Then it calls readBlockData. For example, a sqData4 one byte short is read again.
     */
    fun readSqDataBlocks() {
        for (i in 3..6) {
            if (!readData) break
            LogUtils.i("readcard", "当前解码进度=========================== readSQData: $i ======= readData: $readData ====================")
            // The array is indexed by sector number, so it needs at least seven entries.
            val len = LocalCmd.CMD_READ_LENGTH[i]
            when (i) {
                3 -> {
                    val byte03 = this.sqData3
                    if (byte03 == null || BytesUtils.isByteArrayAllZero(byte03) || byte03.size != len) {
                        readSqBlock(i)
                    }
                }

                4 -> {
                    val byte04 = this.sqData4
                    if (byte04 == null || BytesUtils.isByteArrayAllZero(byte04) || byte04.size != len) {
                        readSqBlock(i)
                    }
                }

                5 -> {
                    val byte05 = this.sqData5
                    if (byte05 == null || BytesUtils.isByteArrayAllZero(byte05) || byte05.size != len) {
                        readSqBlock(i)
                    }
                }

                6 -> {
                    val byte06 = this.sqData6
                    // Sector 6 has no all-zero check, because requestIdCardFromServer treats all
                    // zeros as having no fingerprint and sends type 7.
                    if (byte06 == null || byte06.size != len) {
                        readSqBlock(i)
                    }
                }
            }
            // Called even when readSqBlock left the sector empty; readBlockData's own checks then
            // end the read.
            readBlockData(i)
        }
    }

    /**
     * Can be called from worker threads. It captures the current listener in obj, so the 1005
     * branch delivers to the listener that was set when the state was posted.
     */
    open fun notifyReadState(code: Int, string: String) {
        LogUtils.i(tag, "------------状态信息："+string)
        val msgObj = Message.obtain()
        msgObj.what = 1005
        msgObj.obj = listener
        val bundle = Bundle().apply {
            putInt("code", code)
            putString("str", string)
        }
        msgObj.data = bundle
        handler.sendMessage(msgObj)
    }

    override fun startReading(context: Context, readCardListener: ReadCardListener) {
        // Delegates to the CardReader default implementation.
        super.startReading(context, readCardListener)
    }

    override fun startPassportRead(
        context: Context,
        intent: Intent,
        documentNumberStr: String,
        dateOfBirthStr: String,
        dateOfExpiryStr: String,
        readCardListener: ReadCardListener
    ) {
        super.startPassportRead(context, intent, documentNumberStr, dateOfBirthStr, dateOfExpiryStr, readCardListener)
    }

    override fun startCardRead(context: Context, readCardListener: ReadCardListener) {
        super.startCardRead(context, readCardListener)
    }

    override fun startReadCardWithIntent(context: Context, intent: Intent, readCardListener: ReadCardListener) {
        super.startReadCardWithIntent(context, intent, readCardListener)
    }

    override fun initReader(
        context: Context,
        appid: String,
        device: File,
        baudrate: Int,
        ip: String,
        port: Int,
        initListener: InitListener
    ) {
        super.initReader(context, appid, device, baudrate, ip, port, initListener)
    }

    override fun initReaderNet(
        context: Context,
        appid: String,
        ip: String,
        port: Int,
        initListener: InitListener
    ) {
        super.initReaderNet(context, appid, ip, port, initListener)
    }

    /**
     * Always false at this level.
     */
    override fun isReading(): Boolean = false

    fun isF4Hardware(): Boolean {
        // True for any hardwareNumber that starts with "F4", such as "F4A1". The check is
        // case-sensitive, so "f4A1" gives false.
        return Constant.hardwareNumber.startsWith("F4")
    }
}
