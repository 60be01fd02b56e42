// Stand-in for the Android_CN_OAID library (not served by Maven Central): no OAID provider runs on this
// machine, so OAID is not supported and callers fall back to their own device fingerprint.
package com.github.gzuliyujiang.oaid

import android.content.Context

/**
 * supportedOAID is always false in this stub, whereas the library reports whether the device's
 * OAID provider is supported.
 */
object DeviceID {
    @JvmStatic
    fun supportedOAID(context: Context): Boolean = false
}
