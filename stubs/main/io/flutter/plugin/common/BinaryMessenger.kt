// Stand-in for the Flutter embedding (not served): the messenger between the Dart side and the
// platform side. Here a call travels as a MethodCall with its Result, without byte encoding.
package io.flutter.plugin.common

interface BinaryMessenger {
    /** 平台侧注册一个通道的处理者（null 注销） */
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    /** 平台侧调用 Dart 侧的方法 */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result?)
}
