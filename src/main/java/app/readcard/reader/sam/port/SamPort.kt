/*
 * The two channels keep separate state. The frame methods touch only serialPort, while
 * initSerialPort fills mFd and the two streams and sets Constant flags that other readers check.
 * Callers reach one shared instance through init, so its open port and streams are common to all
 * of them. When init fails before the streams are assigned, the earlier stream fields stay as they
 * were.
 */
package app.readcard.reader.sam.port

import android.content.Context
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.StatusCode
import com.vallerex.jni.NativeUtils
import com.vallerex.listener.InitListener
import com.vallerex.serial.SerialManager
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * SAM 模块的串口：open / transceive / readCardData / close 经 serialPort（SerialManager）收发一帧，
 * initSerialPort / read / write 经 NativeUtils 的串口
 */
class SamPort {

    /**
     * One SerialManager per SamPort; through the shared instance from init, all callers use the
     * same port.
     */
    val serialPort = SerialManager()

    /**
     * Returns whatever SerialManager.open reports; baudRate is passed on as a string, unchanged.
     */
    fun open(path: String, baudRate: String): Boolean = serialPort.open(path, baudRate)

    /** 发送一帧，返回 timeoutMs 毫秒内的应答帧，没有应答为 null */
    fun transceive(frame: ByteArray, timeoutMs: Int): ByteArray? =
        serialPort.sendWithReturn(frame, timeoutMs).takeIf { it.isNotEmpty() }

    /** 读卡指令的应答较长（文字、照片与指纹） */
    fun readCardData(frame: ByteArray, timeoutMs: Int): ByteArray? = transceive(frame, timeoutMs)

    /**
     * Closes only the SerialManager channel; the native descriptor and the streams from
     * initSerialPort are left as they are.
     */
    fun close() = serialPort.close()

    /**
     * Set by initSerialPort; it is null before init and after openSerialport fails, and in that
     * case the streams are not recreated.
     */
    var mFd: FileDescriptor? = null

    var mFileInputStream: FileInputStream? = null

    var mFileOutputStream: FileOutputStream? = null

    /**
     * The listener gets one response on every path: ININ_OK on success, ININ_FAILE otherwise.
     * Exceptions are logged and reported, never thrown to the caller.
     */
    fun initSerialPort(
        context: Context, device: File, baudRate: Int, flags: Int, listener: InitListener?
    ) {
        context.applicationContext
        try {
            LogUtils.e("串口初始化：====== 1 =======")
            // Without both read and write access, this runs chmod 666 through su. It fails if su
            // exits non-zero or the file is still inaccessible afterwards.
            if (!device.canRead() || !device.canWrite()) {
                try {
                    // su is started, fed a chmod command followed by exit, and waited on, which
                    // blocks the calling thread until su ends.
                    val su = Runtime.getRuntime().exec("/system/bin/su")
                    val cmd = "chmod 666 " + device.absolutePath + "\n" + "exit\n"
                    su.outputStream.write(cmd.toByteArray())
                    su.outputStream.flush()
                    if (su.waitFor() != 0 || !device.canRead() || !device.canWrite()) {
                        listener?.onResponse(StatusCode.ININ_FAILE.code)
                        return
                    }
                } catch (e: Exception) {
                    // The exception is wrapped and rethrown so that the outer catch reports
                    // ININ_FAILE.
                    throw Exception(e)
                }
            }
            // flags and baudRate reach the native open unchanged; a null descriptor is reported as
            // ININ_FAILE before any stream is made.
            mFd = NativeUtils.openSerialport(
                context, device.absolutePath, baudRate, flags
            )
            if (mFd == null) {
                listener?.onResponse(StatusCode.ININ_FAILE.code)
                return
            }
            // Both streams wrap the same descriptor returned by openSerialport.
            mFileInputStream = FileInputStream(mFd!!)
            mFileOutputStream = FileOutputStream(mFd!!)
            LogUtils.e("串口初始化：====== 2 =======")
            try {
                if (isNullStream()) {
                    listener?.onResponse(StatusCode.ININ_FAILE.code)
                    return
                }
                // These are the same globals that readCardInitSerialPort sets, including the
                // OPEN_SERIALPORT flag that pollCard checks.
                Constant.SNH = DevicesUtils.getDeviceId(context)
                Constant.OPEN_SERIALPORT = true
                // Unlike SerialReader.initSerialPort, this path queries no serial number, so it
                // stores an empty hardware number.
                SpManager.hardwareNumber = ""
                listener?.onResponse(StatusCode.ININ_OK.code)
            } catch (e: Exception) {
                LogUtils.e("串口初始化失败：" + e.message)
                listener?.onResponse(StatusCode.ININ_FAILE.code)
            }
        } catch (e: Exception) {
            LogUtils.e("串口初始化失败：" + e.message)
            listener?.onResponse(StatusCode.ININ_FAILE.code)
        }
    }


    fun stopRead() {
    }

    /**
     * 是否存在串口读写流为空
     */
    fun isNullStream(): Boolean {
        // Both streams are set together in initSerialPort, so this is false after any init that
        // got a descriptor and true before the first one.
        return mFileInputStream == null || mFileOutputStream == null
    }

    /**
     * 读取数据指令
     * @param size 读取的长度
     * @param time 传给 readData 的时间参数
     */
    fun read(size: Int, time: Long = 1): ByteArray {
        // The buffer starts zero-filled, and read(8) always returns eight bytes, so the result
        // alone cannot tell a failed read from a reply of zeros.
        val data = ByteArray(size)
        // state is only logged. The size-byte buffer is returned whether or not the read
        // succeeded.
        val state = NativeUtils.readData(time, data)
        if (state == 0) {
            LogUtils.i("readcard", "串口返回数据：" + BytesUtils.bytesToHexString(data))
        } else {
            LogUtils.i("readcard", "串口返回：state = $state")
        }
        return data
    }

    /**
     * 发送数据指令
     */
    fun write(bytes: ByteArray, size: Int = bytes.size): ByteArray {
        // This returns the bytes that were sent, not a reply, and the writeData result is only
        // logged.
        val i = NativeUtils.writeData(bytes)
        LogUtils.i("readcard", "串口写入数据: i = " + i + ", " + BytesUtils.bytesToHexString(bytes))
        return bytes
    }


    companion object {
        val init: SamPort
            get() = instance.value

        /**
         * The synchronized lazy builds the shared instance once, even under concurrent first
         * access through init.
         */
        private val instance = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            SamPort()
        }
    }
}
