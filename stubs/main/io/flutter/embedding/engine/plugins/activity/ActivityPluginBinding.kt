// Stand-in for the Flutter embedding (not served): the host activity handed to ActivityAware plug-ins.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

/**
 * Unlike Flutter's interface, it holds only the activity.
 */
class ActivityPluginBinding(val activity: Activity)
