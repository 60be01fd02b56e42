/*
 * Finds one USB reader by a fixed vendor and product id, gets permission for it, claims its HID
 * interface and exchanges length-framed APDU commands over interrupt endpoints. A single lazily
 * created instance holds the device, interface, connection and endpoints. initDevice starts the
 * chain findDevice → getUsbDevice → getChannle, and once both endpoints exist getChannle launches
 * usbChannelTask, which marks USB as open and reports ININ_OK to the stored InitListener. Outgoing
 * data goes through pushDataFormat and usbWriteMsg, incoming data through usbReadMsg or
 * usbReadMsg2, and getDKResultDataBytes splits a reply into status byte and payload. Most failures
 * while locating and opening the device reach the listener as StatusCode values.
 */
package com.vallerex.local.usb_dk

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

import app.nfc.apdu.CardReaderHolder
import com.vallerex.cache.MmkvManager
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.utils.BoardCastUtils
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils

import app.idcard.reader.CommandTemplates

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class UsbHidDevicedk {
    private var usbDevice: UsbDevice? = null
    private var usbInterface: UsbInterface? = null
    /**
     * Set by getChannle on each attempt; the read and write methods all go through this connection
     * and treat null as a failed transfer.
     */
    var usbConnection: UsbDeviceConnection? = null
    /**
     * First interrupt IN endpoint of the claimed interface; cleared before each endpoint search so
     * a previous interface's endpoint is never reused.
     */
    var mInUsbEndpoint: UsbEndpoint? = null
    var mOutUsbEndpoint: UsbEndpoint? = null
    private var usbManager: UsbManager? = null
    private var initListener: InitListener? = null
    private var appid = ""
    /**
     * Action of the Intent the permission PendingIntent broadcasts when the user answers the USB
     * permission dialog.
     */
    private val perssion = "com.android.example.USB_PERMISSION"

    companion object {
        /**
         * The lazy block runs under a lock, so concurrent first callers all receive the same
         * instance.
         */
        fun getInstance() = instanceLazy.value;
        /**
         * The JvmName keeps this property's getter from clashing with getInstance() in the JVM
         * signature seen by Java callers.
         */
        val instance @JvmName("instanceRef") get() = getInstance()

        private val instanceLazy: Lazy<UsbHidDevicedk> =
            lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { UsbHidDevicedk() }


    }


    fun getUsbDevice(context: Context) {
        // 没有权限时先申请 USB 权限
        if (usbManager?.hasPermission(usbDevice) == false) {
            // From Android 12 a PendingIntent must declare mutability, so FLAG_IMMUTABLE is passed
            // there and no flags on older versions.
            val peddingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getBroadcast(
                    context, 0, Intent(
                        perssion
                    ), PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                PendingIntent.getBroadcast(
                    context, 0, Intent(
                        perssion
                    ), 0
                )
            }
            // After requesting permission this call returns without opening a channel; getChannle
            // is reached here only when permission is already held.
            usbManager?.requestPermission(usbDevice, peddingIntent)
        } else {
            getChannle(context)
        }


    }

    /**
     * 数据格式：长度 + 命令前缀 + 数据
     */
    fun pushDataFormat(apduByteArray: ByteArray = byteArrayOf()): ByteArray {
        // An empty APDU produces an empty frame, not a frame with only a length byte.
        if (apduByteArray.isEmpty()) {
            return byteArrayOf()
        }
        val lengSix = apduByteArray.size
        // The length counts the prefix plus the APDU. For example a total of 10 gives "a", padded
        // to "0a", one byte 0x0A; a total of 300 gives "12c", padded to "012c", two bytes 0x01
        // 0x2C.
        val lengthHexSix = Integer.toHexString(lengSix + CommandTemplates.APDU_PREFIX.size)
        val result: ByteArray
        if (lengSix + CommandTemplates.APDU_PREFIX.size < 256) {
            result = BytesUtils.hexStringToBytes(if (lengthHexSix.length < 2) "0$lengthHexSix" else lengthHexSix)
        } else {
            result = BytesUtils.hexStringToBytes(if (lengthHexSix.length < 4) "0$lengthHexSix" else lengthHexSix)
        }
        return result + CommandTemplates.APDU_PREFIX + apduByteArray
    }

    /**
     * 释放读卡器占用
     */
    fun closeUsb() {
        try {
            usbInterface?.let { intf ->
                usbConnection?.releaseInterface(intf)
            }
        } catch (e: Exception) {
            LogUtils.i("readcard", "closeUsb异常" + e.message)
        }

    }


    //    获取设备
    fun findDevice(context: Context) {
        try {
            // Cleared first so OPEN_USB only becomes true again after usbChannelTask succeeds.
            Constant.OPEN_USB = false
            LogUtils.i("readcard", "findDevice 1")
            //1、创建管理类，并获得手机上的USB设备列表
            //创建USB管理类，
            usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            //没有usbService服务
            if (usbManager == null) {
                initListener?.onResponse(code = StatusCode.USB_NOSERVICE_CODE.code)
                LogUtils.e("readcard", "no usb service.....")
                return
            }
            // 获取手机上的USB设备列表
            val deviceList = usbManager?.deviceList
            //设备列表为空
            if (deviceList == null) {
                initListener?.onResponse(code = StatusCode.USB_NODEVICE_CODE.code)
                LogUtils.e("readcard", "devices == null")
                return
            }
            //遍历，找到指定USBDevice
            for (uDevice in deviceList.values) {//遍历USB设备列表
                LogUtils.i(
                    "readcard",
                    "vendorId: " + uDevice.vendorId + ", productId: " + uDevice.productId
                )
                // Only the first device matching this exact vendor/product pair is used; the
                // remaining devices are not examined.
                if (uDevice.vendorId == 1155 && uDevice.productId == 22315) {//根据条件找到需要的设备
                    usbDevice = uDevice
                    getUsbDevice(context)
                    return
                }
            }
            //遍历结束后没有找到设备
            initListener?.onResponse(code = StatusCode.USB_NOREADCARD_CODE.code)
            LogUtils.i("readcard", "没有读卡设备")
        } catch (e: Exception) {
            initListener?.onResponse(code = StatusCode.USB_SYSYTEMREEOE_CODE.code)
            LogUtils.e("readcard", "获取设备异常" + e.message)
        }


    }

    /**
     * 获取数据流
     */
    fun getChannle(context: Context, usbdevice: UsbDevice? = null) {
        try {
            LogUtils.i("readcard", "getChannle----------->")
            // A device passed in replaces the stored one; with no argument the device found by
            // findDevice is used.
            usbdevice?.let {
                usbDevice = it
            }
            if (usbDevice == null) {
                initListener?.onResponse(code = StatusCode.USB_NOREADCARD_CODE.code)
                LogUtils.i("readcard", "getChannle----------->mUsbDevice == null")
                return
            }

            for (i in 0 until usbDevice!!.interfaceCount) {
                // 获取设备接口
                usbInterface = usbDevice!!.getInterface(i)
                // 只处理 HID 类型的接口
                if (usbInterface?.interfaceClass == 3) {
                    val intf = usbInterface ?: continue
                    // 设备管理器打开设备连接（先关闭之前的连接）
                    usbConnection?.close()
                    usbConnection = usbManager?.openDevice(usbDevice)
                    if (usbConnection == null) {//连接失败
                        continue
                    }
                    // 打开设备
                    usbConnection?.setInterface(usbInterface)
                    // 占用USB设备接口
                    if (usbConnection?.claimInterface(usbInterface, true) == true) {
                        //得到EP出入端口；不沿用之前设备或接口的端点
                        mInUsbEndpoint = null
                        mOutUsbEndpoint = null
                        for (j in 0 until intf.endpointCount) {
                            val endpoint = intf.getEndpoint(j);
                            val direction = endpoint.direction
                            val type = endpoint.type
                            // Only interrupt-type endpoints qualify, and the first one found in
                            // each direction is kept.
                            if (mInUsbEndpoint == null && direction == UsbConstants.USB_DIR_IN && type == UsbConstants.USB_ENDPOINT_XFER_INT) {
                                mInUsbEndpoint = endpoint;
                            }
                            if (mOutUsbEndpoint == null && direction == UsbConstants.USB_DIR_OUT && type == UsbConstants.USB_ENDPOINT_XFER_INT) {
                                mOutUsbEndpoint = endpoint;
                            }
                        }
                        if (mInUsbEndpoint != null && mOutUsbEndpoint != null) {
                            LogUtils.i("readcard", "设备初始化成功")
                            // usbChannelTask runs in a GlobalScope coroutine on the default
                            // dispatcher, so getChannle returns before ININ_OK is reported.
                            GlobalScope.launch { usbChannelTask(intf, this@UsbHidDevicedk, context) }
                            return
                        } else {
                            // A failure here does not stop the loop; later HID interfaces are
                            // still tried, so the listener can receive several codes. If no
                            // interface has class 3, the loop ends without any callback.
                            initListener?.onResponse(code = StatusCode.USB_NOCHANNLE_CODE.code)
                            LogUtils.e("readcard", "usb通道打开失败")
                        }

                    } else {//没有找到usb设备接口
                        initListener?.onResponse(code = StatusCode.USB_NOINTERFACE_CODE.code)
                        LogUtils.e("readcard", "没有找到 USB 设备接口")
                    }
                }
            }
        } catch (e: Exception) {
            initListener?.onResponse(code = StatusCode.USB_SYSYTEMREEOE_CODE.code)
            LogUtils.e("readcard", "获取数据流异常" + e.message)
        }


    }

    /**
     * 解析返回数据：返回状态字节和数据内容，状态码不是 9000 或出错时两者都为空
     */
    fun getDKResultDataBytes(resultData: ByteArray?): Pair<Byte?, ByteArray?> {
        try {
            if (resultData != null && resultData.size > 4) {
                // Byte 0 is the reply length, converted from a signed byte to 0–255.
                var dataSize = resultData[0].toInt()
                if (dataSize < 0) {
                    dataSize += 256
                }
                val status = resultData[2]
                // Bytes 3 and 4 must be 90 00; byte 2 is returned as the status, and the payload
                // starts at byte 5.
                if (resultData[3] == 0x90.toByte() && resultData[4] == 0x00.toByte()) {

                    if (dataSize - 4 <= 0) {
                        return Pair(status, byteArrayOf(0x90.toByte(), 0x00.toByte()))
                    }
                    val cmdByteArray: ByteArray
                    if (status == 0x70.toByte()) {
                        if (dataSize - 6 <= 0) {
                            cmdByteArray = byteArrayOf(0x90.toByte(), 0x00.toByte())
                        } else {
                            cmdByteArray = resultData.copyOfRange(0x05, dataSize - 1)
                        }

                    } else {
                        cmdByteArray = resultData.copyOfRange(0x05, dataSize + 1)
                    }
                    return Pair(status, cmdByteArray)
                }else{
                    LogUtils.e("readcard","返回数据错误码："+BytesUtils.bytesToHexString(resultData.copyOfRange(3,5)))
                }
            }
        } catch (e: Exception) {
            LogUtils.e("readcard","返回数据处理异常："+e.message)
        }

        return Pair(null, null)
    }

    /**
     *
     * @param context Context
     * @param appid String
     * @param initListener InitListener
     */
    fun initDevice(context: Context, appid: String, initListener: InitListener?) {
        context.applicationContext
        this.appid = appid
        // appid is later combined with the device id to form Constant.SNH; the listener receives
        // every StatusCode produced during setup.
        this.initListener = initListener


        //注册广播 监听usb状态
        BoardCastUtils.registUsbBoard(context)

        /**
         * 查找设备
         */
        findDevice(context)
    }


    /**
     * Like closeUsb, this only releases the claimed interface; the connection and endpoints stay
     * assigned.
     */
    fun restartUsb() {
        try {
            usbInterface?.let { intf ->
                usbConnection?.releaseInterface(intf)
            }

        } catch (e: Exception) {
            LogUtils.i("readcard", "关闭读卡异常")
        }

    }

    fun usbReadDKMsg(size: Int, timeOut: Int = 500): Pair<Byte?, ByteArray?> {

        // One read of size bytes, parsed into status and payload by getDKResultDataBytes.
        return getDKResultDataBytes(usbReadMsg(size, timeOut))
    }

    fun usbReadMsg(size: Int, timeOut: Int = 500): ByteArray? {
        val data = ByteArray(size)
        // The whole size-byte buffer is returned whatever the transferred count, so any unfilled
        // tail stays zero.
        val result = usbConnection?.bulkTransfer(mInUsbEndpoint, data, size, timeOut)
        if (result == -1)
            return null
        return data
    }


    /**
     * 接收数据拆包
     */
    fun usbReadMsg2(size: Int, timeOut: Int = 300, startTime: Long = SystemClock.elapsedRealtime()): ByteArray? {
        var cnt = 0
        var times = 0
        //最终数据
        val buffer = ByteArray(size)
        var depackLen = 0

        //已读长度
        var readLen = 0

        //剩余包数量
        var unPackCount: Int = 0
        // Reads 64-byte reports until size bytes are collected or the time is up; a negative
        // transfer result is retried until then.
        while (cnt < size && SystemClock.elapsedRealtime() - startTime < timeOut) {
            //缓冲区
            var data = ByteArray(64)
            val result = usbConnection?.bulkTransfer(mInUsbEndpoint, data, 64, 50)
            //读取数据异常
            if (result == null) {
                throw NullPointerException()
            }
            //数据小于0 再次读取
            if (result < 0) {
                continue
            }
            depackLen = data.size
            if (times == 0) {
                //算包数量
                unPackCount = data[1].toInt()
                data = data.copyOfRange(5, 64)
            } else {
                if (unPackCount == 0) {
                    // The last packet (count 0) takes its length from byte 0. For example byte 0 =
                    // 20 gives depackLen 19 and copies bytes 2..18, 17 bytes, while middle packets
                    // copy bytes 2..63.
                    depackLen = data[0] - 1
                    data = data.copyOfRange(2, depackLen)
                } else {
                    if (unPackCount > 0)
                        data = data.copyOfRange(2, depackLen)
                }
            }
            // Once the count drops below zero, the next report read ends the loop without being
            // copied.
            if (unPackCount < 0) {
                break
            }
            System.arraycopy(data, 0, buffer, readLen, data.size)
            readLen += data.size
            cnt += data.size
            times += 1
            unPackCount--

        }
        // A short result, whether from timeout or an early break, gives null instead of a partly
        // filled buffer.
        if (cnt < size)
            return null

        return buffer

    }

    /**
     * 清空usb剩余数据
     */
    fun usbReadOtherMsg() {
        LogUtils.i("readcard", "本地数据重置")
        val data = ByteArray(64)
        usbConnection?.apply {
            // Reads one report of up to 64 bytes with a 150 ms timeout and discards it, so a stale
            // reply is not taken as the answer to the next command.
            bulkTransfer(mInUsbEndpoint, data, 64, 150)
        }
    }

    fun usbWriteDKAPDUMsg(bytes: ByteArray): ByteArray? {
        // Frames the APDU with its length and prefix before writing it to the OUT endpoint.
        return usbWriteMsg(pushDataFormat(bytes))
    }

    fun usbWriteMsg(bytes: ByteArray): ByteArray? {
        // A missing connection is mapped to -1, so it is reported the same way as a failed
        // transfer.
        val result = usbConnection?.bulkTransfer(mOutUsbEndpoint, bytes, bytes.size, 400) ?: -1
        if (result == -1) {
            LogUtils.i("readcard", "usbWriteMsg 写入数据异常")
            return null
        } else
            return bytes
    }

    /**
     * 通道打开后：清空 IN 口残留数据，记录设备标识，标记 USB 可用并通知初始化成功，再由当前驱动开始读卡
     */
    private fun usbChannelTask(intf: UsbInterface, device: UsbHidDevicedk, context: Context) {
        // Drains leftover input before OPEN_USB is set and ININ_OK is reported.
        device.usbReadOtherMsg()
        Constant.SNH = "$appid&dk&" + DevicesUtils.getDeviceId(context)
        SpManager.SNH = Constant.SNH
        Constant.OPEN_USB = true
        initListener?.onResponse(StatusCode.ININ_OK.code)
        // The card reader is started only when MmkvManager holds a context.
        if (MmkvManager.context.get() != null) {
            CardReaderHolder.cardReader?.onSocketStart()
        }
    }
}
