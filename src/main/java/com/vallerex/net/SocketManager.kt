/*
 * Keeps a single line-based TCP connection to a remote service, a pool of fallback server
 * endpoints, and the parsing of the server's JSON replies into card records. SocketOpen connects
 * to the endpoint stored in SpManager. If that fails, it calls switchIp to move SpManager to the
 * next usable endpoint by priority, then reports the error to the listener. Callers send lines
 * with SocketWriteMsg and read each reply with one of the read methods, and every read method
 * takes exactly one line from the shared reader through readSocketLine. Replies become
 * ResultSocketData: plain card objects are mapped to IdCardData, an encrypted data field goes
 * through NativeUtils.DecodeTea, and compressed lines go through GzipUtils first. Because the
 * writer, reader, socket and listener are single shared fields, each new SocketOpen replaces the
 * previous connection and listener.
 */
package com.vallerex.net

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.vallerex.bean.IdCardData
import com.vallerex.bean.IpPoolBean
import com.vallerex.bean.RepSocketData
import com.vallerex.bean.ResultSocketData
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.DecodeImageType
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
import java.util.Locale
import java.util.concurrent.Executors

/**
 * A process-wide singleton, so every caller shares the same connection, endpoint pool and
 * listener.
 */
object SocketManager {

    /**
     * SocketOpen sets these three fields together. SocketClose nulls socket and writer, but reader
     * keeps pointing at the closed stream until the next SocketOpen replaces it.
     */
    private var writer: PrintWriter? = null
    private var reader: BufferedReader? = null
    private var socket: Socket? = null
    /**
     * Replaced on every SocketOpen. Its callbacks run directly on whichever thread called the
     * socket method, not through mainHandler.
     */
    private var listener: SocketDataListener? = null // 套接字数据监听器
    /**
     * Its only use here is in SocketClose, which drops everything still queued on it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // 备用服务地址列表
    val ipPortPool: MutableList<IpPoolBean> = mutableListOf()

    /**
     * Seeds two default endpoints with priorities 10000 and 10001. switchIp sorts ascending, so
     * the lower value is preferred.
     */
    init {
        Executors.newSingleThreadExecutor()
        //添加默认servierip和servierport
        ipPortPool.add(IpPoolBean("server1.example", 9999, priority = 10000))
        ipPortPool.add(IpPoolBean("server2.example", 9999, priority = 10001))
    }


    // 添加IP地址到资源池
    fun addIpAndPort(ip: String, port: Int, priority: Int = ipPortPool.size) {
        // The default priority is the current pool size. With only the two defaults present, a new
        // entry gets 2 and therefore sorts ahead of both defaults in switchIp.
        try {
            // An empty ip or a port of zero or less is ignored without any log or error.
            if (ip.isNotEmpty() && port > 0) {
                // 检查是否已存在
                if (ipPortPool.none { it.ip == ip && it.port == port }) {
                    ipPortPool.add(IpPoolBean(ip, port, priority = priority))
                    LogUtils.d("SocketManager", "添加服务地址：  服务器ip: $ip  服务器port$port")
                }
            }
        } catch (e: Exception) {

        }
    }

    // 移除IP地址
    fun removeIpAndPort(ip: String, port: Int) {
        // addIpAndPort keeps ip and port pairs unique, so removing the first match removes that
        // endpoint entirely. If the pair is not present, nothing happens.
        try {
            val bean = ipPortPool.firstOrNull { it.ip == ip && it.port == port }
            if (bean != null) {
                ipPortPool.remove(bean)
            }
        } catch (e: Exception) {

        }
    }

    // 设置某个IP地址是否可用
    fun setIpPortUsable(usable: Boolean, ip: String, port: Int) {
        // Flags every matching entry. This is a no-op when the pair is not in the pool, for
        // example a SpManager endpoint that was never added.
        ipPortPool.filter { it.ip == ip && it.port == port }.forEach { it.canUse = usable }

    }

    // 切换备用服务器
    fun switchIp() {
        // Marking the current endpoint unusable keeps it out of later switches until the pool is
        // reset in the else branch.
        try {
            LogUtils.d("SocketManager", "--------------开始切换备用服务器--------------")
            val currentIp = SpManager.serviceIp;
            val currentPort = SpManager.servicePort;
            setIpPortUsable(false, currentIp, currentPort)
            val notCurrent =
                ipPortPool.filter { it.canUse && !(it.ip == currentIp && it.port == currentPort) }
            // Picks the lowest priority among usable non-current entries. For example, with
            // A=10000 current, B=10001 and C=2 usable, C is chosen and written to SpManager.
            val select = notCurrent.sortedBy { it.priority }

            if (select.isNotEmpty()) {//如果有可用的备用服务地址
                val g = select.first()
                g.lastUseTime = System.currentTimeMillis()
                SpManager.serviceIp = g.ip
                SpManager.servicePort = g.port
                LogUtils.d("SocketManager", "切换服务器ip: ${g.ip}  服务器port${g.port}")
            } else {
                // When no alternative is left, every flag is reset. The first entry in insertion
                // order, not by priority, becomes current, and that can be the endpoint that just
                // failed.
                ipPortPool.forEach {
                    it.canUse = true;
                }
                LogUtils.d("SocketManager", "没有可用的备用服务器地址了,重置所有服务器地址为可用状态")
                // first() throws on an empty pool. The catch below only logs that, so SpManager
                // keeps its old endpoint.
                val g = ipPortPool.first()
                g.lastUseTime = System.currentTimeMillis()
                SpManager.serviceIp = g.ip
                SpManager.servicePort = g.port
                LogUtils.d("SocketManager", "切换服务器ip: ${g.ip}  服务器port${g.port}")
            }

        } catch (e: Exception) {
            LogUtils.d("SocketManager", "--------------切换备用服务器异常：${e.message}")
        } finally {
            // Runs on every outcome, so a token obtained from the previous endpoint is never
            // reused. socketRegistReadMsg is where a new one is stored.
            SpManager.token = ""
        }
    }


    // 关闭socket
    @Synchronized
    fun SocketClose() {
        // Clears all pending main-thread callbacks and messages before the streams are closed.
        mainHandler.removeCallbacksAndMessages(null)
        writer?.close()
        reader?.close()
        socket?.close()
        // With socket null, a later SocketOpen skips closing again. With writer null, write calls
        // send nothing and report no error.
        socket = null
        writer = null
        LogUtils.i("SocketManager", "socket关闭成功")
    }

    fun SocketLastWriteMsg(string: String) {
        try {
            writer?.println(string)
            writer?.flush()
            // PrintWriter swallows stream IOExceptions and only sets an error flag, so checkError
            // is what detects a broken socket. Throwing here routes that case to the catch and the
            // listener.
            if (writer?.checkError() == true) throw IOException("socket写入失败")
        } catch (e: IOException) {
            e.printStackTrace()
            LogUtils.e("SocketManager", "fun SocketLastWriteMsg(string: String)发信息异常：" + e.message)
            listener?.onSocketWriteError()
        }
    }

    /**
     * 创建socket连接，失败时切换备用服务器
     */
    fun SocketOpen(socketDataListener: SocketDataListener) {
        // The listener is stored before connecting so that the failure path below can reach it.
        listener = socketDataListener
        val startTime = SystemClock.elapsedRealtime()
        try {
            // Closes any previous connection first, so only one socket is ever held.
            if (socket != null) {
                SocketClose()
            }
            socket = Socket()

            val serviceIp = SpManager.serviceIp
            val servicePort = SpManager.servicePort
            LogUtils.d("SocketManager", "服务器ip: $serviceIp  服务器port$servicePort")

            // Connecting gives up after 5000 ms. Reads time out after 3000 ms, which makes
            // readLine throw SocketTimeoutException.
            socket?.connect(InetSocketAddress(serviceIp, servicePort), 5000)// 设置连接超时时间
            socket?.soTimeout = 3 * 1000 // 设置读取超时时间

            // Replies are decoded as UTF-8. The writer uses the platform default charset and
            // autoflush, so each println is flushed at once.
            reader = BufferedReader(InputStreamReader(socket?.getInputStream(), "UTF-8"))
            writer = PrintWriter(BufferedWriter(OutputStreamWriter(socket?.getOutputStream())), true)
            val endTime = SystemClock.elapsedRealtime()
            LogUtils.i("SocketManager", "socket连接成功")
            // Reached only when the connect call and both streams succeeded.
            listener?.onSocketOK()

        } catch (e: Exception) {
            LogUtils.e("SocketManager", "socket创建失败：" + e.message)
            // This method does not retry by itself. It only moves SpManager to another endpoint,
            // so the next SocketOpen call tries a different server.
            try {
                // 尝试切换到备用服务器
                switchIp()
            } catch (ex: Exception) {
                LogUtils.e("SocketManager", "切换备用服务异常：" + ex.message)
            }
            // The error is reported after the switch, so a listener that reconnects right away
            // already gets the new endpoint.
            listener?.onSocketError(StatusCode.SOCKET_SYS_CODE.code)
        }
    }

    /**
     * 发信息
     */
    @Synchronized
    fun SocketWriteMsg(string: String) {
        // Shares the object lock with SocketClose, so a write and a close never interleave. When
        // writer is null, nothing is sent and nothing is reported.
        try {
            writer?.println(string)
            writer?.flush()
            if (writer?.checkError() == true) throw IOException("socket写入失败")
        } catch (e: IOException) {
            e.printStackTrace()
            listener?.onSocketWriteError()
            LogUtils.e("SocketManager", "fun SocketWriteMsg(string: String)发信息异常：" + e.message)
        }
    }

    /**
     * 读取返回结果与提示信息
     */
    fun socketReadCodeMsg(): Pair<Boolean, String?> {
        // Returns a success flag and the server message. An empty line (end of stream or no
        // reader), an unparseable line, or any exception including a timeout gives false with the
        // default text, and the listener is not notified.
        try {
            val serverText = readSocketLine()
            LogUtils.i("SocketManager", "socket读取信息结束: $serverText")
            if (serverText.isNotEmpty()) {
                val resultSocketData = try {
                    JsonUtils.getGson().fromJson(serverText, ResultSocketData::class.java)
                } catch (e: Exception) {
                    LogUtils.e("JsonUtils", "数据解析错误： " + e.message)
                    null
                }
                // An expired token is cleared whether or not the reply counts as a success.
                if (resultSocketData != null && resultSocketData.isTokenExpired()) {
                    SpManager.token = ""
                    LogUtils.i("SocketManager", "token已过期，已清空缓存token")
                }
                if (resultSocketData != null && resultSocketData.isSuccess) {
                    return Pair(true, resultSocketData.msg)
                }
                return Pair(false, resultSocketData?.msg ?: "socket读取数据失败")
            }
        } catch (e: Exception) {
            LogUtils.e("SocketManager", "读取解析失败:" + e.message)
        }
        return Pair(false, "socket读取数据失败")
    }

    /**
     * 读取服务端信息
     */
    fun socketReadMsg(string: String): RepSocketData? {
        // The argument only labels the log line. Any exception, including a read timeout, is
        // reported to onSocketReadError and yields null, and parseRepSocketData also yields null
        // for lines it cannot parse.
        return try {
            val serverText = readSocketLine()
            LogUtils.i("SocketManager", "$string 读取信息结束: $serverText")
            parseRepSocketData(serverText)
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils.e("SocketManager", "fun socketReadMsg(string: String)读取信息异常：，" + e.message)
            listener?.onSocketReadError()
            null
        }
    }

    /**
     * Reads and discards num lines, so num=2 skips two replies and zero or less reads nothing.
     * Exceptions, including timeouts, propagate to the caller.
     */
    fun socketReadNoResponse(num: Int = 1) {
        for (i in 0 until num) {
            readSocketLine()
        }
    }


    /**
     * 读解码数据
     */
    fun socketReadDnMsg(): RepSocketData? {
        // Only IOException is caught, which includes SocketTimeoutException. Exceptions of other
        // types from parsing or decryption propagate.
        return try {
            val serverText = readSocketLine()
            // 检查缓存数据或是最终socket返回数据
            if (serverText.startsWith("H4sI")) {
                LogUtils.i("SocketManager", "socket读取了缓存数据")
                // A decoded card is wrapped as a successful reply with code "00". If decoding
                // fails, the result is null, and decodeIdCardData has already notified the
                // listener when decompression threw.
                return decodeIdCardData(serverText)?.let { RepSocketData(null, it, "", true, "", "00") }
            }
            LogUtils.i("SocketManager", "socket读取DN信息-->: $serverText")
            return parseRepSocketData(serverText)
        } catch (e: IOException) {
            LogUtils.e("SocketManager", "socket读取DN信息异常：" + e.message)
            listener?.onSocketReadError()
            null
        }
    }


    /**
     * 读取读余量
     */
    fun socketReadLastMsg(): IdCardData? {
        // Expects a single compressed line. A read failure notifies the listener here, while a
        // decompression failure is reported inside decodeIdCardData.
        return try {
            decodeIdCardData(readSocketLine())
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils.e("SocketManager", "socket最后数据读取异常：" + e.message)
            listener?.onSocketReadError()
            null
        }
    }

    /**
     * 注册登录读取信息
     */
    fun socketRegistReadMsg(): Pair<Boolean, String> {
        // Succeeds only when the reply is a success and carries a token. The token and the current
        // time are then stored in SpManager, and the token is returned.
        val startTime = SystemClock.elapsedRealtime()
        return try {
            val serverText = readSocketLine()
            LogUtils.i("SocketManager", "注册登录返回:" + serverText)
            if (serverText.isNotEmpty()) {
                val resultSocketData = try {
                    JsonUtils.getGson().fromJson(serverText, ResultSocketData::class.java)
                } catch (e: Exception) {
                    LogUtils.e("JsonUtils", "数据解析错误： " + e.message)
                    null
                }
                if (resultSocketData != null && resultSocketData.isSuccess && resultSocketData.token != null) {
                    SpManager.token = resultSocketData.token!!
                    SpManager.lastTokenTime = System.currentTimeMillis()
                    return Pair(true, resultSocketData.token!!)
                } else {
                    // A failed or tokenless reply returns the server message, or the fixed text
                    // when the reply could not be parsed.
                    val errMsg = resultSocketData?.msg ?: "凭证获取失败"
                    return Pair(false, errMsg)
                }
            }
            Pair(false, "凭证获取失败")
        } catch (e: Exception) {
            LogUtils.e("SocketManager", "读取解析失败:" + e.message)
            Pair(false, "凭证获取失败")
        } finally {
            val endTime = SystemClock.elapsedRealtime()
        }
    }

    /**
     * 读取socket信息
     */
    private fun readSocketLine(): String {
        // A null reader and end of stream both produce an empty string rather than an exception.
        var line = ""
        val startTime = SystemClock.elapsedRealtime()

        try {
            line = reader?.readLine() ?: ""
        } catch (st: SocketTimeoutException) {
            LogUtils.i("SocketManager", "SocketTimeoutException：" + st.message)
            // Timeouts are rethrown so each caller decides whether a timeout counts as a read
            // error.
            throw st
        } catch (e: Exception) {
            if (e.message?.toLowerCase(Locale.ROOT)?.contains("close") == true) {
                // socket被关闭，不是连接超时
            }
            LogUtils.i("SocketManager", "readByBufferedReader：" + e.message)
            // All other read failures are also logged and rethrown unchanged.
            throw e
        } finally {
            val endTime = SystemClock.elapsedRealtime()
        }
        return line
    }


    /**
     * Checks run in a fixed order: token expiry, parse failure, failure reply, card objects,
     * encrypted data, then a status-only result.
     */
    private fun parseRepSocketData(data: String): RepSocketData? {
        val resultSocketData = try {
            JsonUtils.getGson().fromJson(data, ResultSocketData::class.java)
        } catch (e: Exception) {
            LogUtils.e("JsonUtils", "数据解析错误： " + e.message)
            null
        }

        // 处理token过期的情况
        if (resultSocketData != null && resultSocketData.isTokenExpired()) {
            // 清空缓存的 token
            SpManager.token = ""
            LogUtils.i("SocketManager", "token已过期，已清空缓存token")
        }

        if (resultSocketData == null) {
            return null
        }
        // A failure reply keeps its msg, type and code but drops any card or data fields.
        if (!resultSocketData.isSuccess) {
            return RepSocketData(null, null, resultSocketData.msg, resultSocketData.isSuccess, resultSocketData.type ?: "", resultSocketData.code)
        }
        // 如果有直接的卡类型数据对象（idCard, gatCard等），则直接转换，不进行解密
        if (resultSocketData.idCard != null || resultSocketData.gatCard != null ||
            resultSocketData.yjzNewCard != null || resultSocketData.yjzOldCard != null) {
            val idCardData = convertToIdCardData(resultSocketData)
            return RepSocketData(null, idCardData,
                msg = resultSocketData.msg,
                status = resultSocketData.isSuccess,
                type = resultSocketData.type ?: "",
                code = resultSocketData.code)
        }
        // 如果有加密的data字段，则进行解密处理
        if (resultSocketData.data != null) {
            val startTime = SystemClock.elapsedRealtime()
            // The decrypted string is returned as is in the first slot with no IdCardData, leaving
            // its parsing to the caller.
            val unTeaString = NativeUtils.DecodeTea(resultSocketData.data)
            val type = resultSocketData.type
            val endTime = SystemClock.elapsedRealtime()
            // 返回解密后的数据作为 data 字段，而不是尝试解析为 IdCardData
            return RepSocketData(unTeaString, null,
                msg = resultSocketData.msg,
                status = resultSocketData.isSuccess,
                type = resultSocketData.type ?: "",
                code = resultSocketData.code)
        }
        // 如果既没有直接的对象也没有加密数据，则返回不含数据的结果
        return RepSocketData(null, null,
            msg = resultSocketData.msg,
            status = resultSocketData.isSuccess,
            type = resultSocketData.type ?: "",
            code = resultSocketData.code)
    }


    /**
     * 解压并解析缓存的卡数据
     */
    private fun decodeIdCardData(serverText: String): IdCardData? {
        // The steps are decompress, then parse as ResultSocketData, then convert only successful
        // replies. A parse failure or an unsuccessful reply returns null silently, while an
        // exception from decompression also notifies onSocketReadError.
        val startTime = SystemClock.elapsedRealtime()
        return try {
            val unGzipString = GzipUtils.uncompress(serverText)
            val endTime = SystemClock.elapsedRealtime()
            val resultSocketData = try {
                JsonUtils.getGson().fromJson(unGzipString, ResultSocketData::class.java)
            } catch (e: Exception) {
                LogUtils.e("JsonUtils", "数据解析错误： " + e.message)
                null
            }
            LogUtils.i("SocketManager", "socket最终返回信息解析 resultSocketData != null  :" + (resultSocketData != null))
            if (resultSocketData != null && resultSocketData.isSuccess) {
                // 获取IdCardData
                val idCardData = convertToIdCardData(resultSocketData)
                idCardData // 返回最终结果
            } else {
                null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils.e("SocketManager", "socket最后数据读取异常：" + e.message)
            listener?.onSocketReadError()
            null
        }
    }

    /**
     * 将不同卡类型的数据转换为IdCardData
     * 任一字段为空时抛出异常，整张卡数据解码失败
     */
    private fun convertToIdCardData(resultSocketData: ResultSocketData): IdCardData? {
        // Branches are tried in the order idCard, gatCard, yjzNewCard, yjzOldCard, so only the
        // first non-null card type is converted. Every string is trimmed, and fields a card type
        // lacks are left blank or default.
        try {
            // 根据解码后的类型，将不同的卡类型数据转换为IdCardData
            return when {
                resultSocketData.idCard != null -> {
                    // 身份证
                    val image = if (Constant.decodeImageType != DecodeImageType.NO_IMAGE) {
                        resultSocketData.idCard?.image ?: byteArrayOf()
                    } else {
                        byteArrayOf()
                    }

                    resultSocketData.idCard?.let { idCard ->
                        LogUtils.i("SocketManager", "socket最终返回身份证信息解析成功： ")
                        // Positional arguments, with empty strings in the third, eighth and last
                        // slots. The card is tagged CARD_IDCARD.
                        IdCardData(
                            idCard.address!!.trim(),
                            idCard.birthday!!.trim(),
                            "",
                            idCard.endDate!!.trim(),
                            idCard.id!!.trim(),
                            image,
                            idCard.issue!!.trim(),
                            "",
                            idCard.name!!.trim(),
                            idCard.nation!!.trim(),
                            idCard.sex!!.trim(),
                            idCard.startDate!!.trim(),
                            StatusCode.CARD_IDCARD.code,
                            ""
                        )
                    }
                }

                resultSocketData.gatCard != null -> {
                    // 港澳台居住证
                    val image = if (Constant.decodeImageType != DecodeImageType.NO_IMAGE) {
                        resultSocketData.gatCard?.image ?: byteArrayOf()
                    } else {
                        byteArrayOf()
                    }

                    resultSocketData.gatCard?.let { gatCard ->
                        LogUtils.i("SocketManager", "socket最终返回港澳台居住证信息解析成功： ")
                        // Same layout as the identity card, plus cardType, passCheckId and
                        // issuesNumber, and tagged CARD_IDCARD_GAT.
                        IdCardData(
                            gatCard.address!!.trim(),
                            gatCard.birthday!!.trim(),
                            "",
                            gatCard.endDate!!.trim(),
                            gatCard.id!!.trim(),
                            image,
                            gatCard.issue!!.trim(),
                            "",
                            gatCard.name!!.trim(),
                            gatCard.nation!!.trim(),
                            gatCard.sex!!.trim(),
                            gatCard.startDate!!.trim(),
                            StatusCode.CARD_IDCARD_GAT.code,
                            "",
                            gatCard.cardType!!.trim(),
                            passCheckId = gatCard.passCheckId!!.trim(),
                            issuesNumber = gatCard.issuesNumber!!.trim()
                        )
                    }
                }

                resultSocketData.yjzNewCard != null -> {
                    // 现版永居证
                    val image = if (Constant.decodeImageType != DecodeImageType.NO_IMAGE) {
                        resultSocketData.yjzNewCard?.image ?: byteArrayOf()
                    } else {
                        byteArrayOf()
                    }

                    resultSocketData.yjzNewCard?.let { yjzNewCard ->
                        LogUtils.i("SocketManager", "socket最终返回现版永居证信息解析成功： ")
                        // Named arguments: there are no address, issue, name or nation fields, but
                        // there are Chinese and English names, historicalNumber and renewalNumber.
                        IdCardData(
                            birthday = yjzNewCard.birthday!!.trim(),
                            endDate = yjzNewCard.endDate!!.trim(),
                            id = yjzNewCard.id!!.trim(),
                            image = image,
                            sex = yjzNewCard.sex!!.trim(),
                            startDate = yjzNewCard.startDate!!.trim(),
                            code = StatusCode.CARD_IDCARD_FOREIGN.code,
                            cardType = yjzNewCard.cardType!!.trim(),
                            historicalNumber = yjzNewCard.historicalNumber!!.trim(),
                            nameChinese = yjzNewCard.nameChinese!!.trim(),
                            nameEnglish = yjzNewCard.nameEnglish!!.trim(),
                            nameEnglishAdd = yjzNewCard.nameEnglishAdd!!.trim(),
                            nationlity = yjzNewCard.nationlity!!.trim(),
                            renewalNumber = yjzNewCard.renewalNumber!!.trim()
                        )
                    }
                }

                resultSocketData.yjzOldCard != null -> {
                    // 2017版永居证
                    val image = if (Constant.decodeImageType != DecodeImageType.NO_IMAGE) {
                        resultSocketData.yjzOldCard?.image ?: byteArrayOf()
                    } else {
                        byteArrayOf()
                    }

                    resultSocketData.yjzOldCard?.let { yjzOldCard ->
                        LogUtils.i("SocketManager", "socket最终返回2017版永居证信息解析成功： ")
                        // Unlike the current version, this includes issue and cardVersion but not
                        // nameEnglishAdd, historicalNumber or renewalNumber. Both
                        // permanent-residence versions share the CARD_IDCARD_FOREIGN code.
                        IdCardData(
                            birthday = yjzOldCard.birthday!!.trim(),
                            endDate = yjzOldCard.endDate!!.trim(),
                            id = yjzOldCard.id!!.trim(),
                            image = image,
                            issue = yjzOldCard.issue!!.trim(),
                            sex = yjzOldCard.sex!!.trim(),
                            startDate = yjzOldCard.startDate!!.trim(),
                            code = StatusCode.CARD_IDCARD_FOREIGN.code,
                            cardType = yjzOldCard.cardType!!.trim(),
                            nameChinese = yjzOldCard.nameChinese!!.trim(),
                            nameEnglish = yjzOldCard.nameEnglish!!.trim(),
                            nationlity = yjzOldCard.nationlity!!.trim(),
                            cardVersion = yjzOldCard.cardVersion!!.trim()
                        )
                    }
                }

                else -> null
            }
        } catch (e: Exception) {
            // Reached when a required field is missing and its !! throws, so one missing field
            // discards the whole card.
            LogUtils.e("SocketManager", "身份证数据解码失败：" + e.message)
            return null
        }
    }


}
