/*
 * Takes an upgrade file named in a pushed JSON message and sends it line by line to the card
 * reader over USB, serial port or BLE, chosen by Constant.READCARD_TYPE. handlePushMessage parses
 * the message, and downloadFile saves the file on a background thread and then calls runUpgrade.
 * runUpgrade reads the file into lines, sends a close-auto-scan command and a line-count header,
 * then sends each line through sendChunk. filePath, lines and startTime are mutable state shared
 * by these steps, and runUpgrade is synchronized so that two runs happen one at a time.
 */
package app.upgrade

import android.content.Context
import android.os.SystemClock
import android.text.TextUtils

import com.vallerex.constants.Constant
import com.vallerex.constants.LocalCmd
import com.vallerex.enums.ReadCardType
import com.vallerex.jni.IotUtils
import com.vallerex.listener.UpgraderListener
import com.vallerex.local.ble.Ble2Manager
import com.vallerex.local.usb.UsbHidDevice
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.LogUtils

import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.net.URL
import java.nio.charset.StandardCharsets

import org.json.JSONObject

/**
 * 自动升级管理
 * 通过推送消息获取升级包文件名和下载地址
 */
class UpgradeManager {
    /**
     * Gets start, progress and end callbacks on the thread running runUpgrade, which for pushed
     * upgrades is the download thread.
     */
    var listener: UpgraderListener? = null
    /**
     * Written by downloadFile and read by runUpgrade, so a direct runUpgrade call uses the file
     * that was downloaded last.
     */
    var filePath = ""
    var startTime = 0L
    /**
     * Holds the lines not yet sent. Each line is removed after it is sent, so after a failed run
     * the unsent remainder stays here until the next run clears it.
     */
    val lines = mutableListOf<String>()

    /**
     * Set only while lines are being sent. It is volatile so that other threads can read it
     * without taking the runUpgrade lock.
     */
    @Volatile
    var upgrading = false
    /**
     * Last BLE reply text, written only when a reply has at least 3 bytes.
     */
    var lastReply = "" // 记录蓝牙回复

    companion object {
        @Volatile
        private var instance: UpgradeManager? = null

        @JvmStatic
        fun getInstance(): UpgradeManager {
            if (instance == null) {
                synchronized(UpgradeManager::class.java) {
                    if (instance == null) {
                        instance = UpgradeManager()
                    }
                }
            }
            return instance!!
        }
    }

    /**
     * 下载文件
     */
    fun downloadFile(context: Context, fileName: String, url: String) {
        val dir = File(context.getExternalFilesDir("download"), "/autoUpgrade")
        if (!dir.exists()) dir.mkdirs()
        // Rejects a name whose canonical path leaves the directory, such as "../x.bin", before
        // filePath is set from it.
        if (!isInsideDir(dir, File(dir, fileName))) {
            LogUtils.e("autoUpgrade", "自动升级文件名无效：$fileName")
            return
        }
        filePath = dir.absolutePath + File.separator + fileName

        val file = File(filePath)
        if (file.exists() && file.isFile) file.delete()

        // The download and the upgrade after it both run on this thread, so the caller returns at
        // once. Failures are only logged.
        Thread {
            try {
                LogUtils.e("autoUpgrade", "自动升级文件下载--start-->：$url")
                val connection = URL(url).openConnection()
                connection.connect()

                connection.getInputStream()?.let { input ->
                    val output = FileOutputStream(file)
                    val buffer = ByteArray(1024)
                    var len: Int
                    while ((input.read(buffer).also { len = it }) != -1) {
                        output.write(buffer, 0, len)
                    }
                    input.close()
                    output.close()
                    // The upgrade starts only after the whole stream has been copied. Passing true
                    // deletes the file when runUpgrade ends.
                    filePath = file.absolutePath

                    LogUtils.e("autoUpgrade", "自动升级文件下载成功：$filePath")
                    runUpgrade(true)
                }
            } catch (e: Exception) {
                LogUtils.e("autoUpgrade", "自动升级文件下载失败：${e.message}")
            }
        }.start()
    }

    private fun isInsideDir(dir: File, file: File): Boolean {
        return try {
            // The trailing separator keeps a sibling such as autoUpgrade2 from matching as a
            // prefix. Any error while resolving paths counts as outside.
            val basePath = dir.canonicalPath + File.separator
            file.canonicalPath.startsWith(basePath)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 发送升级块（带重试与延时）
     */
    fun sendChunk(current: Int, bytes: ByteArray, delay: Long, retry: Int): Boolean {
        // retry counts the attempts left. 0 fails at once, and -1 sends without waiting for a
        // reply. A positive count lets BLE resend after a missing or non-"yes" reply, so with the
        // 6 that runUpgrade passes, a chunk is written at most 6 times before false.
        var retryCount = retry
        if (retryCount == 0) {
            return false
        }
        try {
            when {
                // USB and serial writes do not wait for any reply. Only the BLE branch checks for
                // an acknowledgement.
                Constant.READCARD_TYPE.codeType == ReadCardType.USB.codeType -> {
                    UsbHidDevice.getInstance().usbWriteUpgrade(bytes)
                }

                Constant.READCARD_TYPE.codeType == ReadCardType.SERIALPORT.codeType -> {
                    IotUtils.writeData(bytes)
                }

                Constant.READCARD_TYPE.codeType == ReadCardType.BLE.codeType -> {

                    // A lost BLE connection fails the chunk at once, without using any retries.
                    if (!Ble2Manager.init.isConnect()) return false
                    Ble2Manager.init.sendData(bytes, 0L, current)
                    if (retryCount != -1) {
                        // 同步等待升级回复yes
                        val buf = Ble2Manager.init.readDataSync(500L, 3L)

                        // A null reply or one shorter than 3 bytes counts as no reply and uses up
                        // one attempt.
                        if (buf == null || buf.size < 3) {
                            retryCount -= 1
                            // Retries by recursion, one level per failed attempt, so the depth is
                            // bounded by the starting count.
                            return sendChunk(current, bytes, delay, retryCount)
                        } else {
                            lastReply = String(buf)
                            LogUtils.e("autoUpgrade", "蓝牙自动升级回复：$lastReply")
                            if (lastReply != "yes") {
                                retryCount -= 1
                                return sendChunk(current, bytes, delay, retryCount)
                            }
                        }
                    }
                    // 最小等待50ms
                    Thread.sleep(if (delay < 50L) 50L else delay)
                    return true
                }
            }
            // 非BLE等待外部传入延时
            Thread.sleep(delay)
            return true
        } catch (e: InterruptedException) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * 处理推送升级消息
     */
    fun handlePushMessage(context: Context, data: String) {
        try {
            LogUtils.e("autoUpgrade", "自动升级推送消息：$data")
            // Malformed JSON is ignored silently. Both fields must be non-empty for a download to
            // start.
            val json = JSONObject(data)
            val fileName = json.optString("fileName", "")
            val downloadUrl = json.optString("downloadUrl", "")
            if (!TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(downloadUrl)) {
                downloadFile(context, fileName, downloadUrl)
            }
        } catch (ignored: Exception) {
            // ignore
        }
    }

    /**
     * 执行升级
     * @param isDelete 是否升级后删除文件
     */
    @Synchronized
    fun runUpgrade(isDelete: Boolean) {
        // Stays 0 unless the file was read and had lines, and the finally block chooses the
        // listener callback from it.
        var total = 0
        try {
            var error: Exception? = null
            var retry = -1
            try {
                // 读取文件
                lines.clear()
                val reader = BufferedReader(FileReader(filePath))
                // 蓝牙升级有重试机制
                retry = if (Constant.READCARD_TYPE.codeType == ReadCardType.BLE.codeType) 6 else -1
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    lines.add(line!!)
                }
                reader.close()
                total = lines.size
            } catch (e: Exception) {
                error = e
            }

            if (error == null) {
                try {
                    LogUtils.i("autoUpgrade", "已读完升级包数据: ${total}行")
                    // An empty file skips all sending and ends in onUpgradeFailure.
                    if (total > 0) {
                        upgrading = true
                        startTime = SystemClock.elapsedRealtime()
                        listener?.onUpgradeStart()

                        // 关闭自动扫描
                        sendChunk(0, LocalCmd.CMD_CloseAutoScan, 1000L, -1)
                        // 发送升级包行数
                        val header = byteArrayOf(0x01, 0x03)
                        val lenBytes = BytesUtils.intToByteArray(total)
                        val out = BytesUtils.concatByteArray(header, lenBytes)
                        // Like the close-auto-scan command before it, this header is sent with
                        // retry -1 and its result is ignored, so on BLE neither waits for "yes".
                        sendChunk(0, out, 500L, -1)

                        // 逐行发送，发送成功后从列表中删除
                        var current = 0
                        // Removing through the iterator lets lines shrink as chunks succeed
                        // without a ConcurrentModificationException.
                        val iterator = lines.iterator()

                        // 每次发送延时：USB 5ms，其他 10ms
                        val sendDelay = if (Constant.READCARD_TYPE.codeType == ReadCardType.USB.codeType) 5L else 10L
                        while (iterator.hasNext()) {
                            current++
                            listener?.onUpgradeProgress(current * 100 / total)

                            val line = iterator.next()
                            // Chunk numbers start at 1 here, while the control commands above use
                            // 0.
                            val ok = sendChunk(current, line.toByteArray(StandardCharsets.UTF_8), sendDelay, retry)
                            if (!ok) {
                                LogUtils.e("autoUpgrade", "自动升级失败：数据发送失败")
                                LogUtils.e("autoUpgrade", "自动升级失败---end")
                                // The failed line and all later ones stay in lines.
                                break
                            }
                            iterator.remove()
                        }
                    }
                } catch (e: Exception) {
                    error = e
                }
            }

            if (error != null) {
                LogUtils.e("autoUpgrade", "自动升级失败：${error.message}")
            }
        } finally {
            // Runs on every path, even when reading failed, so the flag is cleared, the elapsed
            // seconds are logged and the listener gets an end callback.
            upgrading = false
            val costSeconds = (SystemClock.elapsedRealtime() - startTime) / 1000L
            val message = "${costSeconds}秒"
            LogUtils.i("autoUpgrade", "升级结束: $message")
            // The choice rests only on total: any non-empty file gives onUpgradeSucceed, and an
            // unreadable or empty file gives onUpgradeFailure with the elapsed time.
            if (total > 0) listener?.onUpgradeSucceed() else listener?.onUpgradeFailure(message)
            // With isDelete the file is removed whatever the outcome, so running again needs a new
            // download.
            if (isDelete) {
                val f = File(filePath)
                if (f.exists() && f.isFile) {
                    f.delete()
                }
            }
        }
    }
}
