/*
 * Owns the serial link to a local reader module through IotUtils. initSerialPort opens the port,
 * then a background coroutine wakes the module, reads its firmware version, switches off auto scan
 * and reads its serial number; only after that does it report ININ_OK and tell the current driver
 * onReaderReady. The read helpers differ in the time passed to readData and in whether a -1 result
 * triggers onCardReset. Results go to the listener and to globals in Constant and SpManager, and
 * the port and streams live in this object, so all callers share one link.
 */
package card.reader.serial

import android.content.Context
import android.text.TextUtils

import com.vallerex.cache.MmkvManager
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.constants.LocalCmd
import com.vallerex.enums.StatusCode
import com.vallerex.jni.IotUtils
import com.vallerex.listener.InitListener
import com.vallerex.readcard.ReadCardManager
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.CodeUtil
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils

import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object SerialReader {

    var serialPort: FileDescriptor? = null
    var serialIn: FileInputStream? = null
    var serialOut: FileOutputStream? = null
    /**
     * Volatile because the wake loop on an IO thread reads and increments it while initSerialPort
     * may reset it from another thread; any value of 10 or more ends the wake phase.
     */
    @Volatile
    var retryCount:Int = 0
    /**
     * Kept from the last initSerialPort call; the background sequence reports through the
     * parameter it captured, which is the same listener.
     */
    var listener: InitListener? = null


    /**
     * Returns as soon as the port is open and the sequence is launched, so ININ_OK or an error
     * code reaches the listener later, from a background thread.
     */
    fun initSerialPort(context: Context, device: File, baudRate: Int, flags: Int, listener: InitListener?) {
        this.listener = listener
        // Reset so the loop launched below sends the wake byte ten times, 200 ms apart, about 2 s
        // in all, before any command.
        retryCount = 0
        try {
            LogUtils.e("串口初始化：====== 1 =======")
            // The permission step blocks the caller while su runs.
            if (!device.canRead() || !device.canWrite()) {
                val su: Process
                try {
                    su = Runtime.getRuntime().exec("/system/bin/su")
                    val cmd = "chmod 666 " + device.absolutePath + "\n" + "exit\n"
                    su.outputStream.write(cmd.toByteArray())
                    su.outputStream.flush()
                    // Fails if su exits non-zero or the chmod did not grant both read and write.
                    if (0 != su.waitFor() || !device.canRead() || !device.canWrite()) {
                        Constant.OPEN_SERIALPORT = false
                        listener?.onResponse(StatusCode.ININ_FAILE.code)
                        return
                    }
                } catch (e: Exception) {
                    // Rethrown so the outer catch reports ININ_FAILE.
                    throw Exception(e)
                }
            }
            serialPort = IotUtils.openSerialport(context, device.absolutePath, baudRate, flags)
            if (serialPort == null) {
                Constant.OPEN_SERIALPORT = false
                listener?.onResponse(StatusCode.ININ_FAILE.code)
                return
            }
            // Both streams wrap the same descriptor; closeUsb closes both.
            serialIn = FileInputStream(serialPort!!)
            serialOut = FileOutputStream(serialPort!!)
            LogUtils.e("串口初始化：====== 2 =======")
            // GlobalScope ties the sequence to no lifecycle, so it runs to the end even if the
            // caller is gone, and a second init starts a second sequence alongside any that is
            // still running.
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    LogUtils.e("串口初始化：====== 3 =======")
                    // send 0xAB until the shared counter reaches 10
                    val wakeBytes = byteArrayOf(0xAB.toByte())
                    while (retryCount < 10) {
                        writeMsg(wakeBytes)
                        delay(200)
                        retryCount++
                    }
                    // Each command is followed by a 20 ms pause before its reply is read.
                    writeMsg(LocalCmd.CMD_FirmwareVersion)
                    delay(20)
                    //开始拿到固件版本数据
                    readMsg2(60, 2)?.let {
                        LogUtils.e("readcard", "读取固件版本: ${BytesUtils.bytesToHexString(it)}")
                        // Two hex characters per byte, so characters 4 to 8 are bytes 2 and 3 of
                        // the reply; "AABB0102…" gives "0102". If the read fails, the previous
                        // value is kept.
                        Constant.firmwareVersion = BytesUtils.bytesToHexString(it).substring(4,8)
                    }
                    LogUtils.e("readcard", "固件版本: ${Constant.firmwareVersion}")

                    // Auto scan is switched off before the serial number is asked for. A failed
                    // read of this reply ends the sequence with SERIALPORT_DATA_ERROR, leaving the
                    // port open and OPEN_SERIALPORT not set to true.
                    writeMsg(LocalCmd.CMD_CloseAutoScan)
                    delay(20)
                    // Only success of the read is checked, not its content.
                    if (readMsg2(60) == null) {
                        listener?.onResponse(StatusCode.SERIALPORT_DATA_ERROR.code)
                        return@launch
                    }
                    //开始拿到硬件编号数据
                    writeMsg(LocalCmd.CMD_ReadSerialNumber)
                    delay(20)
                    //开始拿到硬件编号数据
                    val number = readResponse(listener, 60)
                    // Empty when the header does not match or the read failed.
                    if (TextUtils.isEmpty(number)) {
                        listener?.onResponse(StatusCode.SERIALPORT_DATA_ERROR.code)
                        return@launch
                    }
                    // The 12-character hex number from readResponse becomes the global hardware
                    // number, which cmdRegist uses by default.
                    Constant.hardwareNumber = number
                    // Read again after the serial number. A failed read keeps the first value.
                    writeMsg(LocalCmd.CMD_FirmwareVersion)
                    delay(20)
                    //开始拿到固件版本数据
                    readMsg2(60, 2)?.let {
                        LogUtils.e("readcard", "读取固件版本: ${BytesUtils.bytesToHexString(it)}")
                        Constant.firmwareVersion = BytesUtils.bytesToHexString(it).substring(4,8)
                    }
                    LogUtils.e("readcard", "固件版本: ${Constant.firmwareVersion}")
                    val deviceId = DevicesUtils.getDeviceId(context)
                    // Appends on every successful init, so a second init adds the number and
                    // device id again.
                    Constant.SNH = "${Constant.SNH}&$number&$deviceId"
                    // The open flag, the stored number and ININ_OK are set only at the end, after
                    // the serial number has been read.
                    Constant.OPEN_SERIALPORT = true
                    SpManager.hardwareNumber = number
                    listener?.onResponse(StatusCode.ININ_OK.code)
                    // This shadows the context parameter with the one held by MmkvManager; nothing
                    // is opened if it is null.
                    val context: Context? = MmkvManager.context.get()
                    // onReaderReady is called on the IO thread right after ININ_OK, on the driver
                    // that ReadCardManager builds from MmkvManager's context.
                    context?.apply {
                        ReadCardManager.builder(context).buildCreate()
                            .getNSdk()?.onReaderReady()
                    }
                } catch (e: Exception) {
                    // Any exception in the sequence clears the open flag and reports ININ_FAILE,
                    // even after ININ_OK was already sent, as when onReaderReady throws.
                    LogUtils.e("串口初始化失败：" + e.message)
                    Constant.OPEN_SERIALPORT = false
                    listener?.onResponse(StatusCode.ININ_FAILE.code)
                }
            }
        } catch (e: Exception) {
            LogUtils.e("串口初始化失败：" + e.message)
            Constant.OPEN_SERIALPORT = false
            listener?.onResponse(StatusCode.ININ_FAILE.code)
        }
    }

    fun closeUsb() {
        serialIn?.close()
        serialOut?.close()
        serialPort = null
        IotUtils.closeSerialport(serialPort)
    }

    /**
     * Polls for a card and passes 5 as readData's time, where readMsg and readResponse pass 1.
     */
    fun readFindCardMsg(byteSize: Int): ByteArray? {
        val readBytes = ByteArray(byteSize)
        val result = IotUtils.readData(5, readBytes)
        // Only 0 returns data. -1 also reports onCardReset; any other code only returns null.
        when (result) {
            0 -> {
                // Only the first byte is compared with CMD_AutoScan_ID_OK.
                if (readBytes[0] == LocalCmd.CMD_AutoScan_ID_OK[0]) {
                    LogUtils.i("readcard", "串口寻卡返回正常数据：")
                    return readBytes
                } else {
                    return null
                }
            }
            -1 -> {
                // The reset goes to the driver that ReadCardManager builds from MmkvManager's
                // context; with no context it is skipped, and only null is returned.
                LogUtils.i("readcard", "2")
                val context: Context? = MmkvManager.context.get()
                context?.apply {
                    ReadCardManager.builder(context).buildCreate()
                        .getNSdk()?.onCardReset()
                }
            }
            -2 -> {
                LogUtils.i("readcard", "3")
            }
        }
        return null
    }

    /**
     * Reads one reply with time 1: a 0 result returns the buffer, -1 logs and tells the driver
     * onCardReset, and any other code only returns null.
     */
    fun readMsg(byteSize: Int): ByteArray? {
        val readBytes = ByteArray(byteSize)
        val result = IotUtils.readData(1, readBytes)
        when (result) {
            0 -> {
                LogUtils.i("readcard", "串口返回数据：${CodeUtil.bytesToHexString(readBytes)}")
                return readBytes
            }
            -1 -> {
                LogUtils.i("readcard", "1")
                val context: Context? = MmkvManager.context.get()
                context?.apply {
                    ReadCardManager.builder(context).buildCreate()
                        .getNSdk()?.onCardReset()
                }
            }
        }
        return null
    }

    /**
     * Used by the init sequence; time defaults to 1 and is converted to Int for readData, so
     * readMsg2(60) and readMsg2(60, 1) read alike.
     */
    fun readMsg2(byteSize: Int,time: Long = 1): ByteArray? {
        val readBytes = ByteArray(byteSize)
        // Unlike readMsg, a failed read here never calls onCardReset; it returns null for
        // every non-zero result.
        val result = IotUtils.readData(time.toInt(), readBytes)
        when (result) {
            0 -> {
                LogUtils.i("readcard", "串口返回数据：${CodeUtil.bytesToHexString(readBytes)}")
                return readBytes
            }
        }
        return null
    }

    fun readOtherMsg(){
        LogUtils.i("readcard", "清除无效数据")
        // Drains stale input: it passes 0 as readData's time and discards the buffer, so it
        // returns nothing a caller can inspect.
        val byteArray = ByteArray(120)
        // The result is ignored; up to 120 pending bytes are read and dropped.
        IotUtils.readData(0, byteArray)
    }

    /**
     * Reads the serial number reply. For example, a reply with the two header bytes followed by 01
     * 02 03 04 05 06 returns "010203040506". A header mismatch, -2 or any other failure gives an
     * empty string, and -1 also tells the driver onCardReset.
     */
    fun readResponse(listener: InitListener?, byteSize: Int): String {
        val readBytes = ByteArray(byteSize)
        val result = IotUtils.readData(1, readBytes)
        when (result) {
            0 -> {
                LogUtils.i("readcard", "串口读取卡号返回数据：${CodeUtil.bytesToHexString(readBytes)}")
                // A valid reply starts with the two header bytes of CMD_CheckSerialNumber,
                // followed by six serial bytes, which give 12 hex characters. byteSize must be at
                // least 8, or the copy throws.
                if (readBytes[0] == LocalCmd.CMD_CheckSerialNumber[0] && readBytes[1] == LocalCmd.CMD_CheckSerialNumber[1]){
                    val serialNumber = ByteArray(6)
                    System.arraycopy(readBytes, 2, serialNumber, 0, 6)
                    return CodeUtil.bytesToHexString(serialNumber)
                }else{
                    return ""
                }
            }
            -1 -> {
                LogUtils.i("readcard", "串口读取卡号返回失败2：")
                val context: Context? = MmkvManager.context.get()
                context?.apply {
                    ReadCardManager.builder(context).buildCreate()
                        .getNSdk()?.onCardReset()
                }
            }
            -2 -> {
                LogUtils.i("readcard", "串口读取卡号返回失败3：")
                return ""
            }
        }
        LogUtils.i("readcard", "串口读取卡号返回失败4：")
        return ""
    }


    /**
     * Waits for an upgrade acknowledgement by reading again with count+1 after each 100 ms sleep.
     * For example, "ok" on the third read returns that buffer after about 200 ms of sleep. "no" at
     * any read returns null at once, and nothing recognisable by the eleventh read (count 10)
     * returns null.
     */
    fun readUpgradeData(byteSize: Int, count: Int = 0): ByteArray? {
        val readBytes = ByteArray(byteSize)
        val result = IotUtils.readData(1, readBytes)
        // "ok" reply
        if (result == 0 && readBytes[0] == 0x6F.toByte() && readBytes[1] == 0x6B.toByte()) {
            return readBytes
        }
        // "no" reply
        if (readBytes[0] == 0x6E.toByte() && readBytes[1] == 0x6F.toByte()) {
            // The "no" test runs even when readData failed, against a buffer that is new and
            // zero-filled on each call.
            return null
        }
        // At most 11 reads, 100 ms apart, blocking the calling thread. byteSize must be at least
        // 2.
        if (count < 10) {
            Thread.sleep(100)
            return readUpgradeData(byteSize, count + 1)
        }
        return null
    }


    /**
     * IotUtils.writeData's result is not looked at; the init sequence judges each exchange by the
     * read that follows it.
     */
    fun writeMsg(byteArray: ByteArray): ByteArray {
        IotUtils.writeData(byteArray)
        // Returns the same array that was passed in.
        return byteArray
    }

}
