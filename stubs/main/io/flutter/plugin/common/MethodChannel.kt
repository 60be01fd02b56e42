// Stand-in for the Flutter embedding (not served): a named channel over a BinaryMessenger.
package io.flutter.plugin.common

/**
 * Passes each call and handler to the messenger as objects, unlike Flutter's MethodChannel, which
 * encodes calls and results through a method codec.
 */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler)
    }

    @JvmOverloads
    fun invokeMethod(method: String, arguments: Any?, callback: Result? = null) {
        messenger.send(name, MethodCall(method, arguments), callback)
    }
}
