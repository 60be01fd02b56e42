/*
 * Provides the card-reading SDK's entry point: a singleton that collects settings through chained
 * build calls, then creates and drives one CardReader chosen by the configured ReadCardType. Most
 * settings go into the global Constant and SpManager fields, which drivers and services read
 * later. Callers first go through builder or init so the application context is stored, then set
 * the read type and connection data and call readCardInit. Read calls are refused until that init
 * reports success. Success also starts background services and, for network-initialized readers, a
 * coroutine that reboots USB readers on a period counted in seconds.
 */
package com.vallerex.readcard

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import app.http.util.LogUploader
import app.http.util.SocketManager
import app.nfc.apdu.CardReader
import app.nfc.apdu.CardReaderHolder
import app.nfc.apdu.commands.BleCardReader
import app.idcard.reader.SerialReadCard
import app.idcard.reader.UsbDkCardReader
import app.idcard.reader.usb.ReaderSessionCore
import app.sdk.reader.dk.passport.UsbDkPassportCardReader
import nfc.card.reader.M1CardReader
import nfc.card.reader.NfcCardReader
import app.nfc.passport.reader.NfcPassportManager
import app.nfc.passport.reader.OcrPassportManager
import app.sdk.reader.sam.multid.SamMultidCardReader
import app.sdk.reader.sam.serial.SamSerialL550Reader
import app.readcard.sam.SamSerialReader
import app.sdk.reader.sam.usb.SamUsbCardReader
import app.sdk.reader.sam.usb202.Sam202UsbCardReader
import card.reader.serial.SerialCardReader
import card.reader.usb.UsbApduCardReader
import card.reader.usb.UsbCardReader
import app.sdk.reader.usb.passport.UsbPassportCardReader
import app.idcard.usb.UsbCardReader as XzkjUsbCardReader
import app.upgrade.UpgradeManager
import com.vallerex.autograde.CshtMqttService
import com.vallerex.bean.UpgraderBean
import com.vallerex.cache.MmkvManager
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.EnableCardScanType
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.extentions.RxLifeScope
import com.vallerex.jni.NativeUtils
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.listener.UpgraderListener
import com.vallerex.service.PingService
import com.vallerex.utils.ActivityUtils
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.OAIDManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.io.File
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.security.SecureRandom
import java.util.Random

/**
 * The private constructor means the only instance comes from the lazy instanceLazy in the
 * companion, so every builder, init and buildCreate call returns the same object and its state.
 */
class ReadCardManager private constructor() : ReadSettingBuilder(), ReadCardOutMethod {

    /**
     * Holds the driver created by the latest readCardInit; it is null before any init and after an
     * init whose read type matched no branch, and every delegating method below then does nothing.
     */
    private var readerDriver: CardReader? = null

    /**
     * A main-thread handler whose queue readCardStop clears.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // 标记业务SDK是否初始化成功，确保在SDK初始化成功后再启动MQTT服务
    private var initialized = false

    // 复位周期（秒），由 buildReBootGatTime 设置，默认 180*60；计时循环中从 SP 读取更新
    @Volatile
    private var rebootIntervalSeconds: Long = 180L * 60L
    /**
     * Holds the coroutine started by startRebootTimer, so that buildReBootGatTime and the timer
     * loop itself can cancel it.
     */
    private var rebootJob: Job? = null
    /**
     * Guards against launching a second timer coroutine. It is set before launch and cleared by
     * the loop, onError or onComplete, and it is volatile because those run off the calling
     * thread.
     */
    @Volatile
    private var rebootRunning: Boolean = false
    /**
     * 绑定服务端的IP 、端口
     */
    override fun buildIpAndPort(ip: String, port: Int): ReadSettingBuilder {
        // An empty IP leaves every stored address unchanged, including the one kept in SpManager.
        if (ip.isEmpty()) {
            return this
        }
        Constant.SOCKETIP = ip
        Constant.PORT = port
        SpManager.serviceIp = ip
        SpManager.servicePort = port
        // The address is also registered in the SocketManager pool; buildStandbyIpAndPort makes
        // the same call with a different last argument.
        SocketManager.addServerAddress(ip, port, 0)

        return this
    }


    /**
     * 绑定备用服务端的IP 、端口
     */
    override fun buildStandbyIpAndPort(ip: String, port: Int): ReadSettingBuilder {
        // Unlike buildIpAndPort, an empty IP is not filtered out here and is passed to the pool as
        // given.
        SocketManager.addServerAddress(ip, port, 1)

        return this
    }


    /**
     * 绑定串口路径、波特率
     */
    override fun buildSerialPort(deviceFilePath: String, baudrate: Int): ReadSettingBuilder {
        // An empty path keeps any path set earlier. The serial branches of readCardInit later fail
        // with ININ_FAILE if the path is still empty.
        if (deviceFilePath.isEmpty()) {
            return this
        }
        Constant.deviceFilePath = deviceFilePath
        Constant.baudrate = baudrate
        return this
    }

    /**
     * 设置SM4密钥，长度为16或32，其它长度清除密钥
     */
    override fun buildSM4Key(keyHex: String): ReadSettingBuilder {
        // The key length picks how the text reaches the native layer: 16 characters are treated as
        // raw text, 32 as hex already, and every other length clears the key.
        when (keyHex.length) {
            0 -> {
                // An empty key clears the native key and returns at once, so unlike the other
                // branches it leaves SpManager.token untouched.
                NativeUtils.setKey(null, null);
                return this
            }
            16 -> {
                // Each UTF-8 byte of the 16-character text becomes two hex digits, giving 32
                // digits. For example, text starting "abcd" becomes hex starting "61626364".
                val keyStr = BytesUtils.bytesToHexString(keyHex.toByteArray(Charsets.UTF_8))
                // The hex is cut into two-character pieces joined by spaces. For example,
                // "61626364..." becomes "61 62 63 64 ...", which is the form passed to setKey.
                val joinToString = keyStr.windowed(2, 2).joinToString(" ")
                NativeUtils.setKey(
                    joinToString,
                    null
                );
            }
            32 -> {
                // A 32-character key is assumed to be hex already and is only split into pairs.
                // For example, "1A2B3C..." becomes "1A 2B 3C ...".
                val joinToString = keyHex.windowed(2, 2).joinToString(" ")
                NativeUtils.setKey(
                    joinToString,
                    null
                );
            }
            else -> {
                NativeUtils.setKey(null, null);
            }

        }

        // After a key change the stored token is cleared.
        SpManager.token = ""
        return this
    }

    /**
     * 设置开启读卡使用的读卡类型
     */
    override fun buildReadCardType(readCardType: ReadCardType): ReadSettingBuilder {
        Constant.READCARD_TYPE = readCardType
        return this
    }

    /**
     * 设置 appid、appkey，并以 appsecret 作为 SM4 密钥
     */
    override fun buildAppId(appid: String, appkey: String, appsecret: String): ReadSettingBuilder {
        // The appid is written both to the runtime Constant and to persistent SpManager, because
        // readCardInit passes Constant.APPID to the driver.
        Constant.APPID = appid
        SpManager.appid = appid
        SpManager.appkey = appkey
        // The appsecret becomes the SM4 key, so its length (0, 16, 32 or other) decides the branch
        // taken in buildSM4Key, and in most branches the token is cleared too.
        buildSM4Key(appsecret)
        return this
    }

    /**
     * 开启异步返回接口
     */
    override fun buildIsAsynApiResult(isAsyn: Boolean): ReadSettingBuilder {
        // The token is dropped only when the mode actually changes; setting the same value twice
        // keeps it.
        if (Constant.isAsyn != isAsyn) {
            SpManager.token = ""
        }
        Constant.isAsyn = isAsyn
        return this

    }

    /**
     * 保存log到指定目录
     */
    override fun buildOpenLog(openLog: Boolean, path: String): ReadSettingBuilder {
        // Passes the context from the weak reference, which is null if builder or init has not run
        // yet.
        LogUtils.isLogToFile(openLog, contextWeakReference.get())
        LogUtils.logPath = path
        SpManager.logSaveFile = openLog
        return this
    }

    /**
     * 允许图片数据返回
     */
    override fun buildNeedIdCardPhoto(isPhoto: Boolean): ReadSettingBuilder {
        Constant.idCardPhoto = isPhoto
        // Enabling photos starts an image download when a context is stored; disabling it starts
        // nothing.
        if (isPhoto) {
            contextWeakReference.get()?.let {
                LogUploader.instance.downloadImages(it)
            }
        }
        return this
    }

    /**
     * 允许护照图片数据返回
     */
    override fun buildNeedPassportPhoto(isPhoto: Boolean): ReadSettingBuilder {
        Constant.passportPhoto = isPhoto
        return this
    }

    /**
     * 读卡是否打开声音
     */
    override fun buildOpenSound(openSound: Boolean): ReadSettingBuilder {
        Constant.OPEN_VOICE = openSound
        return this
    }

    /**
     * 设置是否开启本地缓存
     */
    override fun buildOpenLocalCache(openLocalCache: Boolean): ReadSettingBuilder {
        Constant.openLocalCache = openLocalCache
        return this
    }

    /**
     * 允许相同人员结果多次返回
     */
    override fun buildResultRepeatIdCard(resultRepeatIdCard: Boolean): ReadSettingBuilder {
        Constant.resultRepeatIdCard = resultRepeatIdCard
        return this
    }


    /**
     * 设置摄像头ID和显示角度
     * @param cameraId 摄像头ID
     * @param displayOrientation 摄像头角度
     */
    override fun buildCameraId(cameraId: Int, displayOrientation: Int): ReadSettingBuilder {
        Constant.cameraId = cameraId
        Constant.displayOrientation = displayOrientation
        return this
    }


    /**
     * 设置是否需要移卡
     */
    override fun buildIsNeedMoveCard(isMove: Boolean): ReadSettingBuilder {
        Constant.needMoveCard = isMove
        return this

    }

    /**
     * 设置开启循环扫描可以被读取的卡类型
     */
    override fun buildEnableCardScanType(vararg elements: EnableCardScanType): ReadSettingBuilder {
        // The set is cleared before the new values are added, so a call with no arguments leaves
        // no scan types enabled.
        Constant.enableCardScanType.clear()
        if (elements.isEmpty()) return this
        Constant.enableCardScanType.addAll(elements)
        return this
    }

    /**
     * 设置网络心跳检测，间隔最小为 30000 毫秒
     */
    override fun buildPingNetHeartbeat(isOpen: Boolean, gapTime: Long): ReadSettingBuilder {
        Constant.pingNetIsOpen = isOpen
        // Values below the floor are raised to it. For example, 10000 becomes 30000, while 60000
        // stays 60000.
        Constant.pingNetGapTime = maxOf(30000L, gapTime)
        return this
    }

    /**
     * 设置复位间隔时间（分钟）
     * 传 0 或负数表示不开启复位
     */
    override fun buildReBootGatTime(gatTime: Long): ReadSettingBuilder {
        // A zero or negative value resets the counter, cancels any running timer job and stores 0.
        // The timer loop re-reads that 0 and stops if it is still running.
        if (gatTime <= 0L) {
            // 不开启复位
            rebootIntervalSeconds = 0L
            Constant.count = 0L // 重置计时器
            rebootJob?.cancel() // 取消任务
            SpManager.reBootGatTime=0
            return this
        }
        // 开启复位，分钟转换为秒
        rebootIntervalSeconds = gatTime * 60L
        // The seconds are saved to SpManager because the timer loop re-reads the interval from
        // there each second rather than from the field.
        SpManager.reBootGatTime=rebootIntervalSeconds
        // If a timer is already running, this only logs the period. The loop then picks up the new
        // interval from SpManager on its next pass.
        startRebootTimer() // 启动定时器
        return this
    }


    /**
     * 设置图片解码类型
     */
    override fun buildDecodeImageType(decodeImageType: DecodeImageType): ReadSettingBuilder {
        Constant.decodeImageType = decodeImageType
        return this
    }


    @Throws(UnsupportedEncodingException::class)
    override fun changeBleName(name: String, callBack: (Boolean, String) -> Unit) {
        // Does nothing when no driver has been created.
        readerDriver?.changeBleName(name, callBack)
    }

    override fun buildRemoveIpAndPort(ip: String, port: Int): ReadSettingBuilder {
        // Only the first entry matching both IP and port is removed. Any exception from the pool
        // is swallowed, so the call returns normally either way.
        try {
            // 从 ipPool 中找到匹配项并移除
            SocketManager.ipPool
                .find { it.ip == ip && it.port == port } // 查找匹配的对象
                ?.let { SocketManager.ipPool.remove(it) } // 移除对象
        } catch (e: Exception) {

        }

        return this
    }


    /**
     * 设置是否去除身份证白色背景
     */
    override fun buildDelIdCardPhotoWhiteBg(isDel: Boolean): ReadSettingBuilder {
        Constant.delIdCardPhotoWhiteBg = isDel
        return this
    }

    override fun buildSAMCode(samCode: ByteArray): ReadSettingBuilder {
        Constant.samCode = samCode
        return this
    }

    override fun buildIsOpenAllSector(isOpen: Boolean): ReadSettingBuilder {
        Constant.oneReadAllCardData = isOpen
        return this
    }
    /**
     * M1卡操作，flowStep 为 1、2、3 时分别调用对应流程
     */
    override fun M1Card(
        flowStep: Int,
        byteArray: ByteArray,
        readCardListener: ReadCardListener,
        intent: Intent?
    ) {
        // A flowStep other than 1, 2 or 3, or a missing driver, makes this call do nothing, and no
        // callback fires.
        when (flowStep) {
            1 -> readerDriver?.readCardByBytes(byteArray, readCardListener, intent)
            2 -> readerDriver?.readCardWithFlow(byteArray, readCardListener, intent)
            3 -> readerDriver?.readCardWithMode(byteArray, readCardListener, intent)
        }

    }

    /**
     * 注册升级回调
     */
    private fun setUpgraderListener() {
        try {
            // Replaces any listener on UpgradeManager with a bridge that forwards events to the
            // user's upgraderListener. The bridge reads that field when each event arrives, so
            // autoUpgradeListener works whether it is called before or after init.
            UpgradeManager.getInstance().listener =
                object : UpgraderListener {

                    // The check-start, no-update, download-start and installing events are
                    // received here but not forwarded.
                    override fun onCheckStart() {

                    }

                    override fun onCheckFailure(msg: String?) {
                        upgraderListener?.onCheckFailure(msg)
                    }

                    override fun onCheckNone() {

                    }

                    override fun onCheckSucceed(upgraderBean: UpgraderBean?) {
                        upgraderListener?.onCheckSucceed(upgraderBean)

                    }

                    override fun onDownloadStart() {

                    }

                    override fun onDownloadProgress(progress: Int) {
                        upgraderListener?.onDownloadProgress(progress)
                    }

                    override fun onDownloadFailure(msg: String?) {
                        upgraderListener?.onDownloadFailure(msg)
                    }

                    override fun onDownloadSucceed(file: File?) {
                        upgraderListener?.onDownloadSucceed(file)
                    }

                    override fun onInstalling() {

                    }

                    override fun onInstallSucceed() {
                        upgraderListener?.onInstallSucceed()
                    }

                    override fun onInstallFailure(msg: String?) {
                        upgraderListener?.onInstallFailure(msg)
                    }


                    override fun onUpgradeStart() {
                        upgraderListener?.onUpgradeStart()
                    }

                    override fun onUpgradeProgress(progress: Int) {
                        upgraderListener?.onUpgradeProgress(progress)
                    }

                    override fun onUpgradeFailure(msg: String?) {
                        upgraderListener?.onUpgradeFailure(msg)
                    }

                    override fun onUpgradeSucceed() {
                        upgraderListener?.onUpgradeSucceed()
                    }

                }
        } catch (e: Exception) {
            // Failures while registering are only logged, so init still counts as successful.
            LogUtils.e(e.message)
        }
    }

    /**
     * Synchronized with the start, stop and release methods, so a read cannot begin on a driver
     * that is being replaced.
     */
    @Synchronized
    override fun readCardInit(initListener: InitListener?) {
        // The driver and the init flag are cleared first. An unknown type then fails with
        // ININ_FAILE instead of keeping the previous driver.
        readerDriver = null
        initialized = false

        // The driver class is picked by comparing codeType. A read type with no branch here leaves
        // readerDriver null, which is reported as ININ_FAILE below.
        when (Constant.READCARD_TYPE.codeType) {
            ReadCardType.USB.codeType -> {
                readerDriver = UsbCardReader()
            }

            ReadCardType.NFC.codeType -> {
                readerDriver = NfcCardReader()
            }

            ReadCardType.NFC_M1.codeType -> {
                readerDriver = M1CardReader()
            }

            ReadCardType.NFC_PASSPORT.codeType -> {
                readerDriver = NfcPassportManager()
            }

            ReadCardType.SAM_SERIALPORT.codeType -> {
                readerDriver = SamSerialReader()
            }

            ReadCardType.SAM_SERIALPORT_L550.codeType -> {
                readerDriver = SamSerialL550Reader()
            }

            ReadCardType.SAM_SERIALPORT_Multid.codeType -> {
                readerDriver = SamMultidCardReader()
            }

            ReadCardType.SAM_202_USB.codeType -> {
                readerDriver = Sam202UsbCardReader()
            }

            ReadCardType.SERIALPORT.codeType -> {
                readerDriver = SerialCardReader()
            }

            ReadCardType.SERIALPORT_PASSPORT.codeType -> {
                readerDriver = SerialCardReader()
            }

            ReadCardType.BLE.codeType -> {
                readerDriver = BleCardReader()
            }

            ReadCardType.USB_PASSPORT.codeType -> {
                readerDriver = UsbPassportCardReader()
            }

            ReadCardType.SAM_USB.codeType -> {
                readerDriver = SamUsbCardReader()
            }

            ReadCardType.USB_APDU.codeType -> {
                readerDriver = UsbApduCardReader()
            }

            ReadCardType.USB_DK.codeType -> {
                readerDriver = UsbDkCardReader()
            }

            ReadCardType.USB_DK_PASSPORT.codeType -> {
                readerDriver = UsbDkPassportCardReader()
            }

            ReadCardType.SERIALPORT_DK_PASSPORT.codeType -> {
                readerDriver = ReaderSessionCore()
            }

            ReadCardType.SERIALPORT_DK.codeType -> {
                readerDriver = SerialReadCard()
            }

            ReadCardType.OCR_PASSPORT.codeType -> {
                readerDriver = OcrPassportManager()
            }

            ReadCardType.USB_XZKJ.codeType->{
                readerDriver = XzkjUsbCardReader()
            }

        }
        // This failure returns before CardReaderHolder is updated, so the holder keeps whatever
        // reader it had before.
        if (readerDriver == null) {
            initListener?.onResponse(StatusCode.ININ_FAILE.code)
            return
        }
        // Publishes the new driver through CardReaderHolder before its own init finishes.
        CardReaderHolder.reader = readerDriver
        // Without a stored context, nothing below runs and initListener is never called.
        contextWeakReference.get()?.let { context ->
            if (Constant.READCARD_TYPE.codeType == ReadCardType.SAM_SERIALPORT.codeType || Constant.READCARD_TYPE.codeType == ReadCardType.SAM_SERIALPORT_L550.codeType || Constant.READCARD_TYPE.codeType == ReadCardType.SAM_SERIALPORT_Multid.codeType
                || Constant.READCARD_TYPE.codeType == ReadCardType.SERIALPORT.codeType || Constant.READCARD_TYPE.codeType == ReadCardType.SERIALPORT_DK_PASSPORT.codeType || Constant.READCARD_TYPE.codeType == ReadCardType.SERIALPORT_DK.codeType || Constant.READCARD_TYPE.codeType == ReadCardType.SERIALPORT_PASSPORT.codeType || Constant.READCARD_TYPE.codeType == ReadCardType.SAM_202_SERIALPORT.codeType
            ) {
                // Serial read types need a device path set earlier through buildSerialPort, and
                // the path must exist on the file system before the driver is opened.
                if (Constant.deviceFilePath.isEmpty()) {
                    initListener?.onResponse(StatusCode.ININ_FAILE.code)
                    return
                }
                val file = File(Constant.deviceFilePath)
                if (!file.exists()) {
                    initListener?.onResponse(StatusCode.ININ_FAILE.code)
                    return
                }
                readerDriver?.initReader(
                    context, Constant.APPID, file, Constant.baudrate, SpManager.serviceIp,
                    SpManager.servicePort,
                    object : InitListener {
                        override fun onResponse(code: Int, msg: String) {
                            // Only the exact ININ_OK code marks the SDK ready; any other code
                            // leaves read calls refused.
                            initialized = code == StatusCode.ININ_OK.code
                            initListener?.onResponse(code, msg)
                            if (initialized) {
                                // On the serial path the reboot timer is not started here, unlike
                                // the network path below.
                                setUpgraderListener()
                                try {
                                    // The MQTT service starts only when the named class is on the
                                    // classpath, as checked through OAIDManager.
                                    if (OAIDManager.init.isClassExists(
                                            "com.vallerex.jni.IotUtils"
                                        )
                                    ) {
                                        context.startService(Intent(context, CshtMqttService::class.java))
                                    }
                                    // The ping service is started or stopped to match the
                                    // heartbeat flag from buildPingNetHeartbeat at init time.
                                    // Exceptions from starting or stopping services are swallowed.
                                    if (Constant.pingNetIsOpen) {
                                        context.startService(Intent(context, PingService::class.java))
                                    } else {
                                        context.stopService(Intent(context, PingService::class.java))
                                    }
                                }catch (e:Exception){

                                }

                            }
                        }

                    })
            } else {
                // Every non-serial type initializes over the network, using the service address
                // stored by buildIpAndPort.
                readerDriver?.initReaderNet(
                    context, Constant.APPID, SpManager.serviceIp,
                    SpManager.servicePort,
                    object : InitListener {
                        override fun onResponse(code: Int, msg: String) {
                            initialized = code == StatusCode.ININ_OK.code
                            initListener?.onResponse(code, msg)
                            if (initialized) {
                                // 启动复位定时器，仅初始化成功时再启动MQTT服务
                                startRebootTimer()
                                setUpgraderListener()
                                try {
                                    // NFC读卡时不启动MQTT服务
                                    if (Constant.READCARD_TYPE.codeType != ReadCardType.NFC.codeType && Constant.READCARD_TYPE.codeType != ReadCardType.NFC_PASSPORT.codeType && Constant.READCARD_TYPE.codeType != ReadCardType.NFC_M1.codeType && OAIDManager.init.isClassExists(
                                            "com.vallerex.jni.IotUtils"
                                        )
                                    ) {
                                        context.startService(Intent(context, CshtMqttService::class.java))
                                    }
                                    if (Constant.pingNetIsOpen) {
                                        context.startService(Intent(context, PingService::class.java))
                                    } else {
                                        context.stopService(Intent(context, PingService::class.java))
                                    }
                                }catch (e:Exception){

                                }

                            }
                        }

                    })
            }

        }

    }

    /**
     * Used for serial readers when the caller already holds the device file. Only the seven serial
     * types listed below create a driver; any other type fails with ININ_FAILE.
     */
    @Synchronized
    override fun readCardInit(device: File, baudrate: Int, initListener: InitListener?) {
        readerDriver = null
        initialized = false

        when (Constant.READCARD_TYPE.codeType) {
            ReadCardType.SAM_SERIALPORT.codeType -> {
                readerDriver = SamSerialReader()
            }

            ReadCardType.SAM_SERIALPORT_L550.codeType -> {
                readerDriver = SamSerialL550Reader()
            }

            ReadCardType.SAM_SERIALPORT_Multid.codeType -> {
                readerDriver = SamMultidCardReader()
            }

            ReadCardType.SERIALPORT.codeType -> {
                readerDriver = SerialCardReader()
            }

            ReadCardType.SERIALPORT_PASSPORT.codeType -> {
                readerDriver = SerialCardReader()
            }

            ReadCardType.SERIALPORT_DK_PASSPORT.codeType -> {
                readerDriver = ReaderSessionCore()
            }

            ReadCardType.SERIALPORT_DK.codeType -> {
                readerDriver = SerialReadCard()
            }
        }
        if (readerDriver == null) {
            initListener?.onResponse(StatusCode.ININ_FAILE.code)
            return
        }
        // The device is checked after the driver is chosen, so an unsupported type is reported
        // first. In both cases the old CardReaderHolder reader is kept.
        if (!device.exists()){
            initListener?.onResponse(StatusCode.ININ_FAILE.code)
            return
        }
        CardReaderHolder.reader = readerDriver
        // Saving the path and baud rate into Constant lets a later no-argument readCardInit reopen
        // the same device.
        Constant.deviceFilePath = device.absolutePath
        Constant.baudrate = baudrate
        contextWeakReference.get()?.let { context->
            readerDriver?.initReader(
                context,Constant.APPID,device,baudrate,
                SpManager.serviceIp,
                SpManager.servicePort,
                object : InitListener {
                    override fun onResponse(code: Int, msg: String) {
                        // As in the other overload, only ININ_OK sets the ready flag. The reboot
                        // timer is not started on this path.
                        initialized = code == StatusCode.ININ_OK.code
                        initListener?.onResponse(code, msg)
                        if (initialized) {
                            setUpgraderListener()
                            try {
                                 if (OAIDManager.init.isClassExists(
                                        "com.vallerex.jni.IotUtils"
                                    )
                                ) {
                                    context.startService(Intent(context, CshtMqttService::class.java))
                                }
                                if (Constant.pingNetIsOpen) {
                                    context.startService(Intent(context, PingService::class.java))
                                } else {
                                    context.stopService(Intent(context, PingService::class.java))
                                }
                            }catch (e:Exception){

                            }


                        }
                    }

                })
        }



    }


    @Synchronized
    override fun readCardStart(intent: Intent, readCardListener: ReadCardListener) {
        // Refuses to read until an init callback has reported ININ_OK, and tells the listener
        // through READCARD_FAILE.
        if (!initialized) {
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, StatusCode.ININ_FAILE.msg)
            return
        }
        // Async mode turns local caching off at every start. This overrides buildOpenLocalCache,
        // and the flag stays false afterwards.
        if (Constant.isAsyn) {
            Constant.openLocalCache = false
        }
        contextWeakReference.get()?.let { context ->
            LogUploader.instance.downloadImages(context)
            // The intent is handed to the driver as given.
            readerDriver?.startReadCardWithIntent(context, intent, readCardListener)
        }
    }

    @Synchronized
    override fun readCardStart(readCardListener: ReadCardListener) {
        if (!initialized) {
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, StatusCode.ININ_FAILE.msg)
            return
        }
        if (Constant.isAsyn) {
            Constant.openLocalCache = false
        }
        // Only the types listed support continuous reading. Any other type gets an error message
        // through the listener and no driver call.
        when (Constant.READCARD_TYPE) {
            ReadCardType.BLE,
            ReadCardType.USB,
            ReadCardType.USB_APDU,
            ReadCardType.USB_XZKJ,
            ReadCardType.USB_DK,
            ReadCardType.SERIALPORT,
            ReadCardType.SAM_USB,
            ReadCardType.SAM_SERIALPORT,
            ReadCardType.SAM_SERIALPORT_L550,
            ReadCardType.SAM_202_USB,
            ReadCardType.SAM_202_SERIALPORT,
            ReadCardType.SAM_SERIALPORT_Multid,
            ReadCardType.SERIALPORT_DK->Unit
            else->{
                readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, "\u5f53\u524d\u8bfb\u5361\u7c7b\u578b\u4e0d\u652f\u6301\u5faa\u73af\u8bfb\u5361")
                return
            }
        }
        contextWeakReference.get()?.let { context ->
            LogUploader.instance.downloadImages(context)
            readerDriver?.startCardRead(context, readCardListener)
        }
    }

    @Synchronized
    override fun readCardOnceStart(readCardListener: ReadCardListener) {
        if (!initialized) {
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, StatusCode.ININ_FAILE.msg)
            return
        }
        if (Constant.isAsyn) {
            Constant.openLocalCache = false
        }
        // Single reads are allowed only for the BLE, USB, USB_XZKJ and USB_APDU types; others are
        // answered with an error message.
        when (Constant.READCARD_TYPE) {
            ReadCardType.BLE->Unit
            ReadCardType.USB -> Unit
            ReadCardType.USB_XZKJ->Unit
            ReadCardType.USB_APDU->Unit
            else->{
                readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, "\u5f53\u524d\u8bfb\u5361\u7c7b\u578b\u4e0d\u652f\u6301\u5355\u6b21\u8bfb\u5361")
                return
            }
        }

        contextWeakReference.get()?.let { context ->
            LogUploader.instance.downloadImages(context)
            readerDriver?.startReading(context, readCardListener)
        }

    }

    @Synchronized
    override fun readPassportStart(
        intent: Intent,
        documentNumberStr: String,
        dateOfBirthStr: String,
        dateOfExpiryStr: String,
        readCardListener: ReadCardListener
    ) {
        if (!initialized) {
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, StatusCode.ININ_FAILE.msg)
            return
        }
        // There is no read-type check here, so whether the driver handles passports is left to the
        // driver.
        contextWeakReference.get()?.let { context ->
            readerDriver?.startPassportRead(
                context, intent, documentNumberStr, dateOfBirthStr, dateOfExpiryStr, readCardListener
            )
        }
    }

    @Synchronized
    override fun readCardStop() {
        // Pending main-thread callbacks are dropped before the driver stops.
        mainHandler.removeCallbacksAndMessages(null)
        readerDriver?.readCardStop()
    }

    @Synchronized
    override fun readCardReleaseDestory() {
        // Both background services started by a successful init are stopped first, and only then
        // is the driver released.
        contextWeakReference.get()?.let {
            it.stopService(Intent(it, CshtMqttService::class.java))
            it.stopService(Intent(it, PingService::class.java))
        }
        readerDriver?.readCardReleaseDestory()
    }

    /**
     * Read by the bridge from setUpgraderListener each time an event arrives; null means events
     * are dropped.
     */
    private var upgraderListener: UpgraderListener? = null
    override fun autoUpgradeListener(upgraderListener: UpgraderListener) {
        this.upgraderListener = upgraderListener
    }

    override fun readCardType(): ReadCardType {
        return Constant.READCARD_TYPE
    }


    /**
     * Returns the live driver, or null before init or after an init that matched no read type.
     */
    override fun getNSdk(): CardReader? {
        return readerDriver
    }

    override fun reBoot() {
        try {
            // Resetting the counter makes the timer wait a full period again after a manual
            // reboot. Exceptions from the driver are swallowed.
            Constant.count = 0L
            readerDriver?.reboot()
        } catch (e: Exception) {

        }
    }

    /**
     * 启动复位定时（按配置的复位周期）。
     * rebootIntervalSeconds 由 buildReBootGatTime 设置为秒；传 0 表示不开启复位。
     * 协程内部：每秒检查 Constant.count，达到复位周期且 OPEN_USB 时执行复位，并清零 count。
     */
    private fun startRebootTimer() {
        // An interval of zero or less never starts a loop. It only resets the counter and cancels
        // any earlier job.
        if (rebootIntervalSeconds <= 0) {
            Constant.count = 0L // 重置计时器
            rebootJob?.cancel()
            return
        }
        // A second call while the loop runs only logs the current period, so at most one timer
        // coroutine counts at a time.
        if (rebootRunning) {
            LogUtils.e("====================================================")
            LogUtils.e("====================执行复位已开启，周期 ${rebootIntervalSeconds/60} 分钟")
            LogUtils.e("====================================================")
            return
        }
        rebootRunning = true
        Constant.count = 0L
        rebootJob = RxLifeScope().launch(
            block = {
                withContext(Dispatchers.IO) {
                    // The loop condition is checked on every pass. For read types other than USB
                    // and USB_PASSPORT it exits at once, and onComplete then clears rebootRunning.
                    while (rebootRunning && (Constant.READCARD_TYPE.codeType == ReadCardType.USB.codeType || Constant.READCARD_TYPE.codeType == ReadCardType.USB_PASSPORT.codeType)) {
                        // Re-reading SpManager lets buildReBootGatTime change or disable the
                        // period of a running loop without restarting it.
                        rebootIntervalSeconds = SpManager.reBootGatTime
                        if (rebootIntervalSeconds <= 0L) {
                            Constant.count = 0L
                            rebootRunning = false
                            rebootJob?.cancel()
                            // rebootRunning is now false, so continue goes straight to the loop
                            // condition and ends the loop.
                            continue
                        }
                        delay(1_000)
                        // The counter goes up by one per second of delay. With an interval of
                        // 10800, a reboot happens about three hours after the last reset, once
                        // OPEN_USB is true.
                        Constant.count += 1
                        // Both conditions must hold. While OPEN_USB is false the count keeps
                        // rising past the interval, and the reboot fires on the first second it
                        // becomes true.
                        if (Constant.count >= rebootIntervalSeconds&&Constant.OPEN_USB) {
                            // The counter is cleared before the reboot call, so the next period
                            // starts counting from this reboot.
                            Constant.count = 0
                            LogUtils.e("====================================================")
                            LogUtils.e("====================开始执行复位======================")
                            LogUtils.e("====================================================")
                            readerDriver?.reboot()
                        }
                    }
                }
            },
            onError = { e:Throwable ->
                rebootRunning = false
                LogUtils.e(e.message)
            },
            onStart = {
                LogUtils.e("====================================================")
                LogUtils.e("====================开启执行复位，周期 ${(rebootIntervalSeconds)/60} 分钟")
                LogUtils.e("====================================================")
            },
            onComplete = {
                rebootRunning = false
                LogUtils.e("====================================================")
                LogUtils.e("====================停止执行复位======================")
                LogUtils.e("====================================================")
            }
        )

    }

    override fun readFirmwareVersion(): String {
        return Constant.firmwareVersion
    }

    override fun readCardDeviceid(): String {
        return Constant.SNH
    }

    /**
     * Returns the same singleton that builder returns, now typed as the operations interface.
     */
    override fun buildCreate(): ReadCardOutMethod {
        return instanceLazy.value
    }

    override fun checkFP(fd: Byte, time: Long) {
        // Times under 3000 are raised to 3000. For example, 1000 becomes 3000, while 5000 is
        // passed unchanged.
        readerDriver?.checkFP(fd, if (time < 3000L) 3000L else time)
    }

    override fun closeOrOpenAutoFindCard(isOpen: Boolean) {
        readerDriver?.closeOrOpenAutoFindCard(isOpen)
    }

    override fun sendAPDUWithReturn(apdu: ByteArray, time: Int): ByteArray? {
        // Returns null when no driver exists; otherwise the driver's reply is returned as is.
        return readerDriver?.sendAPDUWithReturn(apdu, time)
    }

    override fun getBLEVoltage(callBack: (String) -> Unit) {
        readerDriver?.getBLEVoltage(callBack)
    }

    companion object {
        /**
         * The context is stored only on the first call, or after the weak reference has been
         * cleared. MMKV and CardReaderHolder are set up in that same step.
         */
        @JvmStatic
        fun builder(context: Context): ReadSettingBuilder {
            if (contextWeakReference.get() == null) {
                contextWeakReference = WeakReference(context.applicationContext)
                MmkvManager.init(context, false);
                CardReaderHolder.appContextRef = WeakReference(context.applicationContext)
            }
            // Unlike the setup above, the image download and version string are set on every call.
            LogUploader.instance.downloadImages(context)
            Constant.SDK_VERSION_NAME = "4.2.2"
            return instanceLazy.value
        }

        /**
         * Holds only the application context, and weakly. Methods using it skip their work when it
         * has been collected.
         */
        var contextWeakReference: WeakReference<Context> = WeakReference(null)
        /**
         * The SYNCHRONIZED mode makes concurrent first calls create only one instance.
         */
        private val instanceLazy: Lazy<ReadCardManager> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            ReadCardManager()
        }

        @JvmStatic
        fun init(application: Application) {
            ActivityUtils.init(application)
            if (contextWeakReference.get() == null) {
                contextWeakReference = WeakReference(application.applicationContext)
                MmkvManager.init(application, false);
                CardReaderHolder.appContextRef = WeakReference(application.applicationContext)
            }
        }


        /**
         * 安全随机数生成器
         */
        val RANDOM: Random = SecureRandom()

    }


}
