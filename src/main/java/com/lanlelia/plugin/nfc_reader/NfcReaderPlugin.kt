/*
 * Connects the Flutter "nfc_reader" method channel to the NFC card reader. Attaching to the engine
 * stores the application context and the channel, and attaching to an activity stores the host
 * activity. "init" builds the reader in NfcUtils from an app id, "check" reports whether NFC is
 * on, and "start" initializes the reader and opens NfcActivity. Card data is sent back later,
 * outside these results, when NfcUtils calls "success" on the same channel, so "init" must run
 * before "start".
 */
package com.lanlelia.plugin.nfc_reader

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.annotation.NonNull
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class NfcReaderPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
  // The MethodChannel that will the communication between Flutter and native Android
  //
  // This local reference serves to register the plugin with the Flutter Engine and unregister it
  // when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel
  /**
   * The application context from the engine binding is used only by "check".
   */
  private lateinit var context: Context
  /**
   * Both attach callbacks set this field, and "init" and "start" need it, so those calls fail if
   * no activity has been attached yet.
   */
  private lateinit var activity: Activity
  private val tag = "NFC_READER"


  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    activity = binding.activity
  }

  override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    context = flutterPluginBinding.applicationContext
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "nfc_reader")
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
    when (call.method) {
      "init" -> {
        // Whatever argument the Dart side passes is turned into text, so a missing argument
        // becomes the string "null".
        val appId = call.arguments.toString()
        // The channel is passed along so NfcUtils can push card data to Dart after this result has
        // already returned.
        NfcUtils.instance.init(activity, channel, appId)
        result.success(null)
      }
      "check" -> {
        result.success( NfcUtils.instance.isEnabled(context))
      }
      "start" -> {
        // The listener may be called more than once: the in-progress code only logs, and only the
        // OK code or an error code completes the pending result.
        NfcUtils.instance.readCardManager.readCardInit(object : InitListener {
          override fun onResponse(code: Int, msg: String) {
            when (code) {
              StatusCode.ININ_ING.code -> {
                Log.d(tag, "正在初始化...")
              }
              StatusCode.ININ_OK.code -> {
                val intent = Intent(activity, NfcActivity::class.java)
                activity.startActivity(intent)
                // The result completes as soon as the reading screen is launched, not when a card
                // is read.
                result.success( null)
              }
              else -> {
                // The numeric status becomes the Flutter error code string, and the reader's
                // message becomes the error message.
                result.error(code.toString(),msg,null)
              }
            }
          }
        })
      }
      else -> {
        result.notImplemented()
      }
    }
  }

  override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  override fun onDetachedFromActivity() {
  }

  override fun onDetachedFromActivityForConfigChanges() {
  }
}
