/*
 * registerWith adds a new instance of the one plugin listed here to the given Flutter engine's
 * plugin registry.
 */
package io.flutter.plugins;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's plug-ins with the engine (the start code Flutter writes into an app).
 */
@Keep
public final class GeneratedPluginRegistrant {
    public static void registerWith(@NonNull FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new com.lanlelia.plugin.nfc_reader.NfcReaderPlugin());
    }
}
