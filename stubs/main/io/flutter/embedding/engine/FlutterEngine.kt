// Stand-in for the Flutter embedding (not served): the engine holds the plug-ins and the messenger.
// There is no Dart VM; the Dart side is whoever sets dartSide (the host's part of a run or a test):
// it calls channel methods with callMethod and receives the platform's invokeMethod calls.
package io.flutter.embedding.engine

import android.app.Activity
import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FlutterEngine(context: Context) {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** Dart 侧：接收平台侧 invokeMethod 的调用 */
    var dartSide: ((channel: String, call: MethodCall, result: MethodChannel.Result?) -> Unit)? = null

    val dartExecutor: BinaryMessenger = object : BinaryMessenger {
        override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
            if (handler == null) handlers.remove(channel) else handlers[channel] = handler
        }

        override fun send(channel: String, call: MethodCall, result: MethodChannel.Result?) {
            dartSide?.invoke(channel, call, result)
        }
    }

    private val pluginBinding = FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor)

    val plugins = PluginRegistry()

    /** Dart 侧调用一个通道的方法；没有处理者时按 notImplemented 应答 */
    fun callMethod(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }

    inner class PluginRegistry {
        private val added = ArrayList<FlutterPlugin>()

        /**
         * Unlike the Flutter embedding, which skips a plug-in whose class is already registered
         * and attaches an ActivityAware plug-in at once when an activity is already attached, this
         * stub adds duplicates and attaches an activity only through attachToActivity.
         */
        fun add(plugin: FlutterPlugin) {
            added.add(plugin)
            plugin.onAttachedToEngine(pluginBinding)
        }

        fun attachToActivity(activity: Activity) {
            added.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(ActivityPluginBinding(activity)) }
        }

        fun detach() {
            added.filterIsInstance<ActivityAware>().forEach { it.onDetachedFromActivity() }
            added.forEach { it.onDetachedFromEngine(pluginBinding) }
            added.clear()
        }
    }
}
