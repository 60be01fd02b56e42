// Stand-in for the Android_CN_OAID library (not served by Maven Central): no OAID and no IMEI can be read
// on this machine, so both are "".
package com.github.gzuliyujiang.oaid

import android.content.Context

/**
 * Both give empty text in this stub, whereas the library can return the identifiers it obtains
 * from the device.
 */
object DeviceIdentifier {
    @JvmStatic
    fun getOAID(context: Context): String = ""

    @JvmStatic
    fun getIMEI(context: Context): String = ""
}
