/*
 * Links an NFC passport tag to the reading flow inherited from TalvaDexReadCard. initReaderNet
 * saves the app and device identity and the server address in Constant and SpManager, then reports
 * one status code. startPassportRead checks that the tag offers IsoDep and stores the document
 * number, both dates and the listener in shared base-class fields. It then calls startReadTask,
 * which submits a ReadCardTask to the executor. The class is also its own ApduTransmitter:
 * transmit sends command bytes through the stored IsoDep, so isoDep must be set before startRead
 * runs.
 */
package app.nfc.passport.reader

import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Parcelable
import android.os.SystemClock
import android.text.TextUtils
import nfc.card.reader.NfcTransceiver
import app.talvadex.readcard.TalvaDexReadCard
import app.http.util.SocketManager
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.JsonUtils
import com.vallerex.utils.LogUtils

class NfcPassportManager :
    TalvaDexReadCard(), TalvaDexReadCard.ApduTransmitter {
    /**
     * Set only in startPassportRead; while it is null, transmit returns null.
     */
    var isoDep: IsoDep? = null
    val TAG: String = "NfcPassportManager"

    init {
        // Each new instance overwrites the global read type, so the last manager created decides
        // it.
        Constant.READCARD_TYPE = ReadCardType.NFC_PASSPORT
    }

    fun startReadTask() {
        try {
            stopped = false
            LogUtils.i(TAG, "开启任务")

            if (stopped) {
                return
            }

            // Any unfinished earlier task is cancelled with interruption before readTask is
            // replaced.
            if (readTask != null && !readTask!!.isDone) {
                readTask?.cancel(true)
            }
            // Any open socket is closed here; ReadCardTask opens a new connection through
            // connect2.
            SocketManager.instance.close()
            // ReadCardTask measures a cached read's duration from this timestamp.
            startTime = SystemClock.elapsedRealtime()
            // Passing false for showProgress makes the task send the find-card and read-start
            // statuses itself.
            readTask = executor.submit(ReadCardTask(this, false))
        } catch (e: Exception) {
            SocketManager.instance.close()
            // The failure message is the unknown-error message with its code appended.
            notifyStatus(StatusCode.READCARD_FAILE.code, StatusCode.UNKONW_ERROR.msg + StatusCode.UNKONW_ERROR.code)
        }
    }

    override fun initReaderNet(
        context: Context,
        appid: String,
        ip: String,
        port: Int,
        initListener: InitListener
    ) {
        val deviceId = DevicesUtils.getDeviceId(context)
        // Without a device id, initialisation fails and nothing is stored.
        val code = if (TextUtils.isEmpty(deviceId)) {
            StatusCode.ININ_FAILE
        } else {
            // The address is replaced only when the ip is non-empty and the port is non-zero;
            // otherwise earlier values stay.
            if (ip.isNotEmpty() && port != 0) {
                Constant.SOCKETIP = ip
                Constant.PORT = port
                SpManager.serviceIp = ip
                SpManager.servicePort = port
            }
            // For example, appid "a1" and device id "d9" give "a1&nfc&d9".
            Constant.SNH = "$appid&nfc&$deviceId"
            SpManager.SNH = Constant.SNH
            SpManager.appid = appid
            SpManager.deviceId = deviceId
            StatusCode.ININ_OK
        }
        initListener.onResponse(code.code)
    }

    override fun startPassportRead(
        context: Context,
        intent: Intent,
        documentNumberStr: String,
        dateOfBirthStr: String,
        dateOfExpiryStr: String,
        readCardListener: ReadCardListener
    ) {
        super.startPassportRead(
            context,
            intent,
            documentNumberStr,
            dateOfBirthStr,
            dateOfExpiryStr,
            readCardListener
        )
        try {
            // If the intent has no tag, techList is null and the IsoDep check below is skipped.
            val tag: Tag? =
                intent.getParcelableExtra<Parcelable>(NfcAdapter.EXTRA_TAG) as Tag?
            val techList =
                tag?.techList
            // The JSON is only logged, so a serialisation error yields an empty string and reading
            // continues.
            val techJson = try {
                JsonUtils.gson.toJson(techList)
            } catch (e: Exception) {
                LogUtils.e("JsonUtils", "数据解析错误： " + e.message)
                ""
            }
            LogUtils.i(TAG, "NFC标签： " + techJson)

            // A tag whose tech list lacks IsoDep gets a failure and no task is started.
            if (techList != null && !techList.contains(IsoDep::class.java.name)) {
                readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, "不支持的标签")
                return
            }
            isoDep = IsoDep.get(tag)
            // ReadCardTask compares these three fields with the cached passportData.
            documentNumber = documentNumberStr
            dateOfBirth = dateOfBirthStr
            dateOfExpiry = dateOfExpiryStr
            this.readCardListener = readCardListener
            startReadTask()
        } catch (e: Exception) {
            readCardListener.onReadCardState(
                StatusCode.READCARD_FAILE.code,
                e.message
            )
        }
    }

    override fun startRead() {
        // Passing this object makes all card commands go through transmit.
        readPassportMessages(this)
    }

    override fun transmit(byteArray: ByteArray, timeout: Int): ByteArray? {
        if (isoDep == null) return null
        return NfcTransceiver.transceive(isoDep!!, byteArray)
    }
}
