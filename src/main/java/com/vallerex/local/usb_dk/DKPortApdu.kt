/*
 * Builds APDU frames for a serial reader, sends them through SerialManager and unpacks the reply
 * frame; it also opens the serial port itself and computes a weighted check digit. Outgoing frames
 * are 0xAA, a length field, type byte 0x16 and the APDU, while replies are read as 0xAA, LEN, a
 * type byte and LEN - 3 data bytes. sendAPDUWithReturn chains pushDataFormat, sendWithReturn and
 * getDKResultDataBytes. initSerialPort reports through Constant.OPEN_SERIALPORT and the listener.
 */
package com.vallerex.local.usb_dk

import android.content.Context
import com.vallerex.constants.Constant
import com.vallerex.enums.StatusCode
import com.vallerex.jni.NativeUtils
import com.vallerex.listener.InitListener
import com.vallerex.serial.SerialManager
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.LogUtils
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlin.LazyThreadSafetyMode

class DKPortApdu {
    val byteArray = ByteArray(30000)
    var mFd: FileDescriptor? = null
    var mFileInputStream: FileInputStream? = null
    var mFileOutputStream: FileOutputStream? = null
    val serialManager = SerialManager()

    private val alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"
    private val weights = intArrayOf(7, 3, 1)
    /**
     * Multiplies each character's alphabet index by the repeating weights 7, 3, 1 chosen by
     * position and returns the sum mod 10. '<' characters add nothing but still take up a position
     * in the cycle. For example, "12" gives 1*7 + 2*3 = 13, so 3. Any exception yields -1.
     */
    fun compute(source: String): Int {
        try {
            return source.indices
                .filter { source[it] != '<' }
                .sumOf { alphabet.indexOf(source[it]) * weights[it % weights.size] } % 10
        } catch (_: Exception) {
            return -1
        }
    }


    fun getDKResultDataBytes(resultData: ByteArray?):Pair<Byte?, ByteArray?> {
        if (resultData == null) return Pair(null, null)
        try {
            // 1. 解析头部
            if (resultData.size >= 3 && resultData[0] == 0xAA.toByte()) {
                val u1 = resultData[1].toInt()// 获取 LEN 长度值
                // Converts the signed byte to the range 0..255; for example, 0xC8 reads as -56 and
                // becomes 200.
                val frameLength = if (u1 < 0) u1 + 256 else u1 // 负数时转为无符号值
                val tRaw = resultData[2].toInt() // 第三个字节为 本次命令类型
                // 2. 根据LEN Byte重新建立一个 BYTE Array
                // 数据长度 = LEN - 3
                val dataLength = frameLength - 3
                if (dataLength <= 0) {
                    // 无返回数据时给默认状态字 90 00
                    return Pair(tRaw.toByte(),(byteArrayOf(0x90.toByte(), 0)))
                }
                // If LEN claims more bytes than the array holds, copyOfRange throws, the catch
                // logs it and the result is (null, null). Example: AA 07 16 01 02 90 00 gives LEN
                // 7 and 4 data bytes, so the result is (0x16, 01 02 90 00).
                return Pair(tRaw.toByte(), resultData.copyOfRange(3, 3 + dataLength))
            }
        } catch (e: Exception) {
            LogUtils.e("readcard", "返回数据处理异常：${e.message}")
        }
        return Pair(null, null)
    }

    fun pushDataFormat(apduByteArray: ByteArray = ByteArray(0)): ByteArray {
        if (apduByteArray.isEmpty()) return ByteArray(0)

        val STAR = byteArrayOf(0xAA.toByte())

        // 16进制
        val octal = (apduByteArray.size + 1).toString(16)
        // The length field counts the APDU plus the type byte, written as hex text padded to 2
        // digits below 256 and to 4 digits otherwise. A 5-byte APDU gives "06", so the frame is AA
        // 06 16 followed by the APDU; 300 bytes gives "012d", the two bytes 01 2D.
        val BLOCK_LENGTH: ByteArray = if (apduByteArray.size + 1 < 256) {
            BytesUtils.hexStringToBytes(if (octal.length < 2) "0$octal" else octal)
        }
        else {
            BytesUtils.hexStringToBytes(if (octal.length < 4) "0$octal" else octal)
        }
        return STAR + BLOCK_LENGTH + 0x16.toByte() + apduByteArray
    }

    /**
     * 初始化串口
     * @param device 串口设备文件，如/dev/ttyS1
     * */
    fun initSerialPort(
        context: Context,
        device: File,
        baudrate: Int,  //波特率
        flags: Int,     //打开标志
        listener: InitListener?,
    ) {
        try {
            LogUtils.e("串口初始化：====== 1 =======")
            // Without read and write access it asks su to chmod the device to 666, and it fails
            // early if su exits non-zero or access is still missing. An exception here is rethrown
            // and reported by the outer catch.
            if (!device.canRead() || !device.canWrite()) {
                try {
                    val su: Process = Runtime.getRuntime().exec("/system/bin/su")
                    val cmd = "chmod 666 ${device.absolutePath}" + "\n"
                        .plus("exit" + "\n")
                    su.outputStream.write(cmd.toByteArray())
                    su.outputStream.flush()
                    if ((su.waitFor() != 0) || !device.canRead() || !device.canWrite()) {
                        Constant.OPEN_SERIALPORT = false
                        listener?.onResponse(StatusCode.ININ_FAILE.code)
                        return
                    }
                } catch (e: Exception) {
                    throw Exception(e)
                }
            }
            mFd = NativeUtils.openSerialport(context,device.absolutePath, baudrate, flags)
            if (mFd == null) {
                Constant.OPEN_SERIALPORT = false
                listener?.onResponse(StatusCode.ININ_FAILE.code)
                return
            }
            // Both streams wrap the same descriptor returned by NativeUtils.openSerialport.
            mFileInputStream = FileInputStream(mFd)
            mFileOutputStream = FileOutputStream(mFd)
            Constant.OPEN_SERIALPORT = true
            listener?.onResponse(StatusCode.ININ_OK.code)
        } catch (e: Exception) {
            LogUtils.e("串口初始化失败：" + e.message.toString())
            Constant.OPEN_SERIALPORT = false
            listener?.onResponse(StatusCode.ININ_FAILE.code)
        }
    }

    fun sendAPDUWithReturn(byteArray: ByteArray,outtime :Int = 100): Pair<Byte?, ByteArray?> {
        // return TypeAndReturnData
        return getDKResultDataBytes(sendWithReturn(pushDataFormat(byteArray),outtime))
    }


    /**
     * Any exception from SerialManager becomes an empty array, which getDKResultDataBytes turns
     * into (null, null) because it is shorter than 3 bytes.
     */
    fun sendWithReturn(byteArray: ByteArray,outtime: Int = 100): ByteArray {
        try {
            return serialManager.sendWithReturn(byteArray,outtime)
        } catch (e: Exception) {
            LogUtils.i("readcard","sendWithReturn异常： ${e.message}")
            return ByteArray(0)
        }
    }



    companion object {
        /**
         * Created on the first getInstance call, under a lock so that concurrent callers all get
         * the same object.
         */
        private val instance by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { DKPortApdu() }
        fun getInstance(): DKPortApdu {
            return instance
        }
    }
}
