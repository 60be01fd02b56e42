/*
 * Builds one device identifier string by trying sources in order and tagging the result with a
 * prefix for its source: a hardware serial number, a vendor control-device serial for one model,
 * OAID or IMEI from the Android_CN_OAID library, and finally a hash of build-property lengths.
 * getOAID is the only entry point, and each helper returns an empty string or null on failure so
 * the next source is tried. Pseudo IDs are cached in the companion object, so every instance
 * shares them. MD5 hashing keeps long values short and makes fallback IDs fixed-length.
 */
package com.vallerex.utils

import android.content.Context
import android.hardware.ControlDevice
import android.os.Build
import android.text.TextUtils
import com.vallerex.encryption.md5.MD5Util
import com.github.gzuliyujiang.oaid.DeviceID
import com.github.gzuliyujiang.oaid.DeviceIdentifier
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Arrays
import java.util.UUID

/**
 * OAID
 */

class OAIDManager {

    /**
     * Shared state: the cached pseudo ID and the singleton, both created once per process.
     */
    companion object {
        private var pseudoId: String? = null

        /**
         * Thread-safe lazy singleton; the first access constructs it under a lock.
         */
        @JvmStatic
        val init: OAIDManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { OAIDManager() }
    }

    /**
     * The result is never null, because every failing path ends in fallbackOAID. The one exception
     * is the V9100 branch, which returns the control-device result even when it is empty.
     */
    fun getOAID(context: Context): String {
        try {
            LogUtils.e("设备BRAND:" + Build.BRAND + ", MODEL:" + Build.MODEL)
            val deviceId = getDeviceId(context)
            if (TextUtils.isEmpty(deviceId) || "unknown" == deviceId) {
                LogUtils.e("未获取到设备原SN")
                val model = Build.MODEL.uppercase()
                // The comparison is made against the uppercased model, so "v9100" matches too.
                if(model =="V9100"){
                    return getControlDeviceSN(context)
                }else if (isClassExists("com.github.gzuliyujiang.oaid.DeviceIdentifier")) {
                    //OAID、AAID、IMEI
                    try {
                        val supportedOAID = DeviceID.supportedOAID(context)
                        try {
                            val id = getDeviceIdentifierId(context, supportedOAID)
                            // A null result means neither OAID nor IMEI was usable, so control
                            // falls through to fallbackOAID.
                            if (id != null) {
                                return id
                            }
                        } catch (e: Exception) {
                            LogUtils.e("获取OAID/AAID/IMEI出现异常：" + e.message)
                        }
                    } catch (e: Exception) {
                        LogUtils.e("获取OAID/AAID/IMEI出现异常：" + e.message)
                    }
                } else {
                    LogUtils.e("未导入Android_CN_OAID库，无法获取OAID")
                }
            } else {
                // Example: a 28-character serial gives "10" + serial + 32 hex characters, 62 in
                // all, so that value is hashed again with the "10" prefix kept.
                return if (deviceId.length >= 60)
                    "10" + MD5Util.stringMD5(deviceId)
                else
                    deviceId
            }
        } catch (e: Exception) {
            LogUtils.e("获取SN出现异常：" + e.message)
        }
        return fallbackOAID()
    }

    /**
     * 判断一个类是否存在
     * @param className 类的全名
     */
    fun isClassExists(className: String): Boolean {
        // Only ClassNotFoundException counts as absence; any other throwable propagates to the
        // caller.
        return try {
            Class.forName(className)
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    private fun getDeviceIdentifierId(context: Context, supportedOAID: Boolean): String? {
        if (supportedOAID) {
            LogUtils.e("设备支持OAID/AAID")
            val oaid = DeviceIdentifier.getOAID(context)
            // Rejects blank values, "unknown" and placeholder values that begin with 0123456789 or
            // with eight zeros once dashes are removed.
            if (!TextUtils.isEmpty(oaid) && "unknown" != oaid && !oaid.startsWith("0123456789") &&
                !oaid.replace("-", "").startsWith("00000000")
            ) {
                return if (oaid.length >= 60) {
                    "oaid" + MD5Util.stringMD5(oaid)
                } else {
                    "oaid" + oaid
                }
            }
        }

        //使用OAID失败，改为IMEI
        val imei = DeviceIdentifier.getIMEI(context)
        // IMEI is tried when OAID is unsupported or rejected, and the same placeholder filters
        // apply.
        if (TextUtils.isEmpty(imei) || "unknown" == imei || imei.startsWith("0123456789") ||
            imei.replace("-", "").startsWith("00000000")
        ) {
            return null
        }
        return if (imei.length >= 60) {
            "imei" + MD5Util.stringMD5(imei)
        } else {
            "imei$imei"
        }
    }

    /**
     * Joins ro.serialno with the system number, skipping either one if it is blank or "unknown",
     * then hashes the result with model, brand and board. Any exception is swallowed.
     */
    private fun getControlDeviceSN(context: Context): String {
        try {
            if (isClassExists("android.hardware.ControlDevice")) {
                val controlDevice = ControlDevice(context)
                val sn_ro = controlDevice.getUserkey("ro.serialno")
                val sn_uuid = controlDevice.getSystemNuber(1)
                var pre_id = ""
                if (!TextUtils.isEmpty(sn_ro) && "unknown" != sn_ro) {
                    pre_id += sn_ro
                }
                if (!TextUtils.isEmpty(sn_uuid) && "unknown" != sn_uuid) {
                    pre_id += sn_uuid
                }
                // Example: serial "A1" and number "B2" give md5("A1B2" + MODEL + BRAND + BOARD)
                // with a "40" prefix.
                if (pre_id != "") {
                    return "40" + md5(pre_id + Build.MODEL + Build.BRAND + Build.BOARD)
                }
            } else {
                LogUtils.e("未导入ControlDevice库，无法获取SN")
            }
        } catch (e: Exception) {
        }
        return ""
    }

    /**
     * Uses "20" + md5 of the pseudo ID. If that ID is empty, it uses "uid" + md5 of the
     * build-derived UUID with its dashes removed.
     */
    private fun fallbackOAID(): String {
        val pseudoID: String = getPseudoID()
        return if (TextUtils.isEmpty(pseudoID) || "unknown" == pseudoID) {
            "uid" + md5(getDeviceUUID().replace("-", ""))
        } else {
            "20" + md5(pseudoID)
        }
    }

    /**
     * 优先获取设备SN
     */
    private fun getDeviceId(context: Context): String {
        var deviceId = ""
        try {
            val sn = getDeviceSN()
            val serial: String
            if (TextUtils.isEmpty(sn) || "unknown" == sn || sn.startsWith("0123456789")) {
                // Falls back to the first space-separated token of gsm.serial.
                serial = getSystemProperties("gsm.serial", "").split(" ")[0]
            } else {
                serial = sn
            }
            deviceId = serial
        } catch (e: Exception) {

        }
        // The same placeholder checks are run on the final value, because the gsm.serial path can
        // yield "unknown".
        if (deviceId.isEmpty() || "unknown" == deviceId || deviceId.startsWith("0123456789")
        ) {
            return ""
        }
        // When a UUID is available, its hash is appended, so equal serials on different builds
        // still differ.
        val uuid = getDeviceUUID().replace("-", "")
        return if (uuid.isNotEmpty()) {
            "10$deviceId" + md5(uuid)
        } else {
            "10$deviceId"
        }
    }

    /**
     * 获取设备的序列号
     * @return 若为获取到唯一的硬件信息，则返回空值
     */
    private fun getDeviceSN(): String {
        // Checks Build.SERIAL, then ro.serialno by reflection, then Build.getSerial on API 26+. A
        // SecurityException or reflection failure yields "".
        return try {
            val serial: String = Build.SERIAL
            if (serial == "" || serial == "unknown") {
                val c = Class.forName("android.os.SystemProperties")
                var serialNumber = c.getMethod("get", String::class.java).invoke(c, "ro.serialno") as String
                if ((serialNumber == "" || serialNumber == "unknown") && Build.VERSION.SDK_INT >= 26
                ) {
                    serialNumber = Build.getSerial()
                }
                serialNumber
            } else {
                serial
            }
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * 根据设备序列号生成UUID
     */
    private fun getDeviceUUID(): String {
        try {
            // Each term is a string length mod 10, so size ranges from 0 to 80. For example, a
            // BOARD of "msm8953" contributes 7.
            val size = Build.BOARD.length % 10 + Build.BRAND.length % 10 +
                    Build.DEVICE.length % 10 + Build.HARDWARE.length % 10 + Build.ID.length % 10 +
                    Build.MODEL.length % 10 + Build.PRODUCT.length % 10 + Build.SERIAL.length % 10
            // Both UUID halves come from hashCode, so equal build values always give the same
            // UUID.
            return UUID(size.hashCode().toLong(), Build.SERIAL.hashCode().toLong()).toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    private fun getPseudoID(): String {
        // Double-checked lock on the class, so pseudoID() runs once even with concurrent callers.
        if (pseudoId == null) {
            synchronized(OAIDManager::class.java) {
                if (pseudoId == null) {
                    pseudoId = pseudoID()
                }
            }
        }
        if (pseudoId == null) {
            pseudoId = ""
        }
        return pseudoId ?: ""
    }


    private fun getSystemProperties(key: String, defaultValue: String = ""): String {
        return try {
            val c = Class.forName("android.os.SystemProperties")
            // Passes "unknown" as the default to SystemProperties.get. A missing key therefore
            // returns "unknown", which callers filter out, and defaultValue is only used when
            // reflection throws.
            c.getMethod("get", String::class.java, String::class.java)
                .invoke(c, key, "unknown") as String
        } catch (e: Exception) {
            defaultValue
        }
    }

    /**
     * MD5加密方法
     */
    private fun md5(string: String): String {
        // Empty input returns "" without hashing, and fallbackOAID relies on this.
        if (TextUtils.isEmpty(string)) {
            return ""
        }
        var md5: MessageDigest? = null
        try {
            md5 = MessageDigest.getInstance("MD5")
            val bytes = md5.digest(string.toByteArray())
            var result = ""
            for (b in bytes) {
                // Masking with 0xff makes negative bytes positive, and single digits are padded:
                // byte 0x0a becomes "0a", so the output is always 32 hex characters.
                val temp = Integer.toHexString(b.toInt() and 0xff)
                result += if (temp.length == 1) {
                    "0$temp"
                } else {
                    temp
                }
            }
            return result
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * 获取伪设备标识
     */
    @Suppress("deprecation")
    private fun pseudoID(): String {
        // Produces one digit per property, 15 digits in all. For example, a BOARD of length 12
        // contributes "2".
        val builder = StringBuilder()
        try {
            builder.append(Build.BOARD.length % 10)
            builder.append(Arrays.deepToString(Build.SUPPORTED_ABIS).length % 10)
            builder.append(Build.DEVICE.length % 10)
            builder.append(Build.DISPLAY.length % 10)
            builder.append(Build.HOST.length % 10)
            builder.append(Build.ID.length % 10)
            builder.append(Build.MANUFACTURER.length % 10)
            builder.append(Build.BRAND.length % 10)
            builder.append(Build.MODEL.length % 10)
            builder.append(Build.PRODUCT.length % 10)
            builder.append(Build.BOOTLOADER.length % 10)
            builder.append(Build.HARDWARE.length % 10)
            builder.append(Build.TAGS.length % 10)
            builder.append(Build.TYPE.length % 10)
            builder.append(Build.USER.length % 10)
        } catch (e: Exception) {
        }
        // If a property throws, the digits gathered so far are returned, possibly an empty string.
        return builder.toString()
    }
}
