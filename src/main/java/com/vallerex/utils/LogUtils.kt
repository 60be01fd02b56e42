/*
 * Sends every call to Logcat when showLog is on and, independently, to a daily file once
 * isLogToFile(true, ...) has been called and a directory is known. The file directory is logPath
 * when set, otherwise the default built from the context given to isLogToFile.
 */
package com.vallerex.utils

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 日志：输出到 Logcat；isLogToFile(true, ctx) 后同时写入 logPath 目录下按日期命名的文件
 */
object LogUtils {
    private const val TAG = "ReadCardSDK"
    private var showLog = true
    private var toFile = false

    /** 日志文件所在目录；为空时用应用的 files/logs */
    @JvmField
    var logPath: String = ""
    private var defaultPath = ""

    fun getLogPath(): String = logPath.ifEmpty { defaultPath }

    fun isShowLog(show: Boolean) {
        showLog = show
    }

    fun isLogToFile(open: Boolean, context: Context?) {
        toFile = open
        if (context != null) {
            // Uses the external app files directory when available, otherwise internal files, each
            // with a logs subdirectory.
            defaultPath = File(context.getExternalFilesDir(null) ?: context.filesDir, "logs").absolutePath
        }
    }

    fun i(msg: String) = i(TAG, msg)
    fun i(tag: String, msg: String) {
        if (showLog) Log.i(tag, msg)
        write("I", tag, msg)
    }

    fun d(msg: String) = d(TAG, msg)
    fun d(tag: String, msg: String) {
        if (showLog) Log.d(tag, msg)
        write("D", tag, msg)
    }

    fun w(tag: String, msg: String) {
        if (showLog) Log.w(tag, msg)
        write("W", tag, msg)
    }

    fun e(msg: String?) = e(TAG, msg ?: "null")
    fun e(tag: String, msg: String) {
        if (showLog) Log.e(tag, msg)
        write("E", tag, msg)
    }

    @Synchronized
    private fun write(level: String, tag: String, msg: String) {
        // If file output is on but no context was ever given and logPath is empty, lines are not
        // written.
        if (!toFile || getLogPath().isEmpty()) return
        try {
            val now = Date()
            val dir = File(getLogPath())
            dir.mkdirs()
            val day = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(now)
            val time = SimpleDateFormat("HH:mm:ss.SSS", Locale.CHINA).format(now)
            // Writes one file per day named yyyy-MM-dd.log, each line holding the time, level
            // letter, tag and message. A write failure goes to Logcat only.
            File(dir, "$day.log").appendText("$time $level/$tag: $msg\n")
        } catch (e: Exception) {
            Log.e(TAG, "日志写入失败：" + e.message)
        }
    }
}
