// Stand-in for the vendor class android.hardware.ControlDevice of one board's firmware (not in this
// repository). It reads system properties; the board's own numbers are not on this machine, so they are "".
package android.hardware

import android.content.Context

class ControlDevice(private val context: Context) {
    fun getUserkey(key: String): String = try {
        Class.forName("android.os.SystemProperties").getMethod("get", String::class.java, String::class.java)
            .invoke(null, key, "") as String
    } catch (e: Exception) {
        ""
    }

    fun getSystemNuber(index: Int): String = ""
}
