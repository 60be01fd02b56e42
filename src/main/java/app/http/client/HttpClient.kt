/*
 * Sends JSON POST requests through one OkHttp client that is built on first use, and returns the
 * response body as text or an empty string. The client property sets up body-level logging,
 * 5-second connect, write and read timeouts, no connection retry and a DNS resolver capped at one
 * second. postJson runs each call synchronously on the caller's thread. It turns any thrown
 * exception into a logged message instead of rethrowing it.
 */
package app.http.client

import com.vallerex.utils.LogUtils

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import javax.net.ssl.HttpsURLConnection

import kotlinx.coroutines.TimeoutCancellationException

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor

class HttpClient {

    /**
     * Blocks until the call ends. A non-2xx response and every exception both yield the empty
     * string, so a caller cannot tell a failure from an empty body.
     */
    fun postJson(url: String, jsonBody: String): String {
        try {
            val request = Request.Builder()
                .url(url)
                .post(jsonBody.toRequestBody("application/json".toMediaTypeOrNull()))
                .build()

            val client = client.value

            // use closes the response, which releases the connection, whether or not the body was
            // read.
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    return response.body?.string() ?: ""
                }
            }
        } catch (e: Exception) {
            // UnknownHostException, SocketTimeoutException and ConnectException are IOException
            // subclasses, so they must be matched before the IOException branch or that branch
            // would take them.
            val message = when (e) {
                is UnknownHostException -> {
                    "当前无网络，请检查你的网络设置"
                }
                is SocketTimeoutException, is TimeoutException, is TimeoutCancellationException -> {
                    "连接超时,请稍后再试"
                }
                is ConnectException -> {
                    "网络不给力，请稍候重试！"
                }
                is IOException -> {
                    "IO异常,请稍候再试"
                }
                else -> {
                    "请求失败，请稍后再试"
                }
            }
            LogUtils.e(tag, message)
        }
        return ""
    }

    companion object {
        val sharedClient: Lazy<HttpClient> = lazy (LazyThreadSafetyMode.SYNCHRONIZED){
            HttpClient()
        }
    }

    val tag: String = "Okhttp"

    /**
     * Built once under a lock on first access, so every postJson call shares the same client and
     * its connection pool.
     */
    val client: Lazy<OkHttpClient> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            val loggingInterceptor = HttpLoggingInterceptor(HttpLoggingInterceptor.Logger.DEFAULT)
            // 设置日志级别，级别不能为 null
            val level: HttpLoggingInterceptor.Level? = HttpLoggingInterceptor.Level.BODY
            if (level == null) {
                throw NullPointerException("level == null. Use Level.NONE instead.")
            }
            loggingInterceptor.level = level
            val builder: OkHttpClient.Builder = OkHttpClient.Builder()

            builder.addNetworkInterceptor(loggingInterceptor)
            builder.hostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier())

            builder.connectTimeout(5000L, TimeUnit.MILLISECONDS)
                .writeTimeout(5000L, TimeUnit.MILLISECONDS)
                .readTimeout(5000L, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(false)
            // A DNS lookup that runs past one second is thrown as UnknownHostException, so
            // postJson logs it with the no-network message.
            builder.dns(TimeoutDns(1000L, TimeUnit.MILLISECONDS))
            builder.build()
        }
}
