/*
 * Drives a USB HID card reader: it picks the reader out of the attached devices by vendor and
 * product id, asks for permission if needed, claims its HID interface and keeps its interrupt IN
 * and OUT endpoints. A background coroutine then reads the firmware version and serial number,
 * builds the SNH identity string, sets the voice option and reports success or failure to the
 * InitListener. The single shared instance holds the manager, device, interface, endpoints and
 * connection that every read and write helper uses, so initDevice must run first. Commands are
 * framed by pushDataFormat and replies are unpacked by getResultDataBytes.
 */
package com.vallerex.local.usb_xzkj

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

import com.vallerex.cache.MmkvManager
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.utils.BoardCastUtils
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils

import app.idcard.usb.UsbCommandTable
import app.nfc.apdu.CardReaderHolder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UsbHidDeviceXZKJ {
    /**
     * Action of the intent wrapped in the permission PendingIntent; the permission result arrives
     * as a broadcast with this action.
     */
    private val permissionAction = "com.android.example.USB_PERMISSION"
    private var usbManager: UsbManager? = null
    private var usbDevice: UsbDevice? = null
    private var usbInterface: UsbInterface? = null
    /**
     * Holds an interrupt IN endpoint despite the name; getChannle clears it and picks it again for
     * each claimed interface.
     */
    private var bulkIn: UsbEndpoint? = null
    private var bulkOut: UsbEndpoint? = null
    private var connection: UsbDeviceConnection? = null
    /**
     * Set by initDevice and used as the first field of the SNH string built after a successful
     * open.
     */
    private var appid = ""
    private var initListener: InitListener? = null

    /**
     * Replacing this swaps the connection used by every read and write helper, while the interface
     * and endpoints stay as they are.
     */
    var usbConnection: UsbDeviceConnection?
        get() = connection
        set(value) {
            connection = value
        }


    companion object {
        /**
         * Synchronized lazy: concurrent first calls to getInstance all get the same object, which
         * is built once.
         */
        private val instanceLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            UsbHidDeviceXZKJ()
        }

        fun getInstance(): UsbHidDeviceXZKJ {
            return instanceLazy.value
        }
    }

    /**
     * Needs usbDevice already set by findDevice. Without permission it only sends the request and
     * returns, and getChannle is not called here. If usbManager is null, or permission is already
     * held, it goes straight to getChannle.
     */
    fun getUsbDevice(context: Context) {
        // 检查权限
        if (usbManager != null && usbManager?.hasPermission(usbDevice) == false) {
            // 没有权限，请求权限
            val permissionIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getBroadcast(
                    context,
                    0,
                    Intent(permissionAction),
                    PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                PendingIntent.getBroadcast(context, 0, Intent(permissionAction), 0)
            }
            usbManager?.requestPermission(usbDevice, permissionIntent)
        } else {
            getChannle(context)
        }
    }

    /**
     * Frame layout: 06 02, a two-byte length, the command, the optional data, an XOR byte, then
     * 03. The length counts only the command and data bytes. Example: a two-byte command with no
     * data gives length 2, so "02" becomes "0002" and then bytes 00 02. A length of 300 gives
     * "12c", padded to "012c", which becomes 01 2C.
     */
    fun pushDataFormat(cmd: ByteArray, data: ByteArray = ByteArray(0)): ByteArray {
        val front = byteArrayOf(0x06.toByte(), 0x02.toByte())
        val commandDataLength = data.size + cmd.size

        val datalength =
            if (commandDataLength < 256) {
                BytesUtils.hexStringToBytes("00" + Integer.toHexString(commandDataLength).let { if (it.length < 2) "0$it" else it })
            } else {
                BytesUtils.hexStringToBytes(Integer.toHexString(commandDataLength).let {
                    if (it.length < 4) "0$it" else it
                })
            }

        val end = byteArrayOf(0x03.toByte())

        // The checksum covers the command and data only, never the 06 02 header or the length.
        return if (data.size == 0) {
            val xorCheckCode = xorChecksum(cmd)
            front + datalength + cmd + xorCheckCode + end
        } else {
            val xorCheckCode = xorChecksum(cmd + data)
            front + datalength + cmd + data + xorCheckCode + end
        }
    }

    /**
     * Folds every byte together with XOR, for example 0x01, 0x03 gives 0x02. A single byte comes
     * back unchanged.
     */
    fun xorChecksum(bytes: ByteArray): Byte {
        // 空数组返回0x00
        if (bytes.isEmpty()) return 0x00.toByte()
        var result = bytes[0]
        for (i in 1 until bytes.size) {
            // 对每个字节进行异或，并更新结果
            result = (result.toInt() xor bytes[i].toInt()).toByte()
        }
        return result
    }


    //---------------关闭--------------------------
    fun closeUsb() {
        // Releases the claimed interface but leaves the connection open. Exceptions are logged,
        // not thrown.
        try {
            if (usbInterface != null && connection != null)
                connection!!.releaseInterface(usbInterface)
        } catch (e: Exception) {
            LogUtils.i("readcard", "closeUsb异常" + e.message)
        }
    }


    fun findDevice(context: Context) {
        try {
            // Cleared first, so the reader counts as not open until the coroutine in getChannle
            // reports success.
            Constant.OPEN_USB = false
            LogUtils.i("readcard", "findDevice 1")
            usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            if (usbManager == null) { // 没有usb服务，检查硬件是否正常
                initListener?.onResponse(StatusCode.USB_NOSERVICE_CODE.code)
                LogUtils.e(
                    "readcard", "no usb service....."
                )
            } else {
                // 枚举设备
                val devices = usbManager?.deviceList
                devices?.also {
                    for (device in it.values) {
                        // 获取供应商ID和产品ID
                        LogUtils.i("readcard", "vendorId: ${device.vendorId}, productId: ${device.productId}")
                        // Only a device with exactly these two ids is taken as the reader. The
                        // first match is stored and handed to getUsbDevice, and the return skips
                        // the no-reader report below.
                        if (device.vendorId == 1155 && device.productId == 12322) {
                            usbDevice = device
                            getUsbDevice(context)
                            return
                        }
                    }
                    // Reached when the whole list was scanned without a match, including an empty
                    // list.
                    initListener?.onResponse(StatusCode.USB_NOREADCARD_CODE.code)
                    LogUtils.i("readcard", "没有读卡设备")
                } ?: run {
                    initListener?.onResponse(
                        StatusCode.USB_NODEVICE_CODE.code
                    )
                    LogUtils.e("readcard", "devices == null")
                }
            }
        } catch (e: Exception) {
            initListener?.onResponse(StatusCode.USB_SYSYTEMREEOE_CODE.code)
            LogUtils.e("readcard", "获取设备异常" + e.message)
        }
    }

    /**
     * An explicitly passed device replaces the stored one. It walks the interfaces in order. For
     * each HID interface it closes any earlier connection, opens a new one, claims the interface
     * with force and looks for endpoints. A failure reports a status code and moves on to the next
     * interface, so one call can produce several failure reports before a later interface
     * succeeds.
     */
    fun getChannle(context: Context, usbdevice: UsbDevice? = null) {
        try {
            LogUtils.i("readcard", "getChannle----------->")
            if (usbdevice != null) usbDevice = usbdevice
            if (usbDevice == null) {
                initListener?.onResponse(StatusCode.USB_NOREADCARD_CODE.code)
                LogUtils.i("readcard", "getChannle----------->mUsbDevice == null")
                return
            }
            for (i in 0 until usbDevice!!.interfaceCount) {
                usbInterface = usbDevice!!.getInterface(i)
                if (usbInterface?.interfaceClass == UsbConstants.USB_CLASS_HID) {
                    // 找到HID接口
                    if (usbInterface != null) {
                        // 获取USB设备连接（先关闭之前的连接）
                        connection?.close()
                        connection = usbManager?.openDevice(usbDevice)
                        if (connection != null) {
                            // 打开设备
                            connection!!.setInterface(usbInterface)
                            // Force set to true lets the claim detach a kernel driver that already
                            // holds the interface.
                            if (connection?.claimInterface(usbInterface, true) == true) {
                                // 通信绑定成功；不沿用之前设备或接口的端点
                                bulkIn = null
                                bulkOut = null
                                val endpointCount = usbInterface!!.endpointCount
                                for (index in 0 until endpointCount) {
                                    val endPoint = usbInterface!!.getEndpoint(index)
                                    // 设置读通道
                                    if (bulkIn == null && endPoint.direction == UsbConstants.USB_DIR_IN && endPoint.type == UsbConstants.USB_ENDPOINT_XFER_INT) bulkIn =
                                        endPoint
                                    // 设置写通道
                                    if (bulkOut == null && endPoint.direction == UsbConstants.USB_DIR_OUT && endPoint.type == UsbConstants.USB_ENDPOINT_XFER_INT) bulkOut =
                                        endPoint
                                }
                                if (bulkIn == null || bulkOut == null) {
                                    initListener?.onResponse(StatusCode.USB_NOCHANNLE_CODE.code)
                                    LogUtils.e("readcard", "usb通道打开失败")
                                    continue
                                }
                            } else {
                                // 通信绑定失败
                                initListener?.onResponse(
                                    StatusCode.USB_NOINTERFACE_CODE.code
                                )
                                LogUtils.e("readcard", "没有找到 USB 设备接口")
                                continue
                            }
                        } else {
                            continue
                        }
                    } else {
                        continue
                    }

                    LogUtils.i("readcard", "设备初始化成功")

                    // getChannle returns right after launching this, so the result reaches the
                    // caller only through initListener, later on.
                    GlobalScope.launch {
                        Constant.firmwareVersion = ""
                        withContext(Dispatchers.IO) {
                            //固件版本
                            usbReadOtherMsg() //先读空IN口残留数据
                            delay(100)
                            usbWriteMsg(pushDataFormat(UsbCommandTable.firmwareVersionCmd))  //发送指令
                            delay(20)
                            // Reads one 64-byte report; the payload, if the status is 00 00,
                            // becomes the version text decoded as UTF-8.
                            var resultData = usbReadMsg(64)
                            if (resultData != null) {
                                getResultDataBytes(resultData)?.let {
                                    Constant.firmwareVersion = String(it, Charsets.UTF_8)
                                }
                            }
                            // Sends the version command once more if the first reply gave nothing
                            // usable.
                            if (Constant.firmwareVersion.isEmpty()) {
                                delay(50)
                                usbWriteMsg(pushDataFormat(UsbCommandTable.firmwareVersionCmd))  //发送指令
                                delay(20)
                                resultData = usbReadMsg(64)
                                if (resultData != null) {
                                    getResultDataBytes(resultData)?.let {
                                        Constant.firmwareVersion = String(it, Charsets.UTF_8)
                                    }
                                }
                            }
                            LogUtils.e("readcard", "固件版本: ${Constant.firmwareVersion}")


                            //获取硬件序列号
                            usbReadOtherMsg()
                            delay(100)
                            usbWriteMsg(pushDataFormat(UsbCommandTable.serialNumberCmd))  //发送指令
                            delay(20)
                            // Gives the payload as a hex string, or an empty string when the
                            // transfer returns -1.
                            val hardwareNumber = usbReadNumberMsg(64)
                            LogUtils.e("readcard", "读卡器序列号: $hardwareNumber")
                            val deviceId = DevicesUtils.getDeviceId(context)
                            Constant.hardwareNumber = hardwareNumber
                            // Joins appid, the reader serial and the device id with '&' and saves
                            // the result in Constant and in SpManager.
                            Constant.SNH = "$appid&$hardwareNumber&$deviceId"
                            SpManager.SNH = Constant.SNH
                            SpManager.hardwareNumber = hardwareNumber

                            //设置声音
                            delay(50)
                            // Sends the voice-on or voice-off command according to OPEN_VOICE; no
                            // reply is read.
                            if (Constant.OPEN_VOICE) {
                                usbWriteMsg(pushDataFormat(UsbCommandTable.voiceOnCmd))
                            } else {
                                usbWriteMsg(pushDataFormat(UsbCommandTable.voiceOffCmd))
                            }

                        }


                        // Success rests only on the serial number; an empty firmware version alone
                        // does not fail initialization.
                        if (Constant.hardwareNumber.isEmpty()) {//没有硬件号默认失败
                            Constant.OPEN_USB = false
                            initListener?.onResponse(StatusCode.ININ_FAILE.code)
                        } else {
                            Constant.OPEN_USB = true
                            initListener?.onResponse(StatusCode.ININ_OK.code)
                            // onSocketStart is called only when the context reference held by
                            // MmkvManager still holds a value.
                            if (MmkvManager.context.get() != null) {
                                CardReaderHolder.cardReader?.onSocketStart()
                            }
                        }
                    }
                    return

                }
            }
        } catch (e: Exception) {
            initListener?.onResponse(StatusCode.USB_SYSYTEMREEOE_CODE.code)
            LogUtils.e("readcard", "获取数据流异常" + e.message)
        }
    }

    /**
     * Reply layout: bytes 0 and 1 are 06 02, bytes 2 and 3 a big-endian length, bytes 4 and 5 a
     * status, then data up to index length+4. Example: 06 02 00 05 00 00 41 42 43 has length 5, so
     * indices 6 to 8 give "ABC". Gives null for a wrong header, a non-zero status, or a length
     * that goes past the array, which is caught.
     */
    fun getResultDataBytes(resultData: ByteArray): ByteArray? {
        try {
            if (resultData[0] == 0x06.toByte() && resultData[1] == 0x02.toByte()) {
                val errCode = resultData.copyOfRange(4, 6)
                if (errCode[0] == 0x00.toByte() && errCode[1] == 0x00.toByte()) {
                    val dataLength = BytesUtils.bytesToHexString(resultData.copyOfRange(2, 4))
                    val data = resultData.copyOfRange(6, Integer.parseInt(dataLength, 16) + 4)
                    return data
                }
            }
        } catch (e: Exception) {
            LogUtils.e("readcard", "getResultDataBytes获取data数据异常：" + e.message)
        }
        return null
    }


    //------------------------------usb初始设置------------------------------
    fun initDevice(context: Context, appid: String, initListener: InitListener?) {
        // The listener is stored before findDevice so that every status reported during the search
        // reaches it.
        this.appid = appid
        this.initListener = initListener
        BoardCastUtils.registUsbBoard(context) //注册广播
        findDevice(context)
    }


    //--------------------释放usb接口--------------------
    fun restartUsb() {
        // Does the same release as closeUsb and likewise leaves the connection open.
        try {
            if (usbInterface != null && connection != null)
                connection!!.releaseInterface(usbInterface)
        } catch (e: Exception) {
            LogUtils.i("readcard", "关闭读卡异常")
        }
    }


    /**
     * One transfer with a 500 ms timeout. Gives null only for -1; a short read still returns the
     * full buffer with a zero tail. A null connection also returns a zero-filled buffer.
     */
    fun usbReadMsg(size: Int): ByteArray? {
        val resultData = ByteArray(size)
        if (connection?.bulkTransfer(
                bulkIn, resultData, size, 500
            ) == -1
        ) {
            LogUtils.i("readcard", "fun usbReadMsg(size: Int) usb返回数据异常")
            return null
        }
        return resultData
    }


    //分段读取，每次64字节，总时限300ms
    fun usbReadMsg2(size: Int, startTime: Long = SystemClock.elapsedRealtime()): ByteArray? {
        // Reads 64-byte chunks until size bytes are filled or 300 ms have passed since startTime;
        // failed transfers are retried until then. For a size of 150, chunks land at 0 and 64, and
        // the third copies only 22 bytes at 128. Gives null if time runs out first. A caller may
        // pass an earlier startTime to share one time budget.
        val resultBytes = ByteArray(size)
        var startIndex = 0
        var contIndex = 0
        while (startIndex < size && (SystemClock.elapsedRealtime() - startTime) < 300) {
            val partial64 = ByteArray(64)
            val res = connection!!.bulkTransfer(bulkIn, partial64, 64, 50)
            when {
                //错误处理
                res < 0 -> {
                    continue
                }
                //正常返回数据
                else -> {
                    val remainingBytes = size - startIndex
                    if (remainingBytes > 64) {//剩余超过完整64
                        System.arraycopy(partial64, 0, resultBytes, contIndex * 64, 64)
                    } else {
                        System.arraycopy(partial64, 0, resultBytes, contIndex * 64, remainingBytes) //拿剩下的补充
                    }
                    startIndex += 64
                    contIndex++
                }
            }
        }
        if (startIndex < size) {
            return null
        }
        return resultBytes
    }


    fun usbReadNumberMsg(size: Int): String {
        // Uses a 1000 ms timeout and unpacks the payload with getResultDataBytes before hex
        // encoding.
        val bs = ByteArray(size)
        if (connection?.bulkTransfer(
                bulkIn, bs, bs.size, 1000
            ) == -1
        ) {
            LogUtils.i("readcard", "usbReadNumberMsg返回数据异常")
            return ""
        }
        val resultData = BytesUtils.bytesToHexString(getResultDataBytes(bs))
        return resultData
    }


    //直接拿IN口数据，重置数据缓存
    fun usbReadOtherMsg() {
        LogUtils.i("readcard", "本地数据重置")
        // One 64-byte read with a 150 ms timeout; the data is thrown away, since its only purpose
        // is to empty the IN endpoint.
        val partial64 = ByteArray(64)
        connection?.bulkTransfer(bulkIn, partial64, 64, 150)
    }



    fun usbReadUidMsg(size: Int): ByteArray? {
        // Same read as usbReadNumberMsg, but gives the raw payload, or null when the transfer
        // fails or the reply is rejected.
        val bs = ByteArray(size)
        if (connection?.bulkTransfer(
                bulkIn, bs, bs.size, 1000
            ) == -1
        ) {
            LogUtils.i("readcard", "usbReadUidMsg 返回数据异常5：")
            return null
        }
        val resultData = getResultDataBytes(bs)
        return resultData
    }

    fun usbWriteMsg(bytes: ByteArray): ByteArray? {

        // 400 ms timeout. The input array comes back on success and null on -1; a null connection
        // also returns the input.
        if (connection?.bulkTransfer(bulkOut, bytes, bytes.size, 400) == -1) {
            LogUtils.i("readcard", "usbWriteMsg 写入数据异常")
            return null
        }
        return bytes
    }


}
