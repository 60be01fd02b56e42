/*
 * Keeps one shared reader and turns its callbacks into messages on the Flutter channel. init
 * stores the host activity and channel and builds a ReadCardOutMethod set up for NFC reading.
 * NfcActivity passes each tag intent to readCardStart, which records that screen and registers
 * this object as the listener. When an ID card is read, its fields and photo are put into a map
 * and sent as "success" on the main thread, and then the reading screen is closed. Other callbacks
 * are only logged.
 */
package com.lanlelia.plugin.nfc_reader

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.nfc.NfcAdapter
import android.util.Base64
import android.util.Log
import com.vallerex.bean.IdCardData
import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.ReadCardType
import com.vallerex.listener.ReadCardListener
import com.vallerex.readcard.ReadCardManager
import com.vallerex.readcard.ReadCardOutMethod
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream

/**
 * The private constructor leaves the lazy companion instance as the only way to get an object.
 */
class NfcUtils private constructor() : ReadCardListener {
    private val tag = "NFC_READER"
    /**
     * readActivity is the NFC screen that gets closed after a read; activity is the Flutter host,
     * used for main-thread work.
     */
    private lateinit var readActivity: Activity
    private lateinit var activity: Activity
    private lateinit var channel: MethodChannel
    /**
     * Only init assigns this field, so reading it earlier throws
     * UninitializedPropertyAccessException; each new init replaces the previous reader.
     */
    lateinit var readCardManager: ReadCardOutMethod
        private set

    fun init(activity: Activity, channel: MethodChannel, appId: String) {
        this.activity = activity
        this.channel = channel
        // The library is given the application before the builder below is used.
        ReadCardManager.Companion.init(activity.application)

        // Each builder call sets one option, and buildCreate returns the configured reader used by
        // readCardStart, readCardStop and the plugin's "start".
        readCardManager = ReadCardManager.Companion.builder(activity)
            .buildOpenSound(true)
            .buildOpenLog(true, "")
            .buildAppId(appId)
            .buildIpAndPort("", 0)/*构建主IP端口*/
            .buildStandbyIpAndPort("", 0)/*构建备IP端口*/
            .buildSerialPort("/dev/ttyS0", 115200)/*构造串口和波特率*/
            .buildReadCardType(ReadCardType.NFC)
            .buildResultRepeatIdCard(true)
            .buildDecodeImageType(DecodeImageType.LOCAL_DECODE)
            .buildEnableCardScanType()
            .buildCreate()
    }

    fun readCardStart(activity: Activity, intent: Intent) {
        Log.d(tag, "readCardStart")
        readActivity = activity
        readCardManager.readCardStart(intent, this)
    }

    fun readCardStop() {
        readCardManager.readCardStop()
    }

    /**
     * State updates are only logged and never reach Flutter.
     */
    override fun onReadCardState(code: Int, msg: String?) {
        Log.d(
            tag,
            "onReadCardState:code:" + code + ",msg:" + msg
        )
    }

    /**
     * IC card reads are only logged, so Flutter receives data only for ID cards.
     */
    override fun onReadICCardSuccess(uid: String?, cardType: Int) {
        Log.d(tag, "onReadICCardSuccess")
    }

    override fun onReadIDCardSuccess(idCardData: IdCardData?) {
        Log.d(tag, "onReadIDCardSuccess")
        if (idCardData != null) {
            // The photo is encoded before switching threads; a null bitmap becomes an empty
            // string.
            val b64Img = bitmapToBase64(idCardData.bitmap)
            // Flutter requires channel calls on the platform main thread, whatever thread
            // delivered this callback.
            activity.runOnUiThread {
                val map = mapOf(
                    "name" to idCardData.name,
                    "id" to idCardData.id,
                    "sex" to idCardData.sex,
                    "address" to idCardData.address,
                    "birthday" to idCardData.birthday,
                    "cardType" to idCardData.cardType,
                    "cardVersion" to idCardData.cardVersion,
                    "dn" to idCardData.dn,
                    "endDate" to idCardData.endDate,
                    "historicalNumber" to idCardData.historicalNumber,
                    "nameChinese" to idCardData.nameChinese,
                    "nameEnglish" to idCardData.nameEnglish,
                    "nameEnglishAdd" to idCardData.nameEnglishAdd,
                    "nation" to idCardData.nation,
                    "nationlity" to idCardData.nationlity,
                    "renewalNumber" to idCardData.renewalNumber,
                    "startDate" to idCardData.startDate,
                    "type" to idCardData.type,
                    "uuid" to idCardData.uuid,
                    "avatar" to b64Img,
                    "issue" to idCardData.issue,
                )
                // Finishing afterwards triggers NfcActivity.onDestroy, which stops the reader.
                channel.invokeMethod("success",map)
                readActivity.finish()
            }
        }
    }

    fun isEnabled(context: Context): Boolean {
        val nfcAdapter = NfcAdapter.getDefaultAdapter(context)
        // A device without NFC gives a null adapter, so it returns false just like a disabled
        // adapter.
        return nfcAdapter != null && nfcAdapter.isEnabled
    }

    fun bitmapToBase64(bitmap: Bitmap?): String {
        if (bitmap == null) {
            return ""
        }
        val baos = ByteArrayOutputStream()
        // PNG is lossless, so the quality value 100 has no effect; Base64.DEFAULT adds line breaks
        // to long output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
    }

    companion object {
        /**
         * lazy creates the single instance on first access and is synchronized by default.
         */
        val instance: NfcUtils by lazy { NfcUtils() }
    }
}
