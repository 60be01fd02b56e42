// Stand-in server: the ID-card decoding server, TCP on 127.0.0.1, one JSON line each way. It issues
// tokens at login, answers the card's dn with an external-authentication APDU (a random challenge),
// checks the card's answer and the internal-authentication bytes and answers with the APDU that opens
// the card's files, acknowledges the sectors, and finally returns the card read from the text and
// photo sectors it was sent, as Base64(gzip(JSON)). Payloads are TEA-encrypted with NativeUtils. Passport requests are
// answered by PassportDialog.
package standin

import card.protocol.IdCardProtocol
import com.google.gson.Gson
import com.vallerex.bean.MSG_TOKEN_EXPIRED
import com.vallerex.jni.NativeUtils
import com.vallerex.utils.BytesUtils
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.Base64
import java.util.zip.GZIPOutputStream

class DecodingServer(port: Int = 0) : AutoCloseable {
    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort
    private val tokens = HashSet<String>()

    init {
        Thread({
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (e: Exception) { break }
                Thread({ serve(socket) }, "DecodingServer").apply { isDaemon = true }.start()
            }
        }, "DecodingServer-accept").apply { isDaemon = true }.start()
    }

    private class Session {
        var dn = ByteArray(0)
        var board = false
        var challenge = ByteArray(0)
        val sectors = HashMap<Int, ByteArray>()
    }

    private fun serve(socket: Socket) = socket.use {
        val reader = socket.getInputStream().bufferedReader()
        val writer = socket.getOutputStream().bufferedWriter()
        val session = Session()
        while (true) {
            val line = reader.readLine() ?: break
            if (line.isBlank()) continue
            val msg = JSONObject(line)
            if (msg.optString("type").startsWith("startTalvadex") && synchronized(tokens) { msg.optString("token") in tokens }) {
                if (!stallPassports) PassportDialog(reader, writer).run(msg)
                continue
            }
            for (reply in answer(msg, session)) {
                writer.write(reply)
                writer.newLine()
            }
            writer.flush()
        }
    }

    private fun fail(code: String, msg: String) = JSONObject().put("success", false).put("code", code).put("msg", msg).toString()

    private fun ok(type: String, data: ByteArray? = null) = JSONObject().put("success", true).put("code", "00").put("msg", "")
        .put("type", type).apply { if (data != null) put("data", org.json.JSONArray(NativeUtils.EncodeTea(data))) }.toString()

    private fun frame(session: Session, header: String, value: ByteArray) =
        if (session.board) BytesUtils.hexStringToBytes(header).copyOf(10) + value else frame(BytesUtils.hexStringToBytes(header) + value)

    private fun frame(apdu: ByteArray) = byteArrayOf(0, 0, apdu.size.toByte()) + apdu + byteArrayOf(apdu.fold(0) { a, b -> a xor b.toInt() }.toByte())

    private fun answer(msg: JSONObject, session: Session): List<String> {
        val type = msg.optString("type")
        if (type == "login") {
            val appId = msg.optString("appId")
            if (appId.isEmpty()) return listOf(fail("01", "appId无效"))
            val token = BytesUtils.bytesToHexString(ByteArray(16).also { SecureRandom().nextBytes(it) })
            synchronized(tokens) { tokens.add(token) }
            return listOf(JSONObject().put("success", true).put("code", "00").put("token", token).toString())
        }
        if (synchronized(tokens) { msg.optString("token") !in tokens }) return listOf(fail("02", MSG_TOKEN_EXPIRED))
        val array = msg.optJSONArray("data")
        val data = if (array == null) ByteArray(0) else NativeUtils.DecodeTea(ByteArray(array.length()) { array.getInt(it).toByte() })
        return when (type) {
            "dn", "dn2" -> {
                // dn2：读卡板发来的 2 字节头 + dn；USB HID 读卡板（头 01 01）要的 8 字节在应答数据的 10..17
                val dn = if (type == "dn2") data.copyOfRange(2, data.size) else data
                if (dn.size != 32 || BytesUtils.isByteArrayAllZero(dn)) return listOf(fail("03", "dn无效"))
                session.board = type == "dn2" && data[0] == 1.toByte() && data[1] == 1.toByte()
                session.dn = dn
                session.challenge = ByteArray(8).also { SecureRandom().nextBytes(it) }
                listOf(ok(type, frame(session, "0082000008", session.challenge)))
            }
            "BBB2" -> {
                val key = StandInIdCard.cardKey(session.dn)
                // 末尾 16 字节：卡片对挑战的应答 + 卡片的随机数（前面可有 2 字节头）
                val n = data.size
                if (n < 16 || !data.copyOfRange(n - 16, n - 8).contentEquals(StandInIdCard.xor(session.challenge, key))) {
                    return listOf(fail("04", "认证失败"))
                }
                listOf(ok(type, frame(session, "0082000108", StandInIdCard.xor(data.copyOfRange(n - 8, n), key))))
            }
            "BB23", "BB24", "BB25" -> { session.sectors[type[3] - '0'] = data; listOf(ok(type)) }
            "BB26" -> { session.sectors[6] = data; listOf(ok(type), card(session)) }
            "BB21_2" -> listOf(card(session))
            else -> listOf(fail("05", "未知指令"))
        }
    }

    /** 从文字、照片扇区读出证件，返回 Base64(gzip(JSON)) */
    private fun card(session: Session): String {
        val text = session.sectors[4] ?: ByteArray(0)
        val photo = session.sectors[5] ?: ByteArray(0)
        val card = IdCardProtocol.parseCardFields(text, photo, ByteArray(0), 0) ?: return fail("06", "解码失败")
        val idCard = mapOf("name" to card.name, "sex" to card.sex, "nation" to card.nation, "birthday" to card.birthday,
            "address" to card.address, "id" to card.id, "issue" to card.issue, "startDate" to card.startDate,
            "endDate" to card.endDate, "image" to photo)
        val json = Gson().toJson(mapOf("success" to true, "code" to "00", "msg" to "", "idCard" to idCard))
        val out = ByteArrayOutputStream()
        GZIPOutputStream(out).use { it.write(json.toByteArray()) }
        return Base64.getEncoder().encodeToString(out.toByteArray())
    }

    /** 收到护照请求后不再应答（读卡器的 12 秒限制） */
    @Volatile var stallPassports = false

    /** 让已发出的 token 全部过期 */
    fun expireTokens() = synchronized(tokens) { tokens.clear() }

    override fun close() = server.close()
}
