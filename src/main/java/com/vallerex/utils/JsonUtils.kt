/*
 * Holds one Gson built with custom number adapters and a type adapter factory, which three helpers
 * use to parse an object, parse a list, or serialize. Each helper catches exceptions, logs them
 * under TAG, and returns null or an empty string.
 */
package com.vallerex.utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import json.gson.adapter.CustomTypeAdapterFactory
import json.gson.adapter.DoubleTypeAdapter
import json.gson.adapter.IntegerTypeAdapter
import json.gson.adapter.LongTypeAdapter

object JsonUtils {
    const val TAG = "JsonUtils"

    val gson: Gson = GsonBuilder()
        .disableHtmlEscaping()
        .registerTypeAdapter(Int::class.javaObjectType, IntegerTypeAdapter())
        .registerTypeAdapter(Double::class.java, DoubleTypeAdapter())
        .registerTypeAdapter(Long::class.java, LongTypeAdapter())
        .registerTypeAdapterFactory(CustomTypeAdapterFactory())
        .create()

    /**
     * The reified T supplies T::class.java at runtime; gson and TAG stay public because a public
     * inline function may only reference public members.
     */
    inline fun <reified T> fromJsonForGson(string: String): T? {
        return try {
            gson.fromJson(string, T::class.java)
        } catch (e: Exception) {
            LogUtils.e(TAG, "\u6570\u636e\u89e3\u6790\u9519\u8bef\uff1a " + e.message)
            null
        }
    }

    inline fun <reified T> listFromJsonForGson(string: String): List<T>? {
        return try {
            // Builds the parameterized ArrayList<T> type so elements are parsed as T rather than
            // as Gson's untyped defaults.
            val type = TypeToken.getParameterized(ArrayList::class.java, T::class.java).type
            gson.fromJson<List<T>>(string, type)
        } catch (e: Exception) {
            LogUtils.e(TAG, "\u6570\u636e\u89e3\u6790\u9519\u8bef\uff1a " + e.message)
            null
        }
    }

    fun <T> toJsonForGson(bean: T): String {
        return try {
            gson.toJson(bean)
        } catch (e: Exception) {
            LogUtils.e(TAG, "\u6570\u636e\u89e3\u6790\u9519\u8bef\uff1a " + e.message)
            ""
        }
    }
}
