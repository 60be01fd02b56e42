/*
 * Drives one USB HID card reader. It finds the device by a fixed vendor and product id, gets
 * permission, opens and claims its HID interface and picks its interrupt in and out endpoints. It
 * then runs an init handshake that reads the firmware version and the serial number. Setup runs
 * initDevice, findDevice, getUsbDevice, getChannle, then startInit, and failures and the init
 * outcome go to the stored InitListener as StatusCode values. The shared instance holds the
 * connection and endpoints, which all read and write helpers use through bulkTransfer with fixed
 * timeouts on reports of up to 64 bytes.
 */
package com.vallerex.local.usb

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.SystemClock
import android.text.TextUtils

import com.vallerex.cache.MmkvManager
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.constants.LocalCmd
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.utils.BoardCastUtils
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.TurnsUtils

import app.nfc.apdu.CardReaderHolder

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Kept as one process-wide instance through the companion; its state is plain fields, and only
 * getChannle and sendAPDUWithReturn are synchronized on the instance.
 */
class UsbHidDevice {
    /**
     * Application context set by initDevice, findDevice and getChannle; startInit dereferences it
     * with !!, so one of them must run before startInit.
     */
    private var context: Context? = null

    //Usb接口对象
    private var usbInterface: UsbInterface? = null

    //Usb系统服务管理类
    private var usbManager: UsbManager? = null

    //Usb设备参数类（@Volatile保证多线程读写内存同步）
    @Volatile
    private var usbDevice: UsbDevice? = null

    // usb 连接的管道
    var usbConnection: UsbDeviceConnection? = null

    // in 端点
    private var inEndpoint: UsbEndpoint? = null

    // out 端点
    private var outEndpoint: UsbEndpoint? = null

    /**
     * Receiver of the StatusCode values this class reports; while it is null every report is
     * dropped.
     */
    private var initListener: InitListener? = null

    /**
     * Set while getChannle opens the device so that a second call returns at once. getChannle's
     * finally clears it as soon as startInit returns, before the launched handshake ends, so it
     * does not cover the init handshake.
     */
    @Volatile
    private var gettingChannel = false // 是否正在获取通道

    private var rescanning = false // 打开失败后是否正在重新寻找设备

    /**
     * Set by initDevice and joined into Constant.SNH by startInit; it stays empty if initDevice
     * never ran.
     */
    private var appid: String = ""


    companion object {
        /**
         * Created on first access under a lock, so concurrent first callers get the same instance.
         */
        private val instanceLazy by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { UsbHidDevice() }
        val instance: UsbHidDevice
            get() = instanceLazy
        /**
         * The instance property already compiles to a JVM getInstance() getter, so this function
         * is renamed to instanceRef to avoid a clashing signature.
         */
        @JvmName("instanceRef") fun getInstance() = instance
    }


    // 常量定义
    private val usbPermissionAction = "com.android.example.USB_PERMISSION"  // 定义自定义的Action


    /**
     * 打开USB设备
     */
    @Synchronized
    fun getChannle(context: Context, usbdevice: UsbDevice? = null) {
        try {
            // 初始化 Context
            this.context = context.applicationContext
            LogUtils.i("readcard", "getChannle----------->isGetChannleing:$gettingChannel" )
            // A repeated or nested call while opening is under way returns without reporting
            // anything.
            if (gettingChannel) {
                return
            }
            LogUtils.i("readcard", "getChannle----------->")
            //赋值给全局的usb设备
            if (usbdevice != null) {
                // A passed device replaces the stored one; with null, the device stored by the
                // last findDevice is used.
                usbDevice = usbdevice
            }
            //设备不存在
            if (usbDevice == null) {
                // No device is known yet, so this reports that no reader was found and stops
                // before the guard is set.
                initListener?.onResponse(StatusCode.USB_NOREADCARD_CODE.code)
                LogUtils.i("readcard", "getChannle----------->mUsbDevice == null")
                return
            }
            gettingChannel = true
            // 查找usb设备接口
            usbDevice?.apply {
                val count = interfaceCount
                // Interfaces are scanned in index order and the first HID-class one is used; if
                // none is HID, usbInterface is left holding the last interface scanned.
                for (i in 0 until count) {
                    usbInterface = getInterface(i)
                    if (usbInterface?.interfaceClass == UsbConstants.USB_CLASS_HID) {
                        usbInterface?.apply {
                            // A connection from an earlier call is closed before a new one is
                            // opened, so only one connection is held at a time.
                            usbConnection?.close()
                            usbConnection = usbManager?.openDevice(usbDevice)
                            if (usbConnection == null) {
                                // The guard is cleared before the rescan below because findDevice
                                // can reach getChannle again on this thread. The lock is
                                // reentrant, so with the flag still set that nested call would
                                // return at once. A failure within the rescan rescans no more.
                                gettingChannel = false
                                initListener?.onResponse(StatusCode.USB_NODEVICE_CODE.code)
                                LogUtils.e("readcard", "getChannle----------->openDevice USB设备失败")
                                //关闭USB
                                restartUsb()
                                closeUsb()
                                LogUtils.e("readcard", "getChannle----------->主动释放USB,重新寻找设备")
                                if (!rescanning) {
                                    rescanning = true
                                    try { findDevice(context) } finally { rescanning = false }
                                }
                                return
                            }
                            // The result of setInterface is only logged; claiming below decides
                            // success.
                            val result = usbConnection!!.setInterface(usbInterface)
                            LogUtils.e("readcard", "getChannle----------->setInterface $result")

                            // Passing true as force lets Android detach a kernel driver bound to
                            // the interface before claiming it.
                            if (usbConnection!!.claimInterface(usbInterface, true)) {
                                // Endpoints of an earlier device or interface are not reused.
                                inEndpoint = null
                                outEndpoint = null
                                val endPointCount = endpointCount
                                for (j in 0 until endPointCount) {
                                    val endPoint = getEndpoint(j)
                                    val direction = endPoint.direction
                                    val type = endPoint.type
                                    // Type 3 is the interrupt transfer type in UsbConstants; only
                                    // the first interrupt endpoint in each direction is kept.
                                    if (inEndpoint == null && direction == UsbConstants.USB_DIR_IN && type == 3) {
                                        //入点
                                        inEndpoint = endPoint
                                    }
                                    if (outEndpoint == null && direction == UsbConstants.USB_DIR_OUT && type == 3) {
                                        //出点
                                        outEndpoint = endPoint
                                    }
                                }
                                // startInit reports no channel if either endpoint was not found on
                                // this interface.
                                startInit()
                                return
                            } else {
                                // The interface could not be claimed, so no endpoints are read and
                                // no handshake starts.
                                initListener?.onResponse(
                                    StatusCode.USB_NOINTERFACE_CODE.code
                                )
                                LogUtils.e("readcard", "没有找到 USB 设备接口")
                                return
                            }
                        }
                    }
                }
                // Reached only when no interface of the device has the HID class.
                initListener?.onResponse(StatusCode.USB_NODEVICE_CODE.code)
                LogUtils.e("readcard", "getChannle----------->没有找到 HID USB 设备")
            }
        } catch (e: Exception) {
            // Any exception while opening reports a system error; the finally block still clears
            // the guard.
            initListener?.onResponse(StatusCode.USB_SYSYTEMREEOE_CODE.code)
            LogUtils.e("readcard", "获取数据流异常" + e.message)
        } finally {
            gettingChannel = false
            LogUtils.i("readcard", "getChannle-----------> End")
        }
    }

    /**
     * Called from getChannle with the lock held. When both endpoints exist it launches the
     * handshake and returns at once, so the lock and guard are released while the handshake is
     * still running.
     */
    fun startInit() {
        //判断其是否不为空
        if (inEndpoint != null && outEndpoint != null) {
            LogUtils.i("readcard", "设备初始化成功")
            // The handshake runs on the IO dispatcher; its result is checked after withContext
            // returns, in the GlobalScope coroutine.
            GlobalScope.launch {
                withContext(Dispatchers.IO) {
                    // 获取固件版本
                    delay(100)
                    usbWriteMsg(LocalCmd.CMD_FirmwareVersion)
                    val bytes = usbReadMsg(64)
                    if (bytes != null) {
                        val hexStr = BytesUtils.bytesToHexString(bytes)
                        // The firmware version is cut from fixed positions 4 to 7 of the hex text
                        // of the 64-byte reply; a failed read leaves the previous value.
                        Constant.firmwareVersion = hexStr.substring(4, 8)
                    }
                    // 获取设备序列号
                    LogUtils.e("readcard", "固件版本: ${Constant.firmwareVersion}")
                    delay(100)
                    usbWriteMsg(LocalCmd.CMD_ReadSerialNumber)
                    var resnumber: String
                    var times = 0
                    // 尝试读取序列号
                    delay(10)
                    // The first serial read comes 10 ms after the request, and the loop below
                    // repeats request and read up to 10 more times while the result is empty.
                    resnumber = usbReadNumberMsg(64)
                    while (TextUtils.isEmpty(resnumber) && times < 10) {
                        delay(10)
                        usbWriteMsg(LocalCmd.CMD_ReadSerialNumber)
                        delay(30)
                        resnumber = usbReadNumberMsg(64)
                        times++
                    }

                    // 如果目前硬件没有序列号，写入一个
                    val sn = TurnsUtils.randomDeviceSn()
                    times = 0
                    // The same random serial is written on every pass. times is raised before the
                    // check, so the loop runs at most 11 passes, and an empty serial ends it at
                    // once since it starts with neither prefix.
                    while (times <= 10) {
                        times++
                        if (resnumber.startsWith("FFFFFFFF") || resnumber.startsWith("00000000")) {
                            LogUtils.e("readcard", "读卡序列号: $resnumber")
                            // 写硬件序列号
                            usbWriteMsg(LocalCmd.CMD_WriteSerialNumber + BytesUtils.hexStringToBytes(sn))
                            delay(30)
                            // 读写硬件序列号
                            usbWriteMsg(LocalCmd.CMD_ReadSerialNumber)
                            delay(30)
                            resnumber = usbReadNumberMsg(64)
                        } else {
                            break
                        }
                    }
                    // 获取设备序列号
                    times = 0
                    // A last retry round covers a serial that is still empty after the rewrite
                    // passes.
                    while (TextUtils.isEmpty(resnumber) && times < 10) {
                        delay(50)
                        usbWriteMsg(LocalCmd.CMD_ReadSerialNumber)
                        delay(30)
                        resnumber = usbReadNumberMsg(64)
                        times++
                    }
                    LogUtils.e("readcard", "读卡序列号: $resnumber")
                    val deviceId = DevicesUtils.getDeviceId(context!!)
                    Constant.hardwareNumber = resnumber
                    // Serial and ids are joined with ampersands, e.g. appid A, serial S and device
                    // id D give A&S&D; the value is kept in Constant and persisted through
                    // SpManager.
                    Constant.SNH = "$appid&$resnumber&$deviceId"
                    SpManager.SNH = Constant.SNH
                    SpManager.hardwareNumber = resnumber
                }
                // An empty serial after every retry reports init failure and keeps OPEN_USB false;
                // otherwise OPEN_USB turns true and ININ_OK is sent.
                if (Constant.hardwareNumber.isEmpty()) {
                    Constant.OPEN_USB = false
                    initListener?.onResponse(StatusCode.ININ_FAILE.code)
                } else {
                    Constant.OPEN_USB = true
                    initListener?.onResponse(StatusCode.ININ_OK.code)
                    // 启动读卡
                    MmkvManager.context.get()?.let {
                        // The card reader is started only when MmkvManager.context.get() returns
                        // non-null.
                        CardReaderHolder.cardReader?.onSocketStart()
                    }
                }
            }
        } else {
            // One or both interrupt endpoints are missing, so no handshake runs and the reader is
            // reported as having no channel.
            initListener?.onResponse(StatusCode.USB_NOCHANNLE_CODE.code)
            LogUtils.e("readcard", "usb通道打开失败")
            gettingChannel = false
        }
    }


    /**
     * 初始化读卡器
     */
    fun initDevice(context: Context, appid: String, initListener: InitListener?) {
        // 初始化 Context
        this.context = context.applicationContext
        // Appid and listener are stored before the search, since every later stage reports through
        // the listener and startInit uses appid.
        this.appid = appid
        this.initListener = initListener
        BoardCastUtils.registUsbBoard(context)
        findDevice(context)
    }


    /**
     * 寻找设备
     */
    fun findDevice(context: Context) {
        try {
            // 初始化 Context
            this.context = context.applicationContext
            // OPEN_USB is cleared at the start of each search, so the reader counts as closed
            // until startInit succeeds.
            Constant.OPEN_USB = false
            LogUtils.i("readcard", "findDevice 1")
            usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            if (usbManager == null) {
                initListener?.onResponse(StatusCode.USB_NOSERVICE_CODE.code)
                LogUtils.e("readcard", "no usb service.....")
                return
            }
            //得到usb设备列表
            val devices = usbManager?.deviceList
            if (devices != null) {

                /**
                 * 循环遍历usb设备列表
                 * 查找我们指定的usb设备  VID PID
                 */
                for (device in devices.values) {
                    LogUtils.i(
                        "readcard",
                        "vendorId: ${device.vendorId}, productId: ${device.productId}"
                    )
                    // The first device with these fixed vendor and product ids is stored and taken
                    // on to the permission step; the search stops there.
                    if (device.vendorId == 49686 && device.productId == 258) {
                        //存
                        usbDevice = device
                        getUsbDevice(context)
                        return
                    }
                }
                // The device list held no device with the expected ids.
                initListener?.onResponse(StatusCode.USB_NOREADCARD_CODE.code)
                LogUtils.i("readcard", "没有读卡设备")
            } else {
                initListener?.onResponse(StatusCode.USB_NODEVICE_CODE.code)
                LogUtils.e("readcard", "devices == null")
            }
        } catch (e: Exception) {
            // Any exception during the search reports a system error.
            initListener?.onResponse(StatusCode.USB_SYSYTEMREEOE_CODE.code)
            LogUtils.e("readcard", "获取设备异常" + e.message)
        }
    }

    /**
     * 获取USB设备
     */
    fun getUsbDevice(context: Context) {
        //判断是否有USB权限
        val manager = usbManager
        // A null manager skips the permission check and goes straight to getChannle.
        if (manager != null && !manager.hasPermission(usbDevice)) {
            LogUtils.e("readcard", "没有USB使用权限，申请使用权限 -----> ")
            var pi: PendingIntent? = null
            // From Android 12 (S) a PendingIntent must declare its mutability, hence
            // FLAG_IMMUTABLE there and no flags below.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                val intent = Intent(usbPermissionAction)
                pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
            } else {
                val intent = Intent(usbPermissionAction)
                pi = PendingIntent.getBroadcast(context, 0, intent, 0)
            }
            // The answer comes back as a broadcast with usbPermissionAction; this path does not
            // call getChannle, so the device stays unopened when this returns.
            usbManager?.requestPermission(usbDevice, pi)
        } else {
            getChannle(context)
        }
    }

    /**
     * 发送读卡命令
     */
    fun sendAPDU(bytes: ByteArray): ByteArray? {
        // The frame is 0x52, a length, then the payload. A length under 256 takes one byte: e.g. 5
        // gives hex 5, padded to 05, so the frame starts 52 05.
        val CMD_Apdu = byteArrayOf(0x52)
        val cmd_size = bytes.size
        var hexstr_size = Integer.toHexString(cmd_size)
        val size: ByteArray
        if (cmd_size < 256) {
            if (hexstr_size.length < 2) {
                hexstr_size = "0$hexstr_size"
            }
            size = BytesUtils.hexStringToBytes(hexstr_size)
        } else {
            // Longer lengths are padded to four hex digits: e.g. 300 gives 12c, then 012c, which
            // becomes the two bytes 01 2C.
            if (hexstr_size.length < 4) {
                hexstr_size = "0$hexstr_size"
            }
            size = BytesUtils.hexStringToBytes(hexstr_size)
        }
        val APDU = CMD_Apdu + size + bytes
        // Unlike usbWriteMsg, the frame is sent at its own length without padding, with a 400 ms
        // timeout.
        val writeLen: Int? =
            usbConnection?.bulkTransfer(outEndpoint, APDU, APDU.size, 400)
        // With no connection the call yields null, which is not -1, so the frame is still
        // returned.
        return if (writeLen != -1) {
            APDU
        } else {
            LogUtils.i("readcard", "usb写入APDU数据异常")
            null
        }
    }

    /**
     * 返回APDU信息
     */
    fun readAPDUData(
        timeOut: Int = 1000,
        isDelStatusCode: Boolean = true,
        headerBytes: ByteArray = byteArrayOf(0x52, 0x00)
    ): ByteArray? {
        try {
            // The start time sets one deadline for all reports of the reply, not one per transfer.
            val time = SystemClock.elapsedRealtime()
            val buffer = ByteArray(64)
            val apduBuffer = ByteArrayOutputStream()
            var offset = 0
            // Reports are gathered until offset reaches the total length or timeOut ms have
            // passed; e.g. a total of 100 sent as 60 and then 40 ends after two reads. The total
            // is taken from whichever report was read last.
            do {
                val readLen = usbConnection?.bulkTransfer(inEndpoint, buffer, buffer.size, timeOut)
                    ?: -1
                if (readLen == -1) {
                    LogUtils.i("readcard", "usb读取APDU数据失败")
                    return null
                }
                // A report whose first two bytes differ from headerBytes ends the read with null,
                // dropping anything gathered so far.
                if (buffer[0] != (headerBytes[0]) || buffer[1] != (headerBytes[1])) return null
                // Byte 2 is the total payload length and byte 3 the length carried in this report,
                // both read as unsigned 0 to 255, so e.g. byte -56 becomes 200.
                var dataLen = buffer[2].toInt()
                if (dataLen < 0) {
                    dataLen += 256
                }
                var contentLen = buffer[3].toInt()
                if (contentLen < 0) {
                    contentLen += 256
                }
                // Content starts at byte 4. A content length above 60 runs past the 64-byte
                // buffer, and copyOfRange then throws, which the catch turns into null.
                val data = buffer.copyOfRange(4, 4 + contentLen)
                apduBuffer.write(data)
                offset += data.size
            } while ((offset < dataLen && SystemClock.elapsedRealtime() - time < timeOut))

            //返回有状态码的处理。
            if (isDelStatusCode && apduBuffer.size() >= 2) {
                // Only a trailing 90 00 status word is removed; any other status stays in the
                // bytes, and replies under two bytes are returned as they are.
                val apdu = apduBuffer.toByteArray()
                val sw1 = apdu[apdu.size - 2]
                val sw2 = apdu[apdu.size - 1]
                //判断状态码是否为9000,截取掉APDU指令状态码。
                if (sw1 == 0x90.toByte() && sw2 == 0x00.toByte()) {
                    return apdu.copyOfRange(0, apdu.size - 2)
                }
            }
            return apduBuffer.toByteArray()
        } catch (e: Exception) {
            LogUtils.i("readcard", "usb读取APDU数据异常" + e.message)
            return null
        }
    }

    /**
     * 关闭Usb通道
     */
    fun closeUsb() {
        // Only clears OPEN_USB and releases the claimed interface; the connection stays open until
        // the next getChannle closes it before opening a new one.
        try {
            Constant.OPEN_USB = false
            if (usbInterface != null && usbConnection != null) {
                usbConnection!!.releaseInterface(usbInterface)
            }
        } catch (e: Exception) {
            LogUtils.i("readcard", "closeUsb异常" + e.message)
        }
    }

    /**
     * 关闭Usb通道
     */
    fun restartUsb() {
        // Does the same as closeUsb with its own log text. getChannle calls both after a failed
        // open, when the connection is null, so there both only clear OPEN_USB.
        try {
            Constant.OPEN_USB = false
            if (usbInterface != null && usbConnection != null) {
                usbConnection!!.releaseInterface(usbInterface)
            }
        } catch (e: Exception) {
            LogUtils.i("readcard", "关闭读卡异常" + e.message)
        }
    }

    /**
     * Shares the instance lock with getChannle, so two calls cannot interleave their writes and
     * reads, and none runs while the device is being opened.
     */
    @Synchronized
    fun sendAPDUWithReturn(apdu: ByteArray, outTime: Int = 1000): ByteArray? {
        val s = sendAPDU(apdu)
        if (s == null) {
            return null
        } else {
            // Passes false so the status word stays in the reply, which must start with the
            // default header 52 00.
            return readAPDUData(outTime, false)
        }
    }

    /**
     * 寻找卡
     */
    fun usbReadFindCardMsg(size: Int): ByteArray? {
        // Only the first byte is compared with CMD_AutoScan_ID_OK and the transfer result is
        // ignored, so size must be at least 1.
        val bytes = ByteArray(size)
        usbConnection?.bulkTransfer(inEndpoint, bytes, size, 500)
        if (bytes[0] == LocalCmd.CMD_AutoScan_ID_OK[0]) {
            LogUtils.i("readcard", "usb寻卡成功：")
            return bytes
        }
        return null
    }

    /**
     * 读取第一次返回信息
     */
    fun usbReadFirstMsg(size: Int): ByteArray? {
        val bytes = ByteArray(size)
        // Returns the raw report without header checks, waiting up to 1000 ms.
        val readLen =
            usbConnection?.bulkTransfer(inEndpoint, bytes, size, 1000)
        return if (readLen != -1) {
            bytes
        } else {
            LogUtils.i("readcard", "usb返回数据异常5：")
            null
        }
    }


    /**
     * 读取返回数据
     */
    fun usbReadMsg(size: Int): ByteArray? {
        val bytes = ByteArray(size)
        // With no connection the call yields null rather than -1, so a zero-filled array is
        // returned.
        val readLen = usbConnection?.bulkTransfer(inEndpoint, bytes, size, 500)
        return if (readLen != -1) {
            bytes
        } else {
            LogUtils.i("readcard", "usb返回数据异常1：")
            null
        }
    }

    /**
     * 读取返回数据
     */
    fun usbReadMsg2(size: Int, startTime: Long = SystemClock.elapsedRealtime()): ByteArray? {
        // Collects size bytes from 64-byte reports, keeping the first 60 bytes of each, within 300
        // ms of startTime. E.g. size 150 copies 60, 60 and 30 bytes, and length 180 then ends the
        // loop.
        val bytes = ByteArray(size)
        var length = 0
        var count = 0

        while (length < size && SystemClock.elapsedRealtime() - startTime < 300) {
            val buffer = ByteArray(64)
            // With no connection this throws NullPointerException instead of returning null.
            val len = usbConnection?.bulkTransfer(inEndpoint, buffer, buffer.size, 50)
                ?: throw NullPointerException()
            // A failed read adds nothing but uses up time, so the 300 ms limit still ends the
            // loop.
            if (len < 0) {
                continue
            }
            if (size - length > 60) {
                System.arraycopy(buffer, 0, bytes, count * 60, 60)
            } else {
                System.arraycopy(buffer, 0, bytes, count * 60, size - length)
            }
            length += 60
            count++
        }


        // Fewer than size bytes within the limit gives null rather than a partial array.
        return if (length < size) {
            null
        } else {
            bytes
        }
    }


    /**
     * 读取序列号
     */
    fun usbReadNumberMsg(size: Int): String {
        val bytes = ByteArray(size)

        val readLen = usbConnection?.bulkTransfer(inEndpoint, bytes, size, 1000)

        if (readLen != -1) {
            // A reply counts only when its first two bytes match CMD_CheckSerialNumber, and the
            // six bytes after them become the serial as hex text. Any other reply or a failed read
            // gives an empty string, which startInit treats as not yet read.
            if (bytes[0] == LocalCmd.CMD_CheckSerialNumber[0] && bytes[1] == LocalCmd.CMD_CheckSerialNumber[1]) {
                val byte = ByteArray(6)
                System.arraycopy(bytes, 0x02, byte, 0, 6)
                val hexStr = BytesUtils.bytesToHexString(byte)
                return hexStr
            } else {
                return ""
            }
        } else {
            LogUtils.i("readcard", "usb返回数据异常4：")
            return ""
        }
    }

    /**
     * 读取返回数据
     */
    fun usbReadOtherMsg() {
        LogUtils.i("readcard", "本地数据重置")
        val bytes = ByteArray(64)
        // Reads one report within 150 ms and drops it, clearing a pending reply from the in
        // endpoint.
        usbConnection?.bulkTransfer(inEndpoint, bytes, bytes.size, 150)
    }


    /**
     * 读取UID返回数据
     */
    fun usbReadUidMsg(size: Int): ByteArray? {
        val bytes = ByteArray(size)
        val readLen = usbConnection?.bulkTransfer(inEndpoint, bytes, size, 1000)

        return if (readLen != -1) {
            // Either of two two-byte headers is accepted; any other reply gives null even when the
            // read succeeded.
            return if ((bytes[0] == LocalCmd.Cmd_UidFE_OK[0] && bytes[1] == LocalCmd.Cmd_UidFE_OK[1]) || (bytes[0] == LocalCmd.Cmd_Uid_OK[0] && bytes[1] == LocalCmd.Cmd_Uid_OK[1])) {
                bytes
            } else {
                null
            }
        } else {
            LogUtils.i("readcard", "usb返回数据异常5：")
            null
        }
    }

    /**
     * 升级读取返回数据
     */
    @Throws(InterruptedException::class)
    fun usbReadUpgrade(size: Int, times: Int = 0): ByteArray? {
        val bytes = ByteArray(size)
        val readLen = usbConnection?.bulkTransfer(inEndpoint, bytes, size, 90)
        // The reply bytes are checked before the transfer result: a reply starting 6F 6B is
        // returned, and one starting 6E 6F gives null at once.
        return if (bytes[0].toInt() == 0x6f && bytes[1].toInt() == 0x6b) {
            bytes
        } else if (bytes[0].toInt() == 0x6e && bytes[1].toInt() == 0x6f) {
            null
        } else if (readLen == -1 && times < 10) {
            Thread.sleep(10)
            usbReadUpgrade(size, times + 1)
        } else {
            null
        }
    }

    /**
     * 写入数据
     */
    fun usbWriteMsg(bytes: ByteArray): ByteArray? {
        // Pads the command into a zero-filled 64-byte report; a command longer than 64 bytes makes
        // arraycopy throw.
        val writeByte = ByteArray(64)
        System.arraycopy(bytes, 0, writeByte, 0, bytes.size)
        val writeLen =
            usbConnection?.bulkTransfer(outEndpoint, writeByte, writeByte.size, 400)
        return if (writeLen != -1) writeByte else {
            LogUtils.i("readcard", "usb写入数据异常")
            null
        }
    }

    /**
     * 写入数据
     */
    fun usbWriteMsg(bytes: ByteArray, len: Int = bytes.size): ByteArray? {

        // Kotlin prefers the overload that needs no default argument, so a call with bytes alone
        // goes to the padded version above; this one runs only when len is given and sends exactly
        // len bytes.
        val writeLen =
            usbConnection?.bulkTransfer(outEndpoint, bytes, len, 400)
        return if (writeLen != -1) bytes else {
            LogUtils.i("readcard", "usb写入数据异常")
            null
        }
    }

    /**
     * 写入升级数据
     */
    fun usbWriteUpgrade(bytes: ByteArray): ByteArray? {
        // Pads to 64 bytes like usbWriteMsg but returns null on failure without logging.
        val writeByte = ByteArray(64)
        System.arraycopy(bytes, 0, writeByte, 0, bytes.size)
        val writeLen =
            usbConnection?.bulkTransfer(outEndpoint, writeByte, writeByte.size, 400)
        return if (writeLen != -1) writeByte else null
    }

}
