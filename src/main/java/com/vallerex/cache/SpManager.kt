/*
 * Each property reads or writes its own key in the read_card_sdk preferences on every access, so
 * nothing is cached in memory. Properties with @JvmName accessors also have explicit get and set
 * functions, and the renaming keeps their JVM names from clashing.
 */
package com.vallerex.cache

import android.content.Context
import android.content.SharedPreferences

/**
 * SDK 设置，保存在应用的 SharedPreferences 中（MmkvManager.init 之后可用，之前读到默认值）
 */
object SpManager {
    private const val NAME = "read_card_sdk"

    /**
     * Null when MmkvManager holds no context; getters then return their default and setters do
     * nothing.
     */
    private fun sp(): SharedPreferences? =
        MmkvManager.context.get()?.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    private fun str(key: String, def: String = ""): String = sp()?.getString(key, def) ?: def
    /**
     * apply() writes to disk in the background, but the in-memory preferences hold the value at
     * once.
     */
    private fun putStr(key: String, value: String) { sp()?.edit()?.putString(key, value)?.apply() }
    private fun int(key: String, def: Int = 0): Int = sp()?.getInt(key, def) ?: def
    private fun putInt(key: String, value: Int) { sp()?.edit()?.putInt(key, value)?.apply() }
    private fun long(key: String, def: Long = 0L): Long = sp()?.getLong(key, def) ?: def
    private fun putLong(key: String, value: Long) { sp()?.edit()?.putLong(key, value)?.apply() }

    var serviceIp: String
        /**
         * The JvmName gives Java serviceIp() and serviceIp(value); the default getServiceIp name
         * would clash with the function below.
         */
        @JvmName("serviceIp") get() = str("serviceIp")
        @JvmName("serviceIp") set(value) = putStr("serviceIp", value)
    fun getServiceIp(): String = serviceIp
    fun setServiceIp(value: String) { serviceIp = value }

    var servicePort: Int
        @JvmName("servicePort") get() = int("servicePort")
        @JvmName("servicePort") set(value) = putInt("servicePort", value)
    fun getServicePort(): Int = servicePort
    fun setServicePort(value: Int) { servicePort = value }

    var token: String
        @JvmName("token") get() = str("token")
        @JvmName("token") set(value) = putStr("token", value)
    fun getToken(): String = token
    fun setToken(value: String) { token = value }

    var appid: String
        @JvmName("appid") get() = str("appid")
        @JvmName("appid") set(value) = putStr("appid", value)
    fun getAppid(): String = appid
    fun setAppid(value: String) { appid = value }

    /**
     * appkey has a getter function but no setter function; Java writes it through appkey(value).
     */
    var appkey: String
        @JvmName("appkey") get() = str("appkey")
        @JvmName("appkey") set(value) = putStr("appkey", value)
    fun getAppkey(): String = appkey

    var deviceId: String
        @JvmName("deviceId") get() = str("deviceId")
        @JvmName("deviceId") set(value) = putStr("deviceId", value)
    fun getDeviceId(): String = deviceId
    fun setDeviceId(value: String) { deviceId = value }

    var lastTokenTime: Long
        @JvmName("lastTokenTime") get() = long("lastTokenTime")
        @JvmName("lastTokenTime") set(value) = putLong("lastTokenTime", value)
    fun setLastTokenTime(value: Long) { lastTokenTime = value }

    var logSaveFile: Boolean
        get() = sp()?.getBoolean("logSaveFile", false) ?: false
        set(value) { sp()?.edit()?.putBoolean("logSaveFile", value)?.apply() }
    /**
     * Renamed because a Kotlin property called isLogSaveFile gets the getter isLogSaveFile(),
     * which would clash with the function below.
     */
    val isLogSaveFile: Boolean
        @JvmName("logSaveFileEnabled") get() = logSaveFile
    fun isLogSaveFile(): Boolean = logSaveFile

    /**
     * With no JvmName, Java reaches this through getSNH and setSNH.
     */
    var SNH: String
        get() = str("SNH")
        set(value) = putStr("SNH", value)

    var hardwareNumber: String
        get() = str("hardwareNumber")
        set(value) = putStr("hardwareNumber", value)

    /** 设备重启间隔（秒），默认 180 分钟 */
    var reBootGatTime: Long
        get() = long("reBootGatTime", 180 * 60L)
        set(value) = putLong("reBootGatTime", value)

    var mqttIp: String
        get() = str("mqttIp")
        set(value) = putStr("mqttIp", value)

    /**
     * An unset port reads as 0.
     */
    var mqttPort: Int
        get() = int("mqttPort")
        set(value) = putInt("mqttPort", value)

    /** MQTT 服务的账号和密码，未设置时为默认账号 */
    var mqttUserName: String
        get() = str("mqttUserName", "admin")
        set(value) = putStr("mqttUserName", value)

    /**
     * A stored value always wins over the default, so an empty string once saved comes back empty
     * rather than as the default; the same holds for every str key.
     */
    var mqttPassword: String
        get() = str("mqttPassword", "password")
        set(value) = putStr("mqttPassword", value)
}
