/*
 * Finds a USB reader by a fixed vendor and product ID, gets permission for it, opens it and claims
 * an interface that has both a bulk IN and a bulk OUT endpoint. It then exchanges framed APDU data
 * and raw SAM data over those endpoints. The call order is initDevice, then findDevice, then
 * getUsbDevice, then getChannle; if permission is missing, a permission request is sent and
 * getChannle is left for a later call. Every step reports a StatusCode to the stored listener. The
 * device, connection and endpoint fields set by getChannle are shared by every read and write
 * method, so a transfer made before getChannle succeeds returns -1, null or a zero-filled array.
 */
package com.vallerex.local.sam.usb

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.SystemClock
import card.protocol.IdCardProtocol
import com.vallerex.constants.Constant
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.utils.BoardCastUtils
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import java.io.ByteArrayOutputStream
import kotlin.math.max

class SamUsbDevice {
    /**
     * The single instance is created on the first access to init, under a lock, so concurrent
     * first callers share one object.
     */
    companion object {
        // 创建线程安全的懒加载单例
        private val instanceLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { SamUsbDevice() }

        // 对外提供的单例实例
        val init by instanceLazy
    }
    /**
     * Set by findDevice or by the optional argument of getChannle; it is also the device named in
     * the permission request.
     */
    private var usbDevice: UsbDevice? = null
    /**
     * These fields are volatile so that threads calling the transfer methods see the interface,
     * endpoints and connection most recently stored by getChannle.
     */
    @Volatile
    private var usbInterface: UsbInterface? = null
    @Volatile
    private var inEndpoint: UsbEndpoint? = null
    @Volatile
    private var outEndpoint: UsbEndpoint? = null
    @Volatile
    private var connection: UsbDeviceConnection? = null
    private var usbManager: UsbManager? = null
    /**
     * Receives every status code; until initDevice sets it, the safe calls drop all results.
     */
    private var listener: InitListener? = null
    /**
     * The action of the broadcast Intent that the permission PendingIntent sends.
     */
    private val usbPermissionAction = "com.android.example.USB_PERMISSION"

    /**
     * Requests permission only when usbManager exists and lacks permission for usbDevice; in every
     * other case it goes straight to opening the channel.
     */
    fun getUsbDevice(context: Context) {
        if (usbManager != null && !usbManager!!.hasPermission(usbDevice)) {
            // From Android 12 (S) on, a PendingIntent must declare its mutability, so
            // FLAG_IMMUTABLE is passed there; older versions get no flags.
            val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                PendingIntent.getBroadcast(context, 0, Intent(usbPermissionAction), PendingIntent.FLAG_IMMUTABLE)
            else
                PendingIntent.getBroadcast(context, 0, Intent(usbPermissionAction), 0)
            usbManager?.requestPermission(usbDevice, pendingIntent)
        } else {
            getChannle(context)
        }
    }

    /**
     * Releases the claimed interface before closing the connection; any exception is printed
     * rather than thrown.
     */
    fun close() {
        try {
            if (usbInterface != null) {
                connection?.releaseInterface(usbInterface)
            }
            connection?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Stops at the first device in deviceList whose IDs match. The list is a HashMap, so if two
     * matching readers are attached, which one is picked is not defined.
     */
    fun findDevice(context: Context) {
        try {
            LogUtils.i("readcard", "findDevice 1")
            usbManager = (context.getSystemService(Context.USB_SERVICE) as UsbManager)
            if (usbManager == null) {
                listener?.onResponse(StatusCode.USB_NOSERVICE_CODE.code)
                LogUtils.e("readcard", "no usb service.....")
                return
            }
            val devices: HashMap<String, UsbDevice>? = usbManager?.deviceList
            if (devices != null) {
                LogUtils.e("readcard", "SAM_USB_VID=1024,SAM_USB_PID=50010")
                for (usbDevice in devices.values) {
                    LogUtils.e("readcard", "vendorId=${usbDevice.vendorId},productId=${usbDevice.productId}")
                    // SAM 读卡设备的 VID / PID
                    if (usbDevice.vendorId == 1024 && usbDevice.productId == 50010) {
                        this.usbDevice = usbDevice
                        getUsbDevice(context)
                        return
                    }
                }
                // Reached only when no attached device matched the IDs.
                listener?.onResponse(StatusCode.USB_NOREADCARD_CODE.code)
                LogUtils.i("readcard", "没有读卡设备")
            } else {
                listener?.onResponse(StatusCode.USB_NODEVICE_CODE.code)
                LogUtils.e("readcard", "devices == null")
            }
        } catch (e: Exception) {
            listener?.onResponse(StatusCode.USB_SYSYTEMREEOE_CODE.code)
            LogUtils.e("readcard", "获取设备异常${e.message}")
        }
    }

    /**
     * A non-null usbdevice replaces the stored device. Interfaces are tried in index order, and
     * the loop stops at the first one that yields both directions, reporting ININ_OK. A failing
     * interface reports its failure code and the loop moves on, so the listener can get several
     * failure codes before ININ_OK.
     */
    fun getChannle(context: Context, usbdevice: UsbDevice? = null) {
        try {
            LogUtils.i("readcard", "getChannle----------->")
            usbdevice?.let { this.usbDevice = it }
            if (usbDevice == null) {
                listener?.onResponse(StatusCode.USB_NOREADCARD_CODE.code)
                LogUtils.i("readcard", "getChannle----------->mUsbDevice == null")
                return
            }
            val lastTime = SystemClock.elapsedRealtime()
            // A local copy lets the compiler smart-cast the mutable field; the null check above
            // already returned if it was null.
            val currentDevice = usbDevice ?: return
            val interfaceCount: Int = currentDevice.interfaceCount
            LogUtils.e("readcard", "interfaceCount=$interfaceCount")
            if (interfaceCount <= 0) {
                listener?.onResponse(StatusCode.USB_NOREADCARD_CODE.code)
                LogUtils.i("readcard", "getChannle----------->interfaceCount <= 0")
                return
            }
            for (i in 0 until interfaceCount) {
                this.usbInterface = currentDevice.getInterface(i)
                val interfaceClass: Int? = usbInterface?.interfaceClass
                LogUtils.e("readcard", "interfaceClass=$interfaceClass")
                if (usbInterface == null) {
                    listener?.onResponse(StatusCode.USB_NOREADCARD_CODE.code)
                    LogUtils.i("readcard", "getChannle----------->mUsbInterface == null")
                    return
                }
                val currentInterface = usbInterface ?: continue
                // Each interface attempt opens a fresh connection, and closing the previous one
                // first leaves at most one connection open.
                connection?.close()
                this.connection = usbManager?.openDevice(usbDevice)
                LogUtils.i("readcard", "openUSBDevice耗时:${SystemClock.elapsedRealtime() - lastTime}ms")
                if (connection != null) {
                    connection?.setInterface(usbInterface)
                    // claimInterface with force set to true detaches any kernel driver bound to
                    // the interface.
                    if (connection?.claimInterface(usbInterface, true) == true) {
                        val endpointCount: Int = currentInterface.endpointCount
                        LogUtils.e("readcard", "endpointCount=$endpointCount")
                        // If several endpoints share a direction, the last one seen is kept;
                        // endpoints of an earlier device or interface are not reused.
                        inEndpoint = null
                        outEndpoint = null
                        for (i2 in 0 until endpointCount) {
                            val usbEndpoint: UsbEndpoint = currentInterface.getEndpoint(i2)
                            val direction: Int = usbEndpoint.direction
                            if (direction == UsbConstants.USB_DIR_IN) {
                                LogUtils.e("readcard", "endpointDirection=USB_DIR_IN")
                                inEndpoint = usbEndpoint
                            } else if (direction == UsbConstants.USB_DIR_OUT) {
                                LogUtils.e("readcard", "endpointDirection=USB_DIR_OUT")
                                outEndpoint = usbEndpoint
                            }
                        }
                        if (inEndpoint != null && outEndpoint != null) {
                            LogUtils.i("readcard", "设备初始化成功")
                            // Process-wide flags in Constant are set only on success, after both
                            // endpoints are known.
                            Constant.SNH = DevicesUtils.getDeviceId(context)
                            Constant.OPEN_USB = true
                            listener?.onResponse(StatusCode.ININ_OK.code)
                            return
                        }
                        listener?.onResponse(StatusCode.USB_NOCHANNLE_CODE.code)
                        LogUtils.e("readcard", "usb通道打开失败")
                    } else {
                        connection?.close()
                        listener?.onResponse(StatusCode.USB_NOINTERFACE_CODE.code)
                        LogUtils.e("readcard", "没有找到 USB 设备接口")
                    }
                }
            }
        } catch (e2: Exception) {
            listener?.onResponse(StatusCode.USB_SYSYTEMREEOE_CODE.code)
            LogUtils.e("readcard", "获取数据流异常${e2.message}")
        }
    }


    /**
     * Gathers payload from one or more frames. In each valid frame, the first ten bytes and the
     * last byte are dropped. Then byte 0 gives the expected total, byte 1 gives this chunk's
     * length, and the chunk follows. Example: a trimmed frame [05, 03, a, b, c] adds 3 bytes;
     * since 3 < 5, another read follows, and [05, 02, d, e] brings the total to 5, which ends the
     * loop.
     */
    fun readAPDU(timeOut: Int, echo: Boolean): ByteArray? {
        return try {
            val byteBuffer: ByteArray = ByteArray(3000)
            val byteArrayOutputStream = ByteArrayOutputStream()
            val start = SystemClock.elapsedRealtime()
            do {
                var readLen: Int = connection?.bulkTransfer(inEndpoint, byteBuffer, byteBuffer.size, timeOut) ?: -1
                // A failed read is retried until timeOut ms have passed since start. Each
                // bulkTransfer can itself block up to timeOut, so the total wait can exceed
                // timeOut.
                if (readLen == -1 && SystemClock.elapsedRealtime() - start < timeOut.toLong()) {
                    continue
                }
                if (readLen == -1) {
                    LogUtils.i("readcard", "usb读取APDU数据失败")
                    return null
                }
                val bytes: ByteArray = byteBuffer.copyOfRange(0, readLen)
                LogUtils.w("readcard", "1--->读取APDU数据 ${BytesUtils.bytesToHexString(bytes)}")
                if (IdCardProtocol.isValidFrame(bytes)) {
                    // If a frame is too short for these ranges, copyOfRange throws and the catch
                    // returns null.
                    val frame = bytes.copyOfRange(10, readLen - 1)
                    val i = frame[0].toInt() and 255
                    byteArrayOutputStream.write(frame.copyOfRange(2, (frame[1].toInt() and 255) + 2))
                    if (byteArrayOutputStream.size() >= i || SystemClock.elapsedRealtime() - start >= timeOut.toLong()) {
                        break
                    }
                } else {
                    return null
                }
            }
            while (true)
            // Without echo, or with fewer than two bytes, the payload is returned unchanged.
            if (!echo || byteArrayOutputStream.size() < 2) {
                return byteArrayOutputStream.toByteArray()
            }
            // 去掉结尾的状态字 90 00
            val byteArray2 = byteArrayOutputStream.toByteArray()
            // The last two bytes are stripped only when they are exactly 90 00; a payload ending
            // 6A 82, for example, is returned whole.
            if (byteArray2[byteArray2.size - 2] != 0x90.toByte() || byteArray2[byteArray2.size - 1] != 0.toByte()) {
                return byteArrayOutputStream.toByteArray()
            }

            return byteArray2.copyOfRange(0, byteArray2.size - 2)
        } catch (e: Exception) {
            LogUtils.i("readcard", "usb读取APDU数据异常${e.message}")
            null
        }
    }

    /*写卡数据*/
    fun writeAPDU(byteArray: ByteArray): ByteArray? {
        // Two fixed bytes are placed before the APDU, and the result is wrapped by IdCardProtocol.
        // On success the method returns the frame it sent, not a reply; it returns null when there
        // is no connection or the 400 ms transfer returns -1.
        val writeCmd = byteArrayOf(0x52, 0x00).plus(byteArray)
        val sendBytes = IdCardProtocol.buildAltFrame(writeCmd)
        LogUtils.w("readcard", "usb写入APDU数据 ${BytesUtils.bytesToHexString(sendBytes)}")
        val write = connection?.bulkTransfer(outEndpoint, sendBytes, sendBytes.size, 400) ?: return null
        if (write != -1) {
            return sendBytes
        }
        LogUtils.i("readcard", "usb写入APDU数据异常")
        return null
    }

    fun sendAPDUWithReturn(apdu: ByteArray, outTime: Int = 1000): ByteArray? {
        // Locking the instance keeps each write-then-read pair from interleaving with another call
        // of this method; the other transfer methods take no lock. Echo is false, so the status
        // word stays in the reply.
        return synchronized(this) {
            if(writeAPDU(apdu) == null){
                null
            }else{
                readAPDU(outTime, false)
            }
        }
    }

    fun initDevice(context: Context, initListener: InitListener?) {
        context.applicationContext
        // The listener is stored before findDevice because findDevice reports its results through
        // it.
        this.listener = initListener
        BoardCastUtils.registUsbBoard(context)
        findDevice(context)
    }

    // 发送数据后读取 SAM 返回数据
    fun sendAndReadSAM(
        bytes: ByteArray,
        size: Int,
        timeout: Int,
        gatTime: Long = 0 // 发送后的延迟时间
    ): ByteArray {
        val received = write(bytes, 0, bytes.size)
        // write returns -1 on failure, and the caller then gets an empty array instead of a read.
        if (received < 0) {
            return ByteArray(0)
        }
        if (gatTime > 0) {
            // The sleep blocks the calling thread for gatTime ms before the read.
            Thread.sleep(gatTime)
        }
        // At least 64 bytes are requested; for example, a size of 20 reads into a 64-byte buffer.
        return readSAM(max(size, 64), timeout)
    }

    /**
     * The default startTime is taken at the call, so retries stop timeout ms after the call. A
     * caller can pass an earlier time to share one budget across calls. Only a read of at least
     * five bytes that passes isValidFrame is returned; any other outcome gives a zero-filled array
     * of length size.
     */
    fun readSAM(size: Int, timeout: Int = 1000, startTime: Long = SystemClock.elapsedRealtime()): ByteArray {
        var readL = -1
        try {
            val buffer = ByteArray(size)
            readL = connection?.bulkTransfer(inEndpoint, buffer, size, timeout) ?: -1
            while ((readL == -1) && (SystemClock.elapsedRealtime() - startTime) < timeout) {
                readL = connection?.bulkTransfer(inEndpoint, buffer, size, timeout) ?: -1
            }
            if (readL >= 5) {
                val valueData = buffer.copyOfRange(0, readL);
                if (IdCardProtocol.isValidFrame(valueData)) {
                    return valueData
                }
            }
        } catch (e: Exception) {
            LogUtils.e("readcard", "readSAM DATA error : ${e.message}")
        }
        return ByteArray(size)
    }



    fun write(data : ByteArray): Int {
        return write(data, 0, data.size)
    }

    fun write(data : ByteArray, size: Int): Int {
        return write(data, 0, size)
    }

    /**
     * The data is copied only when a sub-range is asked for; a range past the end of data throws
     * here uncaught. The method returns the byte count from the 1000 ms transfer, or -1 when there
     * is no endpoint or connection.
     */
    fun write(data : ByteArray, offset : Int, size: Int): Int {
        var tmp : ByteArray = data
        if(offset > 0 || size < data.size) {
            tmp = tmp.copyOfRange(offset, offset + size)
        }

        if (outEndpoint != null) {
            val result = connection?.bulkTransfer(outEndpoint, tmp, tmp.size, 1000) ?: -1
            return result
        }
        return -1
    }

    /**
     * Makes a single transfer with no retry or frame check. It returns exactly the bytes read when
     * more than zero arrived; after zero bytes, -1 or an exception, it returns a zero-filled array
     * of length size.
     */
    fun readUSBData(size: Int, timeout: Int = 500): ByteArray {
        val emptBytes: ByteArray = ByteArray(size)
        try{
            var buffer: ByteArray =  ByteArray(size)
            val resData = connection?.bulkTransfer(inEndpoint, buffer, size, timeout) ?: -1
            if(resData > 0)
            return buffer.copyOfRange(0, resData)
        }  catch (e: Exception) {
            LogUtils.e("readcard", "readUSBData error: ${e.message}")
        }
        return  emptBytes;
    }


}
