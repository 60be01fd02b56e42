/*
 * Runs a passport read over a serial-port card reader. initReader opens the port and stores the
 * service settings. startPassportRead records the document number and dates, then searchCard asks
 * the reader to search for a card while a 3-second timeout waits. A serial frame that reports a
 * card submits a SelectCardTask on the shared executor, and startRead then reads the passport
 * files using this object's transmit, which forwards commands to IdCardReader. The stopped flag,
 * readTask and the mainHandler callbacks are shared by these paths, and readCardStop or
 * readCardReleaseDestory cancel them.
 */
package app.idcard.reader.usb

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import app.http.util.SocketManager
import app.idcard.reader.CommandTemplates
import app.idcard.reader.IdCardReader
import app.talvadex.readcard.TalvaDexReadCard
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.serial.SerialManager
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import java.io.File

class ReaderSessionCore : TalvaDexReadCard(), TalvaDexReadCard.ApduTransmitter {

  /**
   * Each new instance sets the global reader type to serial-port passport, so the most recently
   * built instance decides it.
   */
  init {
    Constant.READCARD_TYPE = ReadCardType.SERIALPORT_DK_PASSPORT

  }

  @JvmField
  val logTag2 = "ReadCardPortDKPassport"

  @JvmField
  val serialManager: SerialManager = IdCardReader.instance.serialManager

  /**
   * Volatile because the timeout callback posted in searchCard reads it on the main thread while
   * other threads write it.
   */
  @Volatile
  @JvmField
  var cardFound = false


  fun startTask() {
    try {
      stopped = false
      LogUtils.i(logTag2, "开启任务")
      if (!stopped) {
        searchCard()
      }
    } catch (e: Exception) {
      // Any exception closes the socket and reports a read failure, with the unknown-error code
      // appended to its message.
      SocketManager.close()
      notifyStatus(StatusCode.READCARD_FAILE.code, StatusCode.UNKONW_ERROR.msg + StatusCode.UNKONW_ERROR.code)
    }
  }

  override fun initReader(
    context: Context,
    appid: String,
    device: File,
    baudRate: Int,
    ip: String,
    port: Int,
    initListener: InitListener
  ) {

    // The stored service address is only replaced when both values are given, so an empty ip or a
    // port of 0 keeps the earlier ones.
    if (ip.isNotEmpty() && port != 0) {
      Constant.SOCKETIP = ip
      Constant.PORT = port
      SpManager.setServiceIp(ip)
      SpManager.setServicePort(port)
    }
    Constant.SNH = appid
    val deviceId = DevicesUtils.getDeviceId(context)
    SpManager.setDeviceId(deviceId)
    SpManager.setAppid(appid)
    // The listener gets ININ_OK or ININ_FAILE depending on whether the device path opened at the
    // given baud rate.
    val ret = if (serialManager.open(device.absolutePath, baudRate.toString())) StatusCode.ININ_OK else StatusCode.ININ_FAILE
    initListener.onResponse(ret.code)
  }

  fun searchCard() {
    // Cancels an unfinished earlier search and its pending timeout so two tasks do not drive the
    // port at once.
    if (readTask != null && !readTask!!.isDone) {
      readTask!!.cancel(true)
    }
    // Only removes callbacks tagged with this object, which is the timeout posted below.
    mainHandler.removeCallbacksAndMessages(this)
    SocketManager.close()
    notifyStatus(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)

    if (!serialManager.isOpen) {
      notifyStatus(StatusCode.READCARD_FAILE.code, "串口开启异常，请检查设备" + StatusCode.USB_NOINTERFACE_CODE.code)
      return
    }
    startTime = SystemClock.elapsedRealtime()

    // On a cache hit, local cache is on and the previous result has the same number, birth date
    // and expiry. Success is then reported at once with a duration near zero, message 1001 is
    // sent, and no serial traffic happens.
    if (Constant.isOpenLocalCache && passportData?.documentNumber == documentNumber && passportData?.dateOfBirth == dateOfBirth && passportData?.dateOfExpiry == dateOfExpiry) {
      passportData?.duration = SystemClock.elapsedRealtime() - startTime
      notifyStatus(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
      mainHandler.sendEmptyMessage(1001)
      stopped = true
      return
    }
    // Cleared before the new search so neither the timeout nor later steps see the previous card.
    cardFound = false
    passportData = null
    readTask = executor.submit(object : Runnable {
      override fun run() {
        // Fires 3000 ms after the task starts. If cardFound is still false, it reports
        // FIND_CARD_FAIL and READCARD_FAILE and stops the session.
        mainHandler.postAtTime({

          if (!cardFound) {
            notifyStatus(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
            notifyStatus(StatusCode.READCARD_FAILE.code, StatusCode.FIND_CARD_FAIL.msg)
            stopped = true
          }
        }, this@ReaderSessionCore, SystemClock.uptimeMillis() + 3000)

        serialManager.setOnReceiveDataListener(object : SerialManager.onReceiveDataListener {
          override fun OnReceiverData(serialPort: String?, bytes: ByteArray?) {

            // Frames that arrive after a stop are ignored, and the exact 3-byte frame AA01EA also
            // stops the session.
            if (stopped) return
            if (bytes?.isNotEmpty() == true) {
              LogUtils.i(logTag2, "收到数据:" + BytesUtils.bytesToHexString(bytes))
              if (bytes.size == 3 && BytesUtils.bytesToHexString(bytes) == "AA01EA") {
                stopped = true
                return
              }

              // A frame longer than 4 bytes qualifies when it starts with AA, has 01 at index 2,
              // and has 03 or 04 at index 3. It starts card selection and replaces readTask, so a
              // later stop cancels the selection instead.
              if (bytes.size > 4 &&
                bytes[0] == 0xAA.toByte() &&
                bytes[2] == 0x01.toByte() &&
                (bytes[3] == 0x04.toByte() || bytes[3] == 0x03.toByte())
              ) {

                 readTask = executor.submit(SelectCardTask(this@ReaderSessionCore))
              }
            }

          }
        })

        // Turning automatic search off, then on again 100 ms later, restarts the reader's search.
        serialManager.send(CommandTemplates.SERIAL_AUTO_SEARCH_OFF)
        Thread.sleep(100)
        serialManager.send(CommandTemplates.SERIAL_AUTO_SEARCH_ON)
      }
    })


  }


  override fun readCardReleaseDestory() {
    passportData = null
    readCardListener = null
    Constant.OPEN_SERIALPORT = false
    if (readTask != null && !readTask!!.isDone) {
      readTask!!.cancel(true)
    }
    // After this the port is closed, so initReader must run again before another search.
    serialManager.close()
  }

  override fun readCardStop() {
    super.readCardStop()
    // Passing null removes every pending callback on mainHandler, not only the ones tagged with
    // this object.
    mainHandler.removeCallbacksAndMessages(null)
    stopped = true
    readCardListener = null
    SocketManager.close()
    LogUtils.i(logTag2, "读卡关闭")
    if (readTask != null && !readTask!!.isDone) {
      readTask!!.cancel(true)
    }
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
    try {
      documentNumber = documentNumberStr
      dateOfBirth = dateOfBirthStr
      dateOfExpiry = dateOfExpiryStr
      this.readCardListener = readCardListener
      startTask()

    } catch (e: Exception) {
      // Only exceptions raised while storing the parameters reach here, because startTask catches
      // its own.
      readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, e.message)
    }
  }

  // 护照阅读器
  override fun startRead() {
    try {
      // This object is passed as the transmitter. Any exception during the read is logged and
      // reported as a decode failure.
      readPassportFiles(this)
    } catch (e: Exception) {
      LogUtils.e(logTag2, "解码异常:1 ---> " + e.message)
      notifyStatus(StatusCode.READCARD_FAILE.code, "解码异常")

    }
  }

  override fun transmit(byteArray: ByteArray, timeout: Int): ByteArray? {
    // Forwards the command and its timeout to IdCardReader and returns its response, which may be
    // null.
    return IdCardReader.instance.sendCommand(byteArray, timeout)
  }

}
