// Stand-in for the Flutter embedding (not served): the host activity. As the real embedding does, it
// creates the engine, registers the app's plug-ins through io.flutter.plugins.GeneratedPluginRegistrant
// (found by name) and attaches them to the engine and to this activity.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    lateinit var flutterEngine: FlutterEngine
        private set

    /**
     * This onCreate sets no content view and runs no Dart code, unlike the real FlutterActivity,
     * which by default shows a FlutterView and starts the Dart entrypoint.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine(this)
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                .getMethod("registerWith", FlutterEngine::class.java).invoke(null, flutterEngine)
        } catch (e: ClassNotFoundException) {
            // 没有插件
        }
        flutterEngine.plugins.attachToActivity(this)
    }

    override fun onDestroy() {
        flutterEngine.plugins.detach()
        super.onDestroy()
    }
}
