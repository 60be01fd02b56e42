/*
 * Reads passport data through camera OCR after a socket login to a server, and reports progress
 * and results to a ReadCardListener on the main thread. initReaderNet must run first: it stores
 * the application context, device id and server settings, and clears the token. startPassportRead
 * then stores the listener and, through startReadLoop and scheduleRead, queues a task on a
 * single-thread executor that either reuses a recent token or connects the socket with this object
 * as its listener. onSocketOK logs in when needed and opens the OCR camera activity, whose result
 * is parsed into passportData and handed to the listener through handler messages 1005 (status)
 * and 1001 (data).
 */
package app.nfc.passport.reader

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.text.TextUtils
import app.nfc.apdu.CardReader
import app.http.util.CommandBuilder
import app.http.util.SocketManager
import cn.mtjsoft.ocr_android.ScanningManager
import cn.mtjsoft.ocr_android.config.Config
import cn.mtjsoft.ocr_android.enums.ScanTypeEnum
import cn.mtjsoft.ocr_android.interfaces.ScanResultListener
import com.vallerex.bean.TalvaDexData
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.listener.SocketDataListener
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import org.json.JSONObject

class OcrPassportManager : SocketDataListener, CardReader {
    private val logTag = "OcrPassportManager"
    /**
     * Latest OCR result; written by the scan callback before message 1001 is sent and read by the
     * handler when that message arrives; cleared on any failed scan.
     */
    private var passportData: TalvaDexData? = null
    /**
     * With one worker thread, only one connect or login task runs at a time; scheduleRead cancels
     * the previous one before submitting.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    @Volatile
    private var running = true
    @Volatile
    private var taskFuture: Future<*>? = null
    /**
     * Wall-clock time of the last successful login; scheduleRead compares against it to decide
     * whether the stored token can be reused.
     */
    private var lastSuccessTime: Long = 0
    /**
     * Set only in initReaderNet; reading it before that call throws
     * UninitializedPropertyAccessException when the camera activity is opened.
     */
    private lateinit var mContext: Context
    /**
     * Assigned only by startPassportRead; until then every handler message that targets the
     * listener is dropped by the null checks.
     */
    private var readCardListener: ReadCardListener? = null
    /**
     * Bound to the main looper, so listener callbacks run on the UI thread whichever thread called
     * sendStatus or sent 1001. Returning false leaves the message unhandled, so
     * Handler.handleMessage also runs.
     */
    private val handler = Handler(Looper.getMainLooper(), Handler.Callback {
        when (it.what) {
            1001 -> {
                if (passportData != null) {
                    readCardListener?.onReadPassportSuccess(passportData!!)
                }
            }
            1005 -> {
                val code = it.data.getInt("code")
                val str = it.data.getString("str")
                if (readCardListener != null) {
                    readCardListener!!.onReadCardState(code, str!!)
                }
            }
            1002, 1003 -> {
                LogUtils.i(logTag, "读卡关闭")
                SocketManager.close()
            }
        }
        false
    })

    init {
        // Constructing the manager switches the global read type, so it affects code that reads
        // Constant.READCARD_TYPE.
        Constant.READCARD_TYPE = ReadCardType.OCR_PASSPORT
    }

    /**
     * These CardReader and SocketDataListener members have empty bodies here, and isReading always
     * reports false.
     */
    override fun onSocketStart() {}
    override fun isReading(): Boolean { return false }
    override fun onSocketClosed() {}
    override fun onReaderReady() {}
    override fun checkFP(limitRatio: Byte, timeout: Long) {}
    override fun closeOrOpenAutoFindCard(isOpen: Boolean) {}
    override fun changeBleName(name: String, callBack: (Boolean, String) -> Unit) {}
    override fun getBLEVoltage(callBack: (String) -> Unit) {}
    override fun onCardReset() {}
    override fun readCardStop() {}
    override fun readCardReleaseDestory() {}
    /**
     * Runs on the caller's thread, which is the executor thread when scheduleRead reuses the
     * token. Heavy camera work is posted to the main thread instead.
     */
    override fun onSocketOK() {
        val account = SpManager.token
        var svLogin = false
        var message: String? = null

        // An empty token means no valid session, so the device registers with its stored id and
        // logs in; login returns a success flag and a message used for the failure report.
        if (account.isEmpty()) {
            SocketManager.sendMessage(CommandBuilder.cmdRegist(SpManager.deviceId, ""))
            val ret = SocketManager.login()
            svLogin = ret.first
            message = ret.second
        } else {
            svLogin = true
        }

        if (svLogin) {
            // Starts the five-minute reuse window checked in scheduleRead.
            lastSuccessTime = System.currentTimeMillis()
            handler.post {
                val scanningManager = ScanningManager.getInstance()
                // The camera id and display orientation come from the Constant globals, and the
                // scan type asks for full passport recognition.
                val config = Config(
                    false, ScanTypeEnum.PASSPORT_ALL, Constant.cameraId, Constant.displayOrientation, true,
                    object : ScanResultListener {
                        override fun onSuccessListener(result: String?, bitmap: Bitmap?) {
                            try {
                                if (!result.isNullOrEmpty()) {
                                    // A malformed JSON string throws here and lands in the catch
                                    // below. Missing keys become empty strings through optString
                                    // instead.
                                    val jsonObject = JSONObject(result)
                                    val documentNumber = jsonObject.optString("documentNumber", "")
                                    val dateOfBirth = jsonObject.optString("dateOfBirth", "")
                                    val dateOfExpiry = jsonObject.optString("dateOfExpiry", "")
                                    val nationality = jsonObject.optString("nationality", "")
                                    val primaryIdentifier = jsonObject.optString("primaryIdentifier", "")
                                    val secondaryIdentifier = jsonObject.optString("secondaryIdentifier", "")
                                    val gender = jsonObject.optString("gender", "")
                                    // Only the OCR fields are filled; the remaining constructor
                                    // arguments are passed as null, false or 0.
                                    passportData = TalvaDexData(
                                        null, primaryIdentifier, secondaryIdentifier, gender,
                                        dateOfBirth, nationality, dateOfExpiry, documentNumber, null,
                                        false, false, 0, null, null, null, null, null, null, null
                                    )
                                    passportData?.headBitmap = bitmap
                                    // The socket is closed before the success status is sent. The
                                    // status message (1005) is queued before 1001, so the listener
                                    // sees the success state before it receives the data.
                                    SocketManager.close()
                                    sendStatus(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                                    handler.sendEmptyMessage(1001)
                                } else {
                                    passportData = null
                                    sendStatus(StatusCode.READCARD_FAILE.code, "识别失败")
                                }
                            } catch (e: Exception) {
                                passportData = null
                                LogUtils.e(logTag, "解码异常:1 ---> " + e.message)
                                sendStatus(StatusCode.READCARD_FAILE.code, "解码异常")
                            }
                        }
                        override fun onFailureListener(error: String) {
                            sendStatus(StatusCode.READCARD_FAILE.code, "失败，$error")
                        }
                    }
                )
                // Uses the application context from initReaderNet.
                scanningManager.openCamera1Activity(mContext, config)
            }
        } else {
            SocketManager.close()
            sendStatus(StatusCode.READCARD_FAILE.code, "失败，$message")
        }
    }
    /**
     * Each socket error reports a still-reading status and restarts the whole connect cycle
     * through scheduleRead(true).
     */
    override fun onSocketError(type: Int) {
        sendStatus(StatusCode.READCARD_READING.code, "socket异常,重试中")
        scheduleRead(true)
    }
    override fun onSocketReadError() {
        sendStatus(StatusCode.READCARD_READING.code, "socket读取异常")
        scheduleRead(true)
    }
    override fun onSocketWriteError() {
        sendStatus(StatusCode.READCARD_READING.code, "socket写入异常,重试中")
        scheduleRead(true)
    }
    override fun readCardByBytes(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {}
    override fun readCardWithFlow(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {}
    override fun readCardWithMode(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {}

    /**
     * Packs code and text into a Bundle under message 1005, so this can be called from any thread
     * and the listener still gets onReadCardState on the main thread.
     */
    fun sendStatus(code: Int, str: String) {
        LogUtils.i(logTag, "------------状态信息：$str")
        val msg = Message.obtain()
        msg.what = 1005
        val bundle = Bundle()
        bundle.putInt("code", code)
        bundle.putString("str", str)
        msg.data = bundle
        handler.sendMessage(msg)
    }
    /**
     * Starts the first attempt. Any exception closes the socket and reports a failure whose text
     * is the UNKONW_ERROR message with its code appended.
     */
    fun startReadLoop() {
        try {
            running = false
            LogUtils.i(logTag, "开启任务")
            if (!running) {
                scheduleRead(false)
            }
        } catch (e: Exception) {
            SocketManager.close()
            sendStatus(StatusCode.READCARD_FAILE.code, StatusCode.UNKONW_ERROR.msg + StatusCode.UNKONW_ERROR.code)
            return
        }
    }
    fun scheduleRead(errorRetry: Boolean) {
        // cancel(true) interrupts a running attempt; otherwise the new task would wait behind it
        // on the single worker thread.
        if (taskFuture != null && !taskFuture!!.isDone) {
            taskFuture!!.cancel(true)
        }
        SocketManager.close()
        if (!errorRetry) {
            SystemClock.elapsedRealtime()
        }
        taskFuture = executor.submit(Runnable {
            try {
                // Reuse the current token for up to five minutes after the last login
                if (SpManager.token != "" && System.currentTimeMillis() - lastSuccessTime <= 300000) {
                    onSocketOK()
                    return@Runnable
                }
                // Clearing the token forces onSocketOK down the register-and-login branch once the
                // connection succeeds.
                SpManager.token = ""
                // This manager is passed as the SocketDataListener, so the socket reports back
                // through onSocketOK and the error callbacks above.
                SocketManager.connect2(this)
            } catch (e: Exception) {
                sendStatus(StatusCode.READCARD_FAILE.code,"未知异常" + e.message)
                LogUtils.e(logTag, "未知异常" + e.message)
            }
        })
    }
    /**
     * Delegates to the interface default and does not store the listener, so no status from this
     * class reaches it.
     */
    override fun startCardRead(context: Context, readCardListener: ReadCardListener) {
        super.startCardRead(context, readCardListener)
    }
    /**
     * The document number and dates go only to the super call; this class takes those values from
     * the OCR scan instead.
     */
    override fun startPassportRead(context: Context, intent: Intent, documentNumberStr: String, dateOfBirthStr: String, dateOfExpiryStr: String, readCardListener: ReadCardListener) {
        super.startPassportRead(context, intent, documentNumberStr, dateOfBirthStr, dateOfExpiryStr, readCardListener)
        this.readCardListener = readCardListener
        try {
            startReadLoop()
        }catch (e: Exception ){
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, e.message)
        }
    }
    override fun startReadCardWithIntent(context: Context, intent: Intent, readCardListener: ReadCardListener) {
        super.startReadCardWithIntent(context, intent, readCardListener)
    }
    /**
     * No card channel exists here, so no APDU response is ever returned.
     */
    override fun sendAPDUWithReturn(apdu: ByteArray, expectedLength: Int): ByteArray? {
        return null
    }
    /**
     * Example: appid "A" and device id "D" give SNH "A&nfc&D". With an empty device id, only the
     * context is stored and ININ_FAILE is reported.
     */
    override fun initReaderNet(context: Context, appid: String, ip: String, port: Int, initListener: InitListener) {
        mContext = context.applicationContext
        var errCode: Int
        val deviceId = DevicesUtils.getDeviceId(context)
        if (TextUtils.isEmpty(deviceId)) {
            errCode = StatusCode.ININ_FAILE.code
        } else {
            errCode = StatusCode.ININ_OK.code
            // The server address is overwritten only when both values are usable. An empty ip or
            // port 0 keeps the previously stored address.
            if (ip.length > 0 && port != 0) {
                Constant.SOCKETIP = ip
                Constant.PORT = port
                SpManager.serviceIp = ip
                SpManager.servicePort = port
            }
            // Resetting the token makes the first scheduleRead connect and log in rather than
            // reuse an old session.
            SpManager.token = ""
            Constant.SNH = "$appid&nfc&$deviceId"
            SpManager.SNH = Constant.SNH
            SpManager.appid = appid
            SpManager.deviceId = deviceId
        }
        initListener.onResponse(errCode)
    }
    /**
     * Serial-device initialisation is left to the interface default; this reader only uses the
     * network path.
     */
    override fun initReader(context: Context, appid: String, device: File, baudrate: Int, ip: String, port: Int, initListener: InitListener) {
        super.initReader(context, appid, device, baudrate, ip, port, initListener)
    }
    /**
     * Delegates to the interface default; startPassportRead is the entry point that actually
     * starts OCR reading.
     */
    override fun startReading(context: Context, readCardListener: ReadCardListener) {
        super.startReading(context, readCardListener)
    }

}
