/*
 * Wakes a serial card reader, reads its firmware version and hardware serial number through
 * IotUtils, stores them in Constant and SpManager, then reports the outcome to an optional
 * InitListener. initialize is a suspend call whose device I/O runs on Dispatchers.IO, and each
 * command is a write, a short delay, then a read. SerialReader.retryCount is shared state, so if
 * it is already at 10 the wake-up bytes are skipped. A serial number starting with FFFFFFFF or
 * 00000000 is replaced with a random one that is written to the device and read back. Success
 * depends only on whether Constant.hardwareNumber ends up non-empty.
 */
package card.reader.serial

import android.content.Context
import android.text.TextUtils
import app.nfc.apdu.CardReaderHolder
import com.vallerex.cache.MmkvManager
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.constants.LocalCmd
import com.vallerex.enums.StatusCode
import com.vallerex.jni.IotUtils
import com.vallerex.listener.InitListener
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.TurnsUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class SerialPortInitializer(
    private val context: Context,
    private val listener: InitListener?,
) {


    suspend fun initialize() {
        LogUtils.e("串口初始化：====== 3 =======")
        withContext(Dispatchers.IO) {
            try {
                run {
                    // 发送0xAB，直到共享计数达到10
                    val wakeUp = byteArrayOf(0xAB.toByte())
                    // The loop reads and raises the shared counter, so it sends 10 minus
                    // retryCount bytes, 200 ms apart, and leaves the counter at 10 for any later
                    // caller.
                    while (SerialReader.retryCount < 10) {
                        IotUtils.writeData(wakeUp)
                        delay(200)
                        SerialReader.retryCount++
                    }
                    //读取固件版本
                    IotUtils.writeData(LocalCmd.CMD_FirmwareVersion)
                    delay(20)
                    val fv = ByteArray(60)
                    // The buffer is parsed only when readData returns 0, and otherwise
                    // firmwareVersion keeps its previous value.
                    if (IotUtils.readData(2, fv) == 0) {
                        LogUtils.e("readcard", "读取固件版本: " + BytesUtils.bytesToHexString(fv))
                        val hexStr = BytesUtils.bytesToHexString(fv)
                        // 截取第5到第8个十六进制字符
                        val lastFour = hexStr.substring(4, 8)
                        Constant.firmwareVersion = lastFour
                    }
                    LogUtils.e("readcard", "固件版本: " + Constant.firmwareVersion)

                    //读取序列号
                    IotUtils.writeData(LocalCmd.CMD_ReadSerialNumber)
                    delay(20)
                    var readResult = SerialReader.readResponse(SerialReader.listener, 60)
                    var readSn = 0
                    // 序列号为空时重试读取，最多10次
                    if (TextUtils.isEmpty(readResult) && readSn < 10) {
                        delay(10)
                        while (readSn < 10) {
                            IotUtils.writeData(LocalCmd.CMD_ReadSerialNumber)
                            delay(30)
                            readResult =
                                SerialReader.readResponse(SerialReader.listener, 60)
                            readSn++
                            if (!TextUtils.isEmpty(readResult) || readSn >= 10) {
                                break
                            } else {
                                delay(10)
                            }
                        }
                    }
                    // The random number is made once, so every rewrite attempt below writes the
                    // same value.
                    val deviceSnNum = TurnsUtils.randomDeviceSn()
                    //序列号无效时写入随机序列号并重新读取
                    var resetcardSn = 0
                    // The bound of 10 with <= allows up to 11 write and re-read rounds. An empty
                    // or valid reply matches neither prefix and ends the loop at once.
                    while (resetcardSn <= 10) {
                        if (readResult.startsWith("FFFFFFFF") || readResult.startsWith("00000000")) {
                            LogUtils.e("readcard", "读卡序列号: $readResult")
                            // 发送写入序列号命令
                            IotUtils.writeData(
                                LocalCmd.CMD_WriteSerialNumber + BytesUtils.hexStringToBytes(
                                    deviceSnNum
                                )
                            )
                            delay(30)
                            // 重新读取序列号用于验证
                            IotUtils.writeData(LocalCmd.CMD_ReadSerialNumber)
                            delay(30)
                            readResult = SerialReader.readResponse(SerialReader.listener, 60)
                        } else {
                            break
                        }
                        resetcardSn++
                    }

                    // 序列号为空时重试读取，最多10次
                    readSn = 0
                    if (TextUtils.isEmpty(readResult) && readSn < 10) {
                        delay(10)
                        while (readSn < 10) {
                            IotUtils.writeData(LocalCmd.CMD_ReadSerialNumber)
                            delay(30)
                            readResult =
                                SerialReader.readResponse(SerialReader.listener, 60)
                            readSn++
                            if (!TextUtils.isEmpty(readResult) || readSn >= 10) {
                                break
                            } else {
                                delay(10)
                            }
                        }
                    }

                    val device_Id = DevicesUtils.getDeviceId(context)
                    Constant.hardwareNumber = readResult
                    // The previous SNH is kept as a prefix, so each successful call appends
                    // another "&serial&deviceId" pair.
                    Constant.SNH = "${Constant.SNH}&${readResult}&${device_Id}"
                    SpManager.SNH = Constant.SNH
                    SpManager.hardwareNumber = readResult
                } // 当前协程切换到IO线程池执行
            } catch (ex: Exception) {
                // Clearing hardwareNumber makes the check after withContext report failure for any
                // exception.
                LogUtils.e("串口初始化异常：" + ex.message)
                Constant.OPEN_SERIALPORT = false
                Constant.hardwareNumber = ""
            }
        }

        // This runs back on the caller's dispatcher after the I/O block has finished.
        if (TextUtils.isEmpty(Constant.hardwareNumber)) {
            Constant.OPEN_SERIALPORT = false
            listener?.onResponse(StatusCode.ININ_FAILE.code)
        } else {
            Constant.OPEN_SERIALPORT = true
            listener?.onResponse(StatusCode.ININ_OK.code)
            // This local shadows the constructor's context, and onReaderReady is called only while
            // MmkvManager still holds a live context.
            val context = MmkvManager.context.get()
            if (context != null) {
                val cardReader = CardReaderHolder.cardReader
                cardReader?.onReaderReady()
            }
        }
    }

}
