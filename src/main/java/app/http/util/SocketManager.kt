/*
 * Keeps one connection to a card-reading server and turns its one-line replies into card data
 * models. connect2 picks a channel from the prefix of the address saved in SpManager; for plain
 * TCP it opens a socket whose reader and writer live in shared object state. sendMessage writes a
 * request, and the read methods (readReply, readIdCard, readReplyTagged, readResult, login) each
 * take one line back through readLine. JSON replies go through parseReply, and non-JSON text goes
 * through parseCompressedIdCard; both end in parseIdCard, which maps one of four card variants to
 * IdCardData. ipPool, switchServer and addServerAddress decide which address is saved, so the pool
 * must be set before connect2 runs.
 */
package app.http.util

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import app.http.client.HttpClient
import com.vallerex.bean.IdCardData
import com.vallerex.bean.IdCardDataResult
import com.vallerex.bean.IpPoolBean
import com.vallerex.bean.RepSocketData
import com.vallerex.bean.ResultSocketData
import com.vallerex.bean.YjzCard
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.NetType
import com.vallerex.enums.StatusCode
import com.vallerex.jni.NativeUtils
import com.vallerex.listener.SocketDataListener
import com.vallerex.utils.GzipUtils
import com.vallerex.utils.JsonUtils
import com.vallerex.utils.LogUtils
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONObject
import org.json.JSONTokener

/**
 * A singleton, so the socket, streams, listener, channel type and address pool are shared by every
 * caller in the process.
 */
object SocketManager {
    /**
     * Returns the object itself; the JvmName gives Java callers the accessor name instanceRef.
     */
    val instance @JvmName("instanceRef") get() = this
    /**
     * The socket, writer and reader are assigned only in the TCP branch of connect2 and stay null
     * for the other channels.
     */
    var socket: Socket? = null
    var writer: PrintWriter? = null
    var reader: BufferedReader? = null
    /**
     * Set on every connect2 call; it receives the connect, write and read failure callbacks raised
     * by the methods below.
     */
    private var listener: SocketDataListener? = null
    /**
     * Candidate servers. addServerAddress gives each entry a priority equal to the list size when
     * it is added, and switchServer picks the highest priority within a type.
     */
    val ipPool = mutableListOf<IpPoolBean>()

    private val executor = Executors.newSingleThreadExecutor()
    /**
     * A main-looper handler; close() removes every callback and message queued on it.
     */
    private val handler = Handler(Looper.getMainLooper())

    // 通道类型：TCP / HTTP / WebSocket / MQTT
    @Volatile var netType: NetType = NetType.TCP_SOCKET

    // HTTP模式下最近一次请求的响应
    @Volatile var lastResponse: String = ""
    private val responseQueues = ConcurrentHashMap<String, java.util.concurrent.ArrayBlockingQueue<String>>()

    /**
     * Connects using the saved address and always reports the outcome through the listener:
     * onSocketOK on success, onSocketError with SOCKET_SYS_CODE on any exception.
     */
    fun connect2(socketDataListener: SocketDataListener) {
        listener = socketDataListener
        try {
            // Reconnecting first closes the previous socket and streams, so the old connection is
            // not left open beside the new one.
            if (socket != null) {
                close()
            }
            // With an empty pool, one default type-0 address is seeded, and switchServer(0) saves
            // it to SpManager, which is where the next two lines read from.
            if (ipPool.isEmpty()) {
                addServerAddress("card-server.example",  9999, 0)
                switchServer(0)
            }
            // The address comes from SpManager rather than from ipPool, so whatever switchServer
            // last saved is what gets used.
            val ip = SpManager.getServiceIp()
            val port = SpManager.getServicePort()
            LogUtils.d("SocketManager", "服务器ip: $ip " + " 服务器port" + port)

            // 按地址前缀选择通道：http -> HTTP，ws -> WebSocket，mqtt -> MQTT，其他 TCP直连
            netType = when {
                ip.startsWith("http") -> NetType.HTTP_S
                ip.startsWith("ws") -> NetType.WEB_SOCKET
                ip.startsWith("mqtt") -> NetType.MQTT
                else -> NetType.TCP_SOCKET
            }
            // Only the TCP branch opens a connection; the HTTP branch only clears lastResponse so
            // that readLine does not return a reply left over from earlier.
            when (netType) {
                NetType.HTTP_S -> {
                    lastResponse = ""
                }
                NetType.WEB_SOCKET -> {
                }
                NetType.MQTT -> {
                }
                else -> {
                    socket = Socket()
                    // Connect timeout is 5000 ms; a timeout throws and lands in the catch below.
                    socket!!.connect(InetSocketAddress(ip, port), 5000)
                    // A 3000 ms read timeout: readLine gets a SocketTimeoutException after 3 s
                    // without data and returns "".
                    socket!!.soTimeout = 3000
                    reader = BufferedReader(InputStreamReader(socket!!.getInputStream(), "UTF-8"))
                    // autoFlush is true, so println flushes on its own.
                    writer = PrintWriter(BufferedWriter(OutputStreamWriter(socket!!.getOutputStream())), true)
                }
            }
            LogUtils.i("SocketManager", "socket连接成功")
            listener?.onSocketOK()
        } catch (e: Exception) {
            LogUtils.e("SocketManager", "socket创建失败：" + e.message)
            listener?.onSocketError(StatusCode.SOCKET_SYS_CODE.code)
        }
    }

    // 发送消息，返回请求ID
    @Synchronized
    fun sendMessage(string: String): String {
        val requestId = UUID.randomUUID().toString()
        try {
            when (netType) {
                NetType.HTTP_S -> {
                    val url = SpManager.getServiceIp() + ":" + SpManager.getServicePort() +"/yjm"
                    lastResponse = HttpClient.sharedClient.value.postJson(url, string)
                }
                NetType.WEB_SOCKET -> {
                }
                NetType.MQTT -> {
                }
                else -> {
                    writer?.println(string) //发送指令
                    writer?.flush() //刷新指令
                    // PrintWriter does not throw on write errors, so checkError is the only way to
                    // see a failed write; turning it into an IOException routes it to
                    // onSocketWriteError.
                    if (writer?.checkError() == true) throw IOException("socket写入失败")
                }
            }
        } catch (e: IOException) {
            listener?.onSocketWriteError()
            LogUtils.e("SocketManager", "fun SocketWriteMsg(string: String)发信息异常：" + e.message)
        }
        return requestId
    }

    // socket构建响应模型
    fun readReply(): RepSocketData? {
        try {
            val rawData = readSocketText(0)
            // 判断是正常的socket数据还是缓存的正确数据
            val jsonObject = try {
                // An empty line, as readLine returns on timeout, also fails this parse and is sent
                // down the compressed-data path.
                JSONObject(JSONTokener(rawData))
            } catch (e: Exception) {
                LogUtils.i("SocketManager", "socket读取了缓存数据")
                // Yields null when decompression or parsing produces no card, so the caller cannot
                // tell that apart from a read failure.
                return parseCompressedIdCard(rawData)?.let { RepSocketData(null, it, "", true, "", "00") }
            }
            LogUtils.i("SocketManager", "socket读取DN信息-->: $rawData")
            return parseReply(rawData)
        } catch (e: IOException) {
            LogUtils.e("SocketManager", "socket读取DN信息异常：" + e.message)
            listener?.onSocketReadError()
        }
        return null
    }

    /**
     * Reads with type 1. Only when Constant.isAsyn and NativeUtils.isKey() are both true is the
     * line checked for JSON; otherwise it is always treated as compressed card data.
     */
    fun readIdCard(): IdCardData? {
        try {
            val rawData = readSocketText(1)
            if (Constant.isAsyn && NativeUtils.isKey()) {
                // 判断是正常的socket数据还是缓存的正确数据
                val jsonObject = try {
                    JSONObject(JSONTokener(rawData))
                } catch (e: Exception) {
                    return parseCompressedIdCard(rawData)
                }
                LogUtils.i("SocketManager", "socket接收完异步信息：$rawData")
                val parseReply = parseReply(rawData)
                // Only the card part of the reply is returned; a reply carrying a requestId gives
                // an IdCardData holding just that id.
                return parseReply?.idCard
            }
            // 解压缩数据
            return parseCompressedIdCard(rawData)
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils.e("SocketManager", "socket最后数据读取异常：" + e.message)
            listener?.onSocketReadError()
        }
        return null
    }

    // 读取一条响应文本
    fun readSocketText(type: Int, startTime: Long = SystemClock.elapsedRealtime()): String {
        return readLine()
    }

    // 读取信息并按标签记录日志
    fun readReplyTagged(readTag: String): RepSocketData? {
        try {
            val rawData = readSocketText(0)
            LogUtils.i("SocketManager", "$readTag 读取信息结束: $rawData")
            return parseReply(rawData)
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils.e("SocketManager", "fun socketReadMsg(string: String)读取信息异常：，" + e.message)
            listener?.onSocketReadError()
        }
        return null
    }

    // 读取注册登录返回，成功时保存token
    fun login(): Pair<Boolean, String> {
        try {
            val line = readLine()
            LogUtils.i("SocketManager", "注册登录返回:" + line)
            if (line.isNotEmpty()) {
                val resultSocketData: ResultSocketData? =
                    try {
                        JsonUtils.gson.fromJson(line, ResultSocketData::class.java)
                    } catch (e: Exception) {
                        LogUtils.e("JsonUtils", "数据解析错误： " + e.message)
                        null
                    }
                if (resultSocketData != null && resultSocketData.isSuccess() && resultSocketData.token != null) {
                    SpManager.setToken(resultSocketData.token!!)
                    SpManager.setLastTokenTime(System.currentTimeMillis())
                    return Pair(true, resultSocketData.token!!)
                } else {
                    // In non-async mode a failed login sends a diagnostic report through
                    // LogUploader with app, server, device and hardware details plus the raw
                    // reply. The result callback is ignored.
                    if (!Constant.isAsyn) {
                        val contentDing = (" APPID:${SpManager.getAppid()}"
                                + ", serviceIp:${SpManager.getServiceIp()}"
                                + ", servicePort |:${SpManager.getServicePort()}"
                                + ", sdkVersion:4.2.2"
                                + ", deviceNumber:${SpManager.getDeviceId()}"
                                + ", hardwareNumber:${Constant.hardwareNumber}"
                                + ", hardwareVersion:${Constant.firmwareVersion}"
                                + ", sdkCode:${CommandBuilder.getSdkCode()}"
                                + " <br> 注册登录返回: <br>  \n " + line + " \n " )
                        LogUploader.instance.sendDingTalkMessage(
                            "Android读卡SDK",
                            contentDing
                        ) { _, _ -> }
                    }
                    // Uses the server's message when the reply parsed, and the default text when
                    // it did not.
                    val errorMsg = resultSocketData?.getMsg() ?: "凭证获取失败"
                    return Pair(false, errorMsg)
                }
            } else {
                if (!Constant.isAsyn) {
                    val contentDing = (" APPID:${SpManager.getAppid()}"
                            + ", serviceIp:${SpManager.getServiceIp()}"
                            + ", servicePort |:${SpManager.getServicePort()}"
                            + ", sdkVersion:4.2.2"
                            + ", deviceNumber:${SpManager.getDeviceId()}"
                            + ", hardwareNumber:${Constant.hardwareNumber}"
                            + ", hardwareVersion:${Constant.firmwareVersion}"
                            + ", sdkCode:${CommandBuilder.getSdkCode()}"
                            + " <br> 注册登录返回: <br>  \n " + line + " \n " )
                    LogUploader.instance.sendDingTalkMessage(
                        "Android读卡SDK", contentDing
                    ) { _, _ -> }
                }
            }
        } catch (e: Exception) {
            // Failures while reading or while building the report are logged only, and the default
            // failure pair is returned.
            LogUtils.e("SocketManager", "读取解析失败:" + e.message)
        }
        return Pair(false, "凭证获取失败")
    }

    // 解析身份证数据
    fun parseIdCard(resultSocketData: ResultSocketData): IdCardData? {
        try {
            var imageData: ByteArray = ByteArray(0)
            if (resultSocketData.idCard != null) {
                if (Constant.decodeImageType != DecodeImageType.NO_IMAGE) {
                    imageData = resultSocketData.idCard?.image ?: ByteArray(0)
                }
                val socketIdCardDataResult: IdCardDataResult =
                    resultSocketData.idCard ?: return null
                LogUtils.i("SocketManager", "socket最终返回身份证信息解析成功： ")
                // 读取成功
                val idCardData = IdCardData(
                    socketIdCardDataResult.address.replace(" ", ""),
                    socketIdCardDataResult.birthday.replace(" ", ""),
                    "",
                    socketIdCardDataResult.endDate.replace(" ", ""),
                    socketIdCardDataResult.id.replace(" ", ""),
                    imageData,
                    socketIdCardDataResult.issue.replace(" ", ""),
                    "",
                    socketIdCardDataResult.name.replace(" ", ""),
                    socketIdCardDataResult.nation.replace(" ", ""),
                    socketIdCardDataResult.sex.replace(" ", ""),
                    socketIdCardDataResult.startDate.replace(" ", ""),
                    StatusCode.CARD_IDCARD.code,
                    ""
                )
                // A missing fingerprint becomes an empty array rather than null.
                idCardData.fingerPrint = socketIdCardDataResult.fingerPrint ?: ByteArray(0)
                return idCardData
            } else if (resultSocketData.gatCard != null) {
                if (Constant.decodeImageType != DecodeImageType.NO_IMAGE) {
                    imageData = resultSocketData.gatCard?.image ?: ByteArray(0)
                }
                val socketGATCardDataResult: IdCardDataResult = resultSocketData.gatCard ?: return null
                LogUtils.i("SocketManager", "socket最终返回港澳台居住证信息解析成功： ")
                // 读取成功
                val gatCardData = IdCardData(
                    socketGATCardDataResult.address.replace(" ", ""),
                    socketGATCardDataResult.birthday.replace(" ", ""),
                    "",
                    socketGATCardDataResult.endDate.replace(" ", ""),
                    socketGATCardDataResult.id.replace(" ", ""),
                    imageData,
                    socketGATCardDataResult.issue.replace(" ", ""),
                    "",
                    socketGATCardDataResult.name.replace(" ", ""),
                    if (TextUtils.isEmpty(socketGATCardDataResult.nation)) "" else socketGATCardDataResult.nation.replace(
                        " ", ""
                    ),
                    socketGATCardDataResult.sex.replace(" ", ""),
                    socketGATCardDataResult.startDate.replace(" ", ""),
                    StatusCode.CARD_IDCARD_GAT.code,
                    "",
                    cardType = socketGATCardDataResult.cardType.replace(" ", ""),
                    passCheckId = socketGATCardDataResult.passCheckId.replace(" ", ""),
                    issuesNumber = socketGATCardDataResult.issuesNumber.replace(" ", "")
                )
                gatCardData.fingerPrint = socketGATCardDataResult.fingerPrint ?: ByteArray(0)
                return gatCardData
            } else if (resultSocketData.yjzNewCard != null) {
                if (Constant.decodeImageType != DecodeImageType.NO_IMAGE) {
                    imageData = resultSocketData.yjzNewCard?.image ?: ByteArray(0)
                }
                val socketYJZCardDataResult: YjzCard = resultSocketData.yjzNewCard ?: return null
                LogUtils.i("SocketManager", "socket最终返回现版永居证信息解析成功： ")
                // 读取成功
                val yjzCardData = IdCardData(
                    expiryDate = socketYJZCardDataResult.endDate.replace(" ", ""),
                    id = socketYJZCardDataResult.id.replace(" ", ""),
                    image = imageData,
                    sex = socketYJZCardDataResult.sex.replace(" ", ""),
                    startDate = socketYJZCardDataResult.startDate.replace(" ", ""),
                    status = StatusCode.CARD_IDCARD_FOREIGN.code,
                    // 永居证字段映射
                    birthday = socketYJZCardDataResult.birthday.replace(" ", ""),
                    cardType = socketYJZCardDataResult.cardType.replace(" ", ""),
                    historicalNumber = socketYJZCardDataResult.historicalNumber.replace(" ", ""),
                    nameChinese = socketYJZCardDataResult.nameChinese.replace(" ", ""),
                    nameEnglish = socketYJZCardDataResult.nameEnglish.replace(" ", ""),
                    nameEnglishAdd = socketYJZCardDataResult.nameEnglishAdd.replace(" ", ""),
                    nationlity = socketYJZCardDataResult.nationlity.replace(" ", ""),
                    renewalNumber = socketYJZCardDataResult.renewalNumber.replace(" ", "")

                )

                yjzCardData.fingerPrint = socketYJZCardDataResult.fingerPrint ?: ByteArray(0)
                return yjzCardData
            } else if (resultSocketData.yjzOldCard != null) {
                if (Constant.decodeImageType != DecodeImageType.NO_IMAGE) {
                    imageData = resultSocketData.yjzOldCard?.image ?: ByteArray(0)
                }
                val socketYJZCardOldDataResult: YjzCard = resultSocketData.yjzOldCard ?: return null
                LogUtils.i("SocketManager", "socket最终返回2017版永居证信息解析成功： ")
                    // 读取成功
                    val yjzOldCardData = IdCardData(
                        expiryDate = socketYJZCardOldDataResult.endDate.replace(" ", ""),
                        id = socketYJZCardOldDataResult.id.replace(" ", ""),
                        image = imageData,
                        issue = socketYJZCardOldDataResult.issue.replace(" ", ""),
                        sex = socketYJZCardOldDataResult.sex.replace(" ", ""),
                        startDate = socketYJZCardOldDataResult.startDate.replace(" ", ""),
                        status = StatusCode.CARD_IDCARD_FOREIGN_OLD.code,
                        // 永居证字段映射
                        birthday = socketYJZCardOldDataResult.birthday.replace(" ", ""),
                        cardType = socketYJZCardOldDataResult.cardType.replace(" ", ""),
                        nameChinese = socketYJZCardOldDataResult.nameChinese.replace(" ", ""),
                        nameEnglish = socketYJZCardOldDataResult.nameEnglish.replace(" ", ""),
                        nationlity = socketYJZCardOldDataResult.nationlity.replace(" ", ""),
                        cardVersion = socketYJZCardOldDataResult.cardVersion.replace(" ", "")
                    )
                    yjzOldCardData.fingerPrint = socketYJZCardOldDataResult.fingerPrint ?: ByteArray(0)
                    return yjzOldCardData

            } else {
                return null
            }
        } catch (e: Exception) {
            // Any exception while mapping is logged, and the method returns null.
            LogUtils.e("SocketManager", "身份证数据解码失败：" + e.message)
        }
        return null
    }


    /**
     * Decompresses with GzipUtils, then parses the result as ResultSocketData; a card is mapped
     * only when the reply reports success. A parse failure gives null quietly, while other
     * exceptions also raise onSocketReadError.
     */
    fun parseCompressedIdCard(data: String): IdCardData? {
        try {
            // 解压缩数据
            val decompressedData = GzipUtils.uncompress(data)

            // 解析JSON
            val resultSocketData: ResultSocketData? =
                try {
                    JsonUtils.gson.fromJson(decompressedData, ResultSocketData::class.java)
                } catch (e: Exception) {
                    LogUtils.e("JsonUtils", "数据解析错误： " + e.message)
                    null
                }

            LogUtils.i(
                "SocketManager",
                "socket最终返回信息解析 resultSocketData != null  :" + (resultSocketData != null)
            )

            if (resultSocketData != null && resultSocketData.isSuccess()) {
                return parseIdCard(resultSocketData)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils.e("SocketManager", "socket最后数据读取异常：" + e.message)
            listener?.onSocketReadError()
        }
        return null
    }

    // 解析socket响应
    fun parseReply(rawData: String): RepSocketData? {
        val resultSocketData: ResultSocketData? = try {
            JsonUtils.gson.fromJson(rawData, ResultSocketData::class.java)
        } catch (e: Exception) {
            LogUtils.e("JsonUtils", "数据解析错误： " + e.message)
            null
        }
        // 如果token过期，清空缓存token
        if (resultSocketData != null && resultSocketData.isTokenExpired()) {
            SpManager.setToken("")
            LogUtils.i("SocketManager", "token已过期，已清空缓存token")
        }
        if (resultSocketData == null) {
            return null
        }
        if (resultSocketData.isSuccess()) {
            // 带requestId的响应只返回requestId
            val reqId = resultSocketData.getRequestId()
            // A non-empty requestId takes precedence: any card or data in the same reply is
            // ignored, and the IdCardData carries only that id.
            if (!reqId.isNullOrEmpty()) {
                val idCardData = IdCardData()
                idCardData.requestId = resultSocketData.getRequestId()
                val msg = resultSocketData.getMsg()
                val success = resultSocketData.isSuccess()
                val type = resultSocketData.getType() ?: ""
                val code = resultSocketData.getCode()
                return RepSocketData(null, idCardData, msg, success, type, code)
            }
            val hasCard = resultSocketData.idCard != null ||
                resultSocketData.gatCard != null ||
                resultSocketData.yjzNewCard != null ||
                resultSocketData.yjzOldCard != null
            if (hasCard) {
                return RepSocketData(
                    null,
                    parseIdCard(resultSocketData),
                    resultSocketData.getMsg(),
                    resultSocketData.isSuccess(),
                    resultSocketData.getType() ?: "",
                    resultSocketData.getCode()
                )
            }
            if (resultSocketData.data != null) {

                // The data field is decoded by NativeUtils.DecodeTea, and the resulting bytes go
                // in the first slot with no card.
                val resultData: ByteArray = NativeUtils.DecodeTea(resultSocketData.data!!)
                return RepSocketData(
                    resultData,
                    null,
                    resultSocketData.getMsg(),
                    resultSocketData.isSuccess(),
                    resultSocketData.getType() ?: "",
                    resultSocketData.getCode()
                )
            }

        }
        // 失败或无数据时只返回状态信息
        return RepSocketData(
            null,
            null,
            resultSocketData.getMsg(),
            resultSocketData.isSuccess(),
            resultSocketData.getType() ?: "",
            resultSocketData.getCode()
        )
    }

    // 按通道类型读取一条响应（TCP使用readLine）
    fun readLine(): String {
        try {
            when (netType) {
                NetType.HTTP_S -> {
                    return lastResponse
                }
                NetType.WEB_SOCKET -> {
                    return ""
                }
                NetType.MQTT -> {
                    return ""
                }
                else -> {
                    val result = reader?.readLine()
                    return result ?: ""
                }
            }
        } catch (e: SocketTimeoutException) {
            LogUtils.i("SocketManager", "SocketTimeoutException：" + e.message)
            return ""
        } catch (e: Exception) {
            LogUtils.i("SocketManager", "readByBufferedReader：" + e.message)
            return ""
        }
    }

    /**
     * Reads one status reply: (true, message) when the server reports success, otherwise (false,
     * message). An empty line or a parse failure gives the default failure text.
     */
    fun readResult(): Pair<Boolean, String> {
        try {
            val line = readSocketText(0)
            LogUtils.i("SocketManager", "socket读取信息结束: $line")
            if (line.isNotEmpty()) {
                val resultSocketData: ResultSocketData? =
                    try {
                        JsonUtils.gson.fromJson(line, ResultSocketData::class.java)
                    } catch (e: Exception) {
                        LogUtils.e("JsonUtils", "数据解析错误： " + e.message)
                        null
                    }

                // 如果token过期，清空缓存token
                if (resultSocketData != null && resultSocketData.isTokenExpired()) {
                    SpManager.setToken("")
                    LogUtils.i("SocketManager", "token已过期，已清空缓存token")
                }

                if (resultSocketData != null && resultSocketData.isSuccess()) {
                    // A successful reply with no message gives (true, "").
                    return Pair(true, resultSocketData.getMsg() ?: "")
                } else {
                    val errorMsg = resultSocketData?.getMsg() ?: "socket读取数据失败"
                    return Pair(false, errorMsg)
                }
            }
        } catch (e: Exception) {
            LogUtils.e("SocketManager", "读取解析失败:" + e.message)
        }
        return Pair(false, "socket读取数据失败")
    }

    // 关闭Socket
    @Synchronized
    fun close() {
        // 移除所有待处理任务
        handler.removeCallbacksAndMessages(null)
        writer?.close()
        reader?.close()
        socket?.close()
        socket = null
        writer = null
        LogUtils.i("SocketManager", "socket关闭成功")
    }

    // 切换到指定类型中优先级最高的服务器
    fun switchServer(type: Int) {
        try {
            LogUtils.d("SocketManager", "--------------开始切换服务器----type:" + type + "----------")
            // For example, [A p0, B p1], both type 0, gives B. maxByOrNull returns the first entry
            // on a tie.
            val bestServer = ipPool.filter { it.type == type }.maxByOrNull { it.priority }
            if (bestServer != null) {
                if (bestServer.ip != SpManager.getServiceIp() || bestServer.port != SpManager.getServicePort()) {
                    SpManager.setServiceIp(bestServer.ip)
                    SpManager.setServicePort(bestServer.port)
                    LogUtils.d(
                        "SocketManager",
                        "切换服务器ip: " + bestServer.ip + " " + " 服务器port" + bestServer.port
                    )
                    // 清空token
                    SpManager.setToken("")
                } else {
                    LogUtils.d("SocketManager", "当前服务器地址，不需要切换")
                    return
                }
            }
        } catch (e: Exception) {
            LogUtils.d("SocketManager", "--------------切换服务器异常：" + e.message)
        }
    }

    // 添加服务地址
    fun addServerAddress(ip: String, port: Int, type: Int) {
        try {
            if (ip.isNotEmpty() && port > 0) {
                // 检查是否已存在相同地址
                val existingServer = ipPool.find { it.ip == ip && it.port == port && it.type == type }
                if (existingServer != null) {
                    // 移除已存在的相同地址
                    ipPool.remove(existingServer)
                }
                // Priority is the list size after any removal. For example, re-adding A to [A p0,
                // B p1] removes A and then appends it with p1, giving [B p1, A p1], so
                // switchServer still picks B on the tie.
                val availableType = IpPoolBean(ip, port, ipPool.size)
                availableType.type = type
                ipPool.add(availableType)
                LogUtils.d("SocketManager", "添加服务地址： " + " 服务器ip: " + ip + " " + " 服务器port" + port)
            }
        } catch (_: Exception) {
        }
    }
}
