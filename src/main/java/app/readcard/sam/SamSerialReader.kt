/*
 * Drives an ID card module over a serial port and reports results to a listener on the main
 * thread. initReader opens the port and runs a reset exchange; startCardRead stores the listener
 * and starts polling. Each polling round runs on a single background thread, sends a find-card
 * command up to five times, and on a hit runs readCard's select, select-card and read exchanges.
 * Status updates and the parsed card travel to the main-thread handler as messages. The handler's
 * 1001 message starts the next round one second after the last one ends, until readCardStop sets
 * stopped or the port closes.
 */
package app.readcard.sam

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.nfc.apdu.CardReader
import app.readcard.reader.sam.port.SamPort
import card.protocol.IdCardProtocol
import com.vallerex.bean.IdCardData
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import com.vallerex.utils.TurnsUtils
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

open class SamSerialReader : CardReader {
    init {
        // Runs on every construction, so each new instance overwrites the global read type.
        Constant.READCARD_TYPE = ReadCardType.SAM_SERIALPORT
    }

    val samPort = SamPort()
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Used by startPolling to refuse a new round while the previous background task is still
     * running.
     */
    @Volatile var pollTask: Future<*>? = null
    var listener: ReadCardListener? = null
    /**
     * Written by the background thread in readCard and read on the main thread when 1002 is
     * handled; holds the most recently parsed card.
     */
    var idCardData: IdCardData? = null
    /**
     * Taken at a successful select-card and passed to parseCardFrame with the card data.
     */
    @Volatile var lastCardTime = 0L
    /**
     * Set by readCardStop and cleared by startCardRead; checked before a round starts and before
     * the next one is scheduled.
     */
    var stopped = false

    // Main-thread dispatcher: 1001 polls again, 1002 delivers the ID card, 1003 an IC card number, 1005 a status update.
    val handler = Handler(Looper.getMainLooper(), Handler.Callback { message ->
        when (message.what) {
            1001 -> startPolling()
            1002 -> {
                // The local copy keeps the null check and the uses below on the same object even
                // if the worker replaces idCardData meanwhile.
                val card = idCardData
                if (card != null) {
                    listener?.onReadIDCardSuccess(card)
                    LogUtils.i(
                        "STEPTIME",
                        "" + TurnsUtils.getIDCardShort(card.id) +
                            " ， 头像bitmap是否正常：" + (card.bitmap != null) +
                            ", 指纹数据长度：" + card.fingerPrint.size + "" + card.distime + ""
                    )
                    ReadCardUtils.idCardPhoto(card, listener)
                }
            }
            1003 -> listener?.onReadICCardSuccess(
                message.data.getString("icNumber"),
                StatusCode.CARD_IC.code
            )
            1005 -> {
                val code = message.data.getInt("code")
                listener?.onReadCardState(code, message.data.getString("str"))
            }
        }
        // Every message counts as handled, including codes not listed above.
        true
    })

    override fun initReader(
        context: Context,
        appid: String,
        device: File,
        speed: Int,
        ip: String,
        port: Int,
        initListener: InitListener
    ) {
        super.initReader(context, appid, device, speed, ip, port, initListener)
        // Checked before any global settings are written, so a missing device leaves them as they
        // were.
        if (!device.exists()) {
            initListener.onResponse(StatusCode.ININ_FAILE.code)
            return
        }
        // The server address is stored only when both the ip and the port are given; otherwise the
        // previous values stay.
        if (ip.isNotEmpty() && port != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.setServiceIp(ip)
            SpManager.setServicePort(port)
        }
        // These settings are saved before the port is opened, so they persist even when opening
        // fails.
        Constant.SNH = appid
        SpManager.setDeviceId(DevicesUtils.getDeviceId(context))
        SpManager.setToken("")
        SpManager.setAppid(appid)
        if (!samPort.open(device.absolutePath, speed.toString())) {
            initListener.onResponse(StatusCode.ININ_FAILE.code)
            return
        }
        var initStr = StatusCode.ININ_OK.msg
        // A null reset reply still ends in ININ_OK below; only a failed open reports failure after
        // this point.
        val reset = samPort.transceive(IdCardProtocol.cardResetApdu, 300)
        // Follow-up frames are sent only for replies longer than 12 bytes whose bytes 9 to 11
        // match; byte 12 then picks which frame goes out, and the replies to those frames are
        // ignored.
        if (reset != null && reset.size > 12 && reset[9] == 0x90.toByte() && reset[10] == 0x05.toByte() && reset[11] == 0x00.toByte()) {
            if (reset[12] == 0x21.toByte() && Constant.samCode.isNotEmpty()) {
                samPort.transceive(IdCardProtocol.buildFrame(byteArrayOf(0x12, 0xFD.toByte()) + Constant.samCode), 300)
            }
            if (reset[12] == 0x10.toByte()) {
                samPort.transceive(IdCardProtocol.buildFrame(byteArrayOf()), 300)
            }
        }
        // A missing reset reply is passed as an empty array, so readSamId still runs and its text
        // is appended to the success message.
        initStr += IdCardProtocol.readSamId(reset ?: ByteArray(0))
        initListener.onResponse(StatusCode.ININ_OK.code, initStr)
    }

    override fun startReading(context: Context, readCardListener: ReadCardListener) {
        super.startReading(context, readCardListener)
    }

    override fun onSocketStart() = Unit

    override fun onSocketClosed() = Unit

    override fun checkFP(fd: Byte, time: Long) = Unit

    override fun closeOrOpenAutoFindCard(isOpen: Boolean) = Unit

    override fun sendAPDUWithReturn(apdu: ByteArray, timeoutMs: Int): ByteArray? = null

    override fun readCardStop() {
        // Removing all handler messages drops a pending 1001 and undelivered results; a round
        // already running sees stopped in its finally block and does not reschedule.
        listener = null
        stopped = true
        handler.removeCallbacksAndMessages(null)
    }

    override fun startCardRead(context: Context, readCardListener: ReadCardListener) {
        super.startCardRead(context, readCardListener)
        listener = readCardListener
        // Must be cleared before startPolling, which returns at once while stopped is set.
        stopped = false
        startPolling()
    }

    override fun readCardReleaseDestory() {
        // The flag is cleared even if closing throws; the exception is only printed.
        Constant.OPEN_SERIALPORT = false
        try {
            if (samPort.serialPort.isOpen) {
                samPort.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun startPolling() {
        if (stopped || !samPort.serialPort.isOpen) {
            return
        }
        // Keeps rounds from overlapping when a 1001 message and a startCardRead call arrive close
        // together.
        if (pollTask != null && !pollTask!!.isDone) {
            return
        }
        pollTask = executor.submit(Runnable {
            try {
                // Ask for a card up to five times before giving up for this round.
                var attempt = 0
                var findResp: ByteArray?
                do {
                    attempt++
                    findResp = samPort.transceive(IdCardProtocol.getSamIdAltApdu, 50)
                    // Each attempt waits up to 50 ms for a reply and then sleeps 50 ms. For
                    // example, a reply with byte 9 equal to 0x90 on the third attempt ends the
                    // loop with attempt at 3.
                    Thread.sleep(50)
                } while (attempt < 5 && (findResp == null || findResp[9] != 0x90.toByte()))
                if (findResp != null && findResp[9] == 0x90.toByte()) {
                    postStatus(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)
                    readCard()
                } else {
                    // After five misses this command is sent without waiting for a reply, and the
                    // round ends.
                    samPort.serialPort.send(IdCardProtocol.getSamIdApdu)
                }
            } catch (_: Exception) {
                // Any exception in the round, including one thrown from readCard, is reported as a
                // read failure.
                postStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
            } finally {
                // Runs whatever the outcome. removeMessages leaves at most one pending 1001, so
                // rounds repeat about a second after each one finishes.
                if (samPort.serialPort.isOpen && !stopped) {
                    handler.removeMessages(1001)
                    handler.sendEmptyMessageDelayed(1001, 1000)
                }
            }
        })
    }

    fun readCard() {
        val selectResp = samPort.transceive(IdCardProtocol.selectIdApdu, 100)
        // Each exchange needs at least 10 bytes and a fixed value in byte 9. These early returns
        // post no status, so the next round simply tries again.
        if (selectResp == null || selectResp.size < 10 || selectResp[9] != 0x9F.toByte()) {
            return
        }
        val selectCardResp = samPort.transceive(IdCardProtocol.selectCardApdu, 100)
        if (selectCardResp == null || selectCardResp.size < 10 || selectCardResp[9] != 0x90.toByte()) {
            return
        }
        lastCardTime = SystemClock.elapsedRealtime()
        postStatus(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
        // The read command depends on whether the configured decode type name contains "Finger".
        val readApdu = if (Constant.decodeImageType.codeTypeName.contains("Finger")) {
            IdCardProtocol.buildFrame(byteArrayOf())
        } else {
            IdCardProtocol.readCardApdu
        }
        val data = samPort.readCardData(readApdu, 2000)
        if (data == null || data.size < 10 || data[9] != 0x90.toByte()) {
            // The "03" and "04" suffixes tell apart a bad read reply and a failed parse.
            postStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg + "03")
            return
        }
        // Assigned before the null check, so a failed parse leaves idCardData null.
        idCardData = IdCardProtocol.parseCardFrame(data, lastCardTime)
        if (idCardData == null) {
            postStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg + "04")
            return
        }
        postStatus(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
        // Posted after the success status on the same main-thread queue, so the listener gets
        // READCARD_SUCCESS before the card.
        handler.sendEmptyMessage(1002)
    }

    /**
     * Callable from any thread; the code and text travel under the "code" and "str" keys that the
     * 1005 branch reads.
     */
    fun postStatus(code: Int, msg: String) {
        LogUtils.i("readcard", "" + msg)
        val msg2 = handler.obtainMessage()
        msg2.what = 1005
        val bundle = Bundle()
        bundle.putInt("code", code)
        bundle.putString("str", msg)
        msg2.data = bundle
        handler.sendMessage(msg2)
    }

    /**
     * This method and the following no-op overrides do nothing for this reader; their callbacks
     * are never invoked.
     */
    override fun changeBleName(name: String, callBack: (Boolean, String) -> Unit) = Unit

    override fun getBLEVoltage(callBack: (String) -> Unit) = Unit

    override fun readCardByBytes(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) = Unit

    override fun readCardWithFlow(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) = Unit

    override fun onReaderReady() = Unit

    override fun onCardReset() = Unit

    override fun initReaderNet(context: Context, appid: String, ip: String, port: Int, initListener: InitListener) {
        super.initReaderNet(context, appid, ip, port, initListener)
    }

    /**
     * Returns false even while polling is active.
     */
    override fun isReading(): Boolean = false

    override fun readCardWithMode(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) = Unit

    override fun startReadCardWithIntent(context: Context, intent: Intent, readCardListener: ReadCardListener) {
        super.startReadCardWithIntent(context, intent, readCardListener)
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
    }

}
