/*
 * Posts one markdown message as a JSON body to the owner's webhook and passes the response body to
 * a callback. The class is itself a suspend function taking a CoroutineScope. The connection,
 * write and read run on Dispatchers.IO, and the callback runs after that block returns, in the
 * caller's context.
 */
package app.http.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * 把一条 markdown 消息 POST 到 LogUploader 的钉钉推送地址，结果交给 callBack（响应体非空为成功）
 */
class DingTalkSender(
    private val owner: LogUploader,
    private val title: String,
    private val message: String,
    private val callBack: (Boolean, String) -> Unit,
    private val charset: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val body = JSONObject().put("msgtype", "markdown")
            .put("markdown", JSONObject().put("title", title).put("text", message)).toString()
        val response = withContext(Dispatchers.IO) {
            val conn = URL(owner.webhookUrl).openConnection() as HttpURLConnection
            conn.setRequestProperty("Content-Type", "application/json; charset=$charset")
            conn.connectTimeout = 30000
            conn.readTimeout = 30000
            conn.requestMethod = "POST"
            conn.doOutput = true
            try {
                conn.outputStream.use { it.write(body.toByteArray(charset(charset))) }
                // Any status other than 200 yields an empty string, which the callback sees as
                // failure; a thrown error such as a timeout leaves invoke without calling the
                // callback at all.
                if (conn.responseCode != HttpURLConnection.HTTP_OK) "" else conn.inputStream.use { String(it.readBytes(), charset(charset)) }
            } finally {
                conn.disconnect()
            }
        }
        callBack(response.isNotEmpty(), response)
    }
}
