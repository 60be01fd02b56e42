/*
 * Reads device identifiers from Build fields, Settings.Secure, TelephonyManager, the hidden
 * SystemProperties class through reflection, and OAIDManager. It also builds a random IMEI-like
 * string and an MD5 hex digest. Most functions catch exceptions and return an empty string, while
 * getDeviceId and getPhoneIMEI let them reach the caller. The functions share no state.
 */
package com.vallerex.utils

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.UUID

object DevicesUtils {

    private fun getSystemProperties(key: String, defaultValue: String = ""): String {
        return try {
            val c = Class.forName("android.os.SystemProperties")
            c.getMethod("get", String::class.java, String::class.java).invoke(c, key, "unknown") as String
        } catch (e: Exception) {
            defaultValue
        }
    }

    fun getAndroidId(context: Context): String {
        return try {
            // A null from Settings.Secure fails the assignment to the non-null String with a
            // NullPointerException, which the catch turns into "".
            val androidId: String = Settings.Secure.getString(
                context.contentResolver, Settings.Secure.ANDROID_ID
            )
            androidId
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    fun getDeviceId(context: Context): String {
        val oaid = OAIDManager.init.getOAID(context)
        LogUtils.e("readcard", "\u5f53\u524d\u8bfb\u53d6\u5230\u8bbe\u5907\u7684SN: $oaid")
        return oaid
    }

    /** Returns Build.SERIAL, falling back to ro.serialno and then Build.getSerial(). */
    fun getDeviceSN(): String {
        return try {
            val serial: String = Build.SERIAL
            // Empty and "unknown" both count as missing. The lookup falls through Build.SERIAL,
            // then ro.serialno, then Build.getSerial() on API 26 and up, and any exception along
            // the way, such as a SecurityException from getSerial, ends in "".
            if (serial != "" && serial != "unknown") {
                return serial
            }
            val c = Class.forName("android.os.SystemProperties")
            var serialNo = c.getMethod("get", String::class.java).invoke(c, "ro.serialno") as String
            if ((serialNo == "" || serialNo == "unknown") && Build.VERSION.SDK_INT >= 26) {
                serialNo = Build.getSerial()
            }
            serialNo
        } catch (e: Exception) {
            ""
        }
    }

    fun getDeviceUUID(): String {
        return try {
            // Each length modulo 10 is 0 to 9, so the sum over eight fields is 0 to 72.
            // Int.hashCode returns the value itself, making that sum the high half of the UUID and
            // the SERIAL hash the low half.
            val devIdShort = Build.BOARD.length % 10 + Build.BRAND.length % 10 + Build.DEVICE.length % 10 +
                    Build.HARDWARE.length % 10 + Build.ID.length % 10 + Build.MODEL.length % 10 +
                    Build.PRODUCT.length % 10 + Build.SERIAL.length % 10
            UUID(devIdShort.hashCode().toLong(), Build.SERIAL.hashCode().toLong()).toString()
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    fun getPhoneIMEI(context: Context): String {
        val tm = context.getSystemService("phone") as TelephonyManager
        val deviceId: String = tm.deviceId
        return deviceId
    }

    /** Builds an IMEI-like string starting with "86" followed by random digits and the current time. */
    fun getRandomImei(): String {
        // Appends a three-digit block from 100 to 999, two five-digit blocks from 10000 to 99999
        // and the millisecond clock, e.g. "86" + 512 + 34567 + 89012 + currentTimeMillis.
        return "86" + ((Math.random() * 900).toInt() + 100) +
                ((Math.random() * 90000).toInt() + 10000) +
                ((Math.random() * 90000).toInt() + 10000) +
                System.currentTimeMillis()
    }

    fun getSERIAL(): String {
        return try {
            val serial: String = Build.SERIAL
            serial
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    fun md5(string: String): String {
        if (TextUtils.isEmpty(string)) {
            return ""
        }
        return try {
            val md5 = MessageDigest.getInstance("MD5")
            val bytes = md5.digest(string.toByteArray(Charsets.UTF_8))
            var result = ""
            for (b in bytes) {
                // Masking with 0xff stops sign extension, so byte -1 gives "ff" rather than
                // "ffffffff". Single digits are padded, so 0x0a becomes "0a", which keeps the
                // digest at 32 characters.
                var temp = Integer.toHexString(b.toInt() and 0xff)
                if (temp.length == 1) {
                    temp = "0$temp"
                }
                result += temp
            }
            result
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            ""
        }
    }
}
