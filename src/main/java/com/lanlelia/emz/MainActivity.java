/*
 * Android activity that hosts the Flutter app, using FlutterActivity's behaviour unchanged.
 */
package com.lanlelia.emz;

import io.flutter.embedding.android.FlutterActivity;

public class MainActivity extends FlutterActivity {
}
