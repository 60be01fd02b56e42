// The host's part in the Dart side's place: it calls the methods of a Flutter channel on the stand-in
// engine, keeps each answer, and records the calls the platform side makes back (invokeMethod).
package standin

import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

class DartSide(private val engine: FlutterEngine, private val log: Boolean = false) {
    data class Answer(val kind: String, val value: Any?)

    val received = ArrayList<MethodCall>()

    init {
        /**
         * Every call from the platform side is answered with success(null) whatever its method,
         * whereas a Flutter channel whose Dart side has no handler answers notImplemented.
         */
        engine.dartSide = { channel, call, result ->
            if (log) println("$channel <- ${call.method}: " + show(call.arguments))
            received.add(call)
            result?.success(null)
        }
    }

    /** 调用通道方法；应答可能稍后才到（如 start 等待读卡器初始化） */
    fun call(channel: String, method: String, arguments: Any? = null): Answer {
        var answer: Answer? = null
        engine.callMethod(channel, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = Answer("success", result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = Answer("error", "$errorCode $errorMessage") }
            override fun notImplemented() { answer = Answer("notImplemented", null) }
        })
        return waitFor { answer }.also { if (log) println("$channel -> $method($arguments) = ${it.kind} ${it.value}") }
    }

    /** 长的值（如 Base64 的照片）只显示开头和长度 */
    private fun show(value: Any?): String = if (value is Map<*, *>) {
        value.entries.joinToString("\n", "{\n", "\n}") { (k, v) ->
            val text = v.toString().replace("\n", "")
            "  $k = " + if (text.length > 80) text.take(80) + "…(${text.length} chars)" else text
        }
    } else value.toString()

    companion object {
        /** 反复处理主线程消息，直到 block 有结果（最多 20 秒） */
        fun <T> waitFor(block: () -> T?): T {
            val end = System.currentTimeMillis() + 20000
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                block()?.let { return it }
                Thread.sleep(10)
            }
            throw AssertionError("timed out")
        }
    }
}
