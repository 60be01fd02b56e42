/*
 * Turns card data, dn codes, registration details and a stop request into JSON strings, one string
 * per call. Payload bytes pass through NativeUtils.EncodeTea and go under data. Every message
 * except registration also carries the current token from SpManager and a type tag; registration
 * sends the app id and device details instead. The builders keep no state of their own and read
 * SpManager and Constant at the moment of the call, so each message reflects whatever those hold
 * then.
 */
package app.http.util

import android.os.Build
import android.os.SystemClock
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.jni.NativeUtils
import com.vallerex.utils.LogUtils
import org.json.JSONArray
import org.json.JSONObject

object CommandBuilder {

    /**
     * cmd卡指令
     */
    fun cmdData(byteArray: ByteArray, type: String = "BBB2"): String? {
        SystemClock.elapsedRealtime()
        var json: String? = null
        // Any exception from encoding or JSON building is swallowed and the method returns null,
        // so callers must handle a null message.
        try {
            val jsonObject = JSONObject()
            //BB21_2指令不带data
            if (type != "BB21_2") {
                val encoded = NativeUtils.EncodeTea(byteArray)
                jsonObject.put("data", JSONArray(encoded))
            }
            jsonObject.put("token", SpManager.getToken())
            jsonObject.put("type", type)
            json = jsonObject.toString()
        } catch (e: Exception) {
        } finally {
            SystemClock.elapsedRealtime()
        }
        return json
    }

    /**
     * dn指令
     */
    fun cmdDn(byteArray: ByteArray, type: String = "dn2"): String? {
        SystemClock.elapsedRealtime()
        var json: String? = null
        // Unlike cmdData, every type gets a data field; a failure is logged and null is returned.
        try {
            // Encryption runs before the JSONObject is made, so an EncodeTea failure is logged
            // with its message and nothing is built.
            val bytes = NativeUtils.EncodeTea(byteArray)
            val jsonObject = JSONObject()
            jsonObject.put("data", JSONArray(bytes))
            jsonObject.put("token", SpManager.getToken())
            jsonObject.put("type", type)
            json = jsonObject.toString()
        } catch (e: Exception) {
            LogUtils.i("readcard","dn码异常"+e.message)
        } finally {
            SystemClock.elapsedRealtime()
        }
        return json
    }

    /**
     * 注册
     */
    fun cmdRegist(deviceNumber: String = "", hardwareNumber: String = Constant.hardwareNumber): String {
        var json = ""
        // On any failure this returns an empty string, not null.
        try {
            val jsonObject = JSONObject()
            // Registration carries no token; the app id from SpManager is sent in its place.
            jsonObject.put("appId", SpManager.getAppid())
            jsonObject.put("type", "login")
            jsonObject.put("deviceNumber", deviceNumber)
            // The SDK version sent here is a fixed literal, independent of getSdkCode and
            // Constant.SDK_VERSION_NAME.
            jsonObject.put("sdkVersion", "4.1.3_alpha05")
            jsonObject.put("deviceName", Build.MODEL)
            // The two hardware fields are sent together, and only when a hardware number is set;
            // an empty one leaves both keys out.
            if (hardwareNumber.isNotEmpty()) {
                jsonObject.put("hardwareNumber", hardwareNumber)
                jsonObject.put("hardwareVersion", Constant.firmwareVersion)
            }
            json = jsonObject.toString()
        } catch (e: Exception) {
        }
        return json
    }

    /**
     * 结束
     */
    @Synchronized
    fun cmdStop(): String? {
        // @Synchronized locks the CommandBuilder object, so concurrent callers of cmdStop build
        // one at a time; the other builders take no lock.
        var json: String? = null
        try {
            val jsonObject = JSONObject()
            jsonObject.put("type", "STOP")
            jsonObject.put("token", SpManager.getToken())
            json = jsonObject.toString()
        } catch (e: Exception) {
            LogUtils.i("readcard","结束任务异常"+e.message)
        }
        return json
    }

    /**
     * SDK 编号（SDK 版本号），未设置时为 null
     */
    fun getSdkCode(): String? = Constant.SDK_VERSION_NAME.ifEmpty { null }
}
