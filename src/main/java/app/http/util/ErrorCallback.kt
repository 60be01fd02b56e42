/*
 * Adapts a two-argument error callback into a Throwable handler that passes false and the message,
 * or a fallback text.
 */
package app.http.util

/**
 * 错误回调适配器
 * @property onError 错误回调，以 false 和异常消息调用
 */

class ErrorCallback(val onError: (Boolean, String) -> Unit) : (Throwable) -> Unit{
    override fun invoke(e: Throwable) {
        onError(false, e.message ?: "请求异常")
    }
}
