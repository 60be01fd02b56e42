/*
 * Fetches card background images into app storage, zips the local logs and posts them as a
 * multipart form, and hands text messages to a separate sender for a chat webhook. Each operation
 * starts its own RxLifeScope job, does network and file I/O on Dispatchers.IO, and reports through
 * a (Boolean, String) callback. Failures raised inside a job go to its error lambda, which reports
 * false with the throwable's message or a fixed fallback. Log uploads share one per-instance busy
 * flag. The start lambda sets that flag and the final lambda clears it.
 */
package app.http.util

import android.content.Context
import android.text.TextUtils
import com.vallerex.cache.SpManager
import com.vallerex.extentions.RxLifeScope
import com.vallerex.utils.LogUtils
import com.vallerex.utils.TurnsUtils
import com.vallerex.utils.ZipFileUtil
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.net.URLEncoder
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LogUploader {
    /**
     * 钉钉推送地址
     */
    var webhookUrl: String = "https://oapi.dingtalk.com/robot/send?access_token=YOUR_ACCESS_TOKEN"

    /** 证件背景图的下载目录地址 */
    var assetsUrl: String = "https://assets.example/read-card-sdk/static/"

    /** 日志文件的上传地址（MQTT 收到上传日志的消息时） */
    var uploadLogUrl: String = "http://files.example:8089/Visitor/webapi/file/uploadFile"

    /**
     * Set by uploadLog's start block and cleared by its final block, so a second uploadLog on the
     * same instance returns early while one is running. Other LogUploader objects have their own
     * flag.
     */
    private val uploading = AtomicBoolean(false)

    /**
     * Falls back to application/octet-stream whenever the lookup yields null, so the multipart
     * header always gets a type. The lookup also yields null after a caught encoding failure,
     * since contentTypeFor then stays null.
     */
    private fun getMimeType(fileName: String): String {
        var contentTypeFor: String? = null
        val fileNameMap = URLConnection.getFileNameMap()
        try {
            // The name is URL-encoded first, so a full path has its separators and colons escaped,
            // but its ".zip" suffix is left unchanged.
            contentTypeFor = fileNameMap.getContentTypeFor(URLEncoder.encode(fileName, "UTF-8"))
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
        if (contentTypeFor == null) {
            contentTypeFor = "application/octet-stream"
        }
        LogUtils.i("MimeType= $contentTypeFor")
        return contentTypeFor
    }

    /**
     * 给钉钉发信息
     */
    fun sendDingTalkMessage(title: String, message: String, charset: String = "UTF-8", callBack: (Boolean, String) -> Unit) {
        // An empty webhook fails at once through the callback, before any job is launched.
        if (TextUtils.isEmpty(webhookUrl)) {
            callBack(false, "推送地址为空")
            return
        }
        // The same callback goes both to the sender and to ErrorCallback, so errors are reported
        // the same way as sender results.
        RxLifeScope().launch(DingTalkSender(this, title, message, callBack, charset),
                ErrorCallback(callBack),
                NoOpAction,
                NoOpAction)
    }

    /**
     * 下载必要的图片资源
     * @param context 上下文对象，用于获取应用的外部存储目录
     */
    fun downloadImages(context: Context) {
        // A single catch covers all four images. An exception here, such as the !! on a null
        // external files directory, skips every download not yet started.
        try {
            // 准备身份证背景图文件保存路径
            val idBackBgPath = "${context.getExternalFilesDir("images")!!.absolutePath}${File.separator}id_back_bg.9.png"
            // Each image is fetched only when absent. Once a file exists, it is never refreshed,
            // even if assetsUrl changes.
            val idBackBgFile = File(idBackBgPath)
            // 如果身份证背景图文件不存在，则开始下载
            if (!idBackBgFile.exists()) {
                downloadFile(idBackBgFile.absolutePath, "${assetsUrl}id_back_bg.9.png") { success: Boolean, msg: String ->
                    if (success) {
                        LogUtils.e("下载 id_back_bg 成功")
                    } else {
                        LogUtils.e("下载 id_back_bg 失败")
                        // A failed download can leave a partial file. Deleting it lets the next
                        // call's exists() check trigger a retry instead of keeping a broken image.
                        if (idBackBgFile.exists()) {
                            idBackBgFile.delete()
                        }
                    }
                }
            }

            // 准备身份证背景图文件保存路径
            val idBefBgPath = "${context.getExternalFilesDir("images")!!.absolutePath}${File.separator}id_bef_bg.9.png"
            val idBefBgFile = File(idBefBgPath)
            // 如果身份证背景图文件不存在，则开始下载
            if (!idBefBgFile.exists()) {
                downloadFile(idBefBgFile.absolutePath, "${assetsUrl}id_bef_bg.9.png") { success: Boolean, msg: String ->
                    if (success) {
                        LogUtils.e("下载 id_bef_bg 成功")
                    } else {
                        LogUtils.e("下载 id_bef_bg 失败")
                        if (idBefBgFile.exists()) {
                            idBefBgFile.delete()
                        }
                    }
                }
            }

            // 准备港澳通行证背景图文件保存路径
            val gaBackPath = "${context.getExternalFilesDir("images")!!.absolutePath}${File.separator}ga_back.png"
            val gaBackFile = File(gaBackPath)
            // 如果港澳通行证背景图文件不存在，则开始下载
            if (!gaBackFile.exists()) {
                downloadFile(gaBackFile.absolutePath, "${assetsUrl}ga_back.png") { success: Boolean, msg: String ->
                    if (success) {
                        LogUtils.e("下载ga_back成功")
                    } else {
                        LogUtils.e("下载ga_back失败")
                        if (gaBackFile.exists()) {
                            gaBackFile.delete()
                        }
                    }
                }
            }

            // 准备台湾通行证背景图文件保存路径
            val twBackPath = "${context.getExternalFilesDir("images")!!.absolutePath}${File.separator}tw_back.png"
            val twBackFile = File(twBackPath)
            // 如果台湾通行证背景图文件不存在，则开始下载
            if (!twBackFile.exists()) {
                downloadFile(twBackFile.absolutePath, "${assetsUrl}tw_back.png") { success: Boolean, msg: String ->
                    if (success) {
                        LogUtils.e("下载tw_back成功")
                    } else {
                        LogUtils.e("下载tw_back失败")
                        if (twBackFile.exists()) {
                            twBackFile.delete()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // 忽略所有异常
        }
    }

    /**
     * 下载文件
     * @param saveFilePath 保存文件的路径
     * @param downloadUrl 下载文件的URL
     * @param callBack 下载回调，用于反馈下载结果
     */
    fun downloadFile(saveFilePath: String, downloadUrl: String, callBack: (Boolean, String) -> Unit) {
        // Any exception in this block goes to the error lambda as callBack(false, message), so the
        // success branch below only runs after a complete copy.
        RxLifeScope().launch({
            val success = withContext(Dispatchers.IO) {
                // Plain GET with 30-second connect and read timeouts. Non-2xx statuses surface as
                // an exception from inputStream rather than a false result.
                val conn = URL(downloadUrl).openConnection() as HttpURLConnection
                // 设置连接超时为30秒
                conn.connectTimeout = 30000
                // 设置读取超时为30秒
                conn.readTimeout = 30000
                // 设置请求方法为GET
                conn.requestMethod = "GET"
                // 设置字符集为UTF-8
                conn.setRequestProperty("Charset", "UTF-8")
                // 不使用缓存
                conn.useCaches = false
                // Opening the FileOutputStream truncates or creates saveFilePath. Its parent
                // directory must already exist.
                val ins = conn.inputStream
                val fos = FileOutputStream(saveFilePath)
                // 分配一个1024字节的缓冲区
                val buf = ByteArray(1024)
                // 读取数据到缓冲区，直到文件末尾
                var len: Int
                // Copies in 1024-byte chunks until read returns -1. For example, a 2500-byte body
                // takes writes of 1024, 1024 and 452 bytes.
                while ((ins.read(buf).also { len = it }) != -1) {
                    // 写入数据到文件
                    fos.write(buf, 0, len)
                }
                // 关闭输入流
                ins.close()
                // 关闭文件输出流
                fos.close()
                // 断开连接
                conn.disconnect()
                true
            }
            // success is always true here, because every failure path throws before this line.
            callBack(success, "下载成功")
        }, { throwable: Throwable ->
            callBack(false, throwable.message ?: "下载异常")
        }, {
            // 初始化操作
        }, {
            // 完成操作
        })
    }


    /**
     * 上传日志
     * @param url 上传地址
     * @param callBack 上传结果回调
     */
    fun uploadLog(url: String, callBack: (Boolean, String) -> Unit) {
        // Guards against overlapping uploads on this instance. The flag is set only when the job's
        // start block runs.
        if (uploading.get()) {
            LogUtils.e("日志文件压缩上传处理中，请勿重复操作")
            return
        }
        // 生成文件名
        val fileName = TurnsUtils.convertToString(Date(), "yyyy-MM-dd_HH:mm:ss") + "_" + SpManager.getDeviceId() + ".zip"
        // The archive is placed in the parent directory of the log path, outside the path being
        // zipped. Its name joins a 19-character timestamp, the device id and ".zip".
        val zipPath = File(LogUtils.getLogPath()).parentFile!!.absolutePath + File.separator + fileName
        val zipFile = File(zipPath)
        LogUtils.e("压缩文件路径: ${zipFile.absolutePath}")
        RxLifeScope().launch({
            val result = withContext(Dispatchers.IO) {
                // The header declares this boundary without leading dashes. Each delimiter in the
                // body adds "--", and the closing one adds "--" at the end as well.
                val multipartPrefix = "----WebKitFormBoundary7MA4YWxkTrZu0gW"
                // A zip failure deletes any partial archive and returns "", which the caller
                // reports as failure.
                if (ZipFileUtil.toZip(zipFile.absolutePath, arrayListOf(File(LogUtils.getLogPath())))) {
                    val pointUrl = URL(url)
                    val conn = pointUrl.openConnection() as HttpURLConnection
                    conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=$multipartPrefix")
                    conn.doOutput = true
                    conn.doInput = true
                    conn.requestMethod = "POST"
                    conn.setRequestProperty("Connection", "Keep-Alive")
                    conn.setRequestProperty("Charset", "UTF-8")
                    conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10; ONEPLUS A5000) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/87.0.4280.100 Mobile Safari/537.36")
                    conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.9")
                    conn.connectTimeout = 30000
                    conn.readTimeout = 30000
                    conn.useCaches = false
                    // connect() before writing. The body is streamed into outputStream without a
                    // length header.
                    conn.connect()

                    // 封装请求体
                    val sb = StringBuilder()
                    // The first part is a plain form field named "snh" that carries SpManager.SNH.
                    sb.append("--$multipartPrefix\r\n")
                            .append("Content-Disposition: form-data; name=\"snh\"\r\n\r\n")
                    sb.append(SpManager.SNH)
                    sb.append("\r\n--$multipartPrefix\r\n")
                            .append("Content-Disposition: form-data; name=\"file\"; filename=\"")
                    sb.append(fileName)
                            .append("\"\r\n")
                            .append("Content-Type:")
                    // The part's Content-Type comes from the full zip path, so an unknown
                    // extension yields application/octet-stream.
                    sb.append(getMimeType(zipPath))
                            .append("\r\n\r\n")
                    val out = conn.outputStream
                    val paramHeaderInfo = sb.toString()
                    out.write(paramHeaderInfo.toByteArray(charset("UTF-8")))

                    // Upload the file
                    val fis = FileInputStream(zipFile)
                    var bytes: Int
                    val bufferOut = ByteArray(512)
                    // Streams the archive in 512-byte chunks straight into the request body,
                    // between the part headers and the closing boundary.
                    while (fis.read(bufferOut).also { bytes = it } != -1) {
                        out.write(bufferOut, 0, bytes)
                    }
                    fis.close()

                    // Write the end boundary
                    sb.setLength(0)
                    // The leading CRLF ends the file part's data. The trailing "--" marks the end
                    // of the multipart body.
                    sb.append("\r\n").append("--").append(multipartPrefix).append("--\r\n")
                    val paramFooterInfo = sb.toString()
                    out.write(paramFooterInfo.toByteArray(charset("UTF-8")))
                    out.flush()
                    out.close()

                    // 读取返回的数据
                    val code = conn.responseCode
                    LogUtils.e("上传日志文件code: $code")
                    // Only HTTP 200 reads the response body. Any other status returns "" without
                    // reading it.
                    if (code == 200) {
                        val input = conn.inputStream
                        val bos = ByteArrayOutputStream()
                        try {
                            val byteBuffer = ByteArray(256)
                            var count: Int
                            // Stops when read returns -1. A 0 could only come from an empty
                            // buffer, which cannot happen with this 256-byte array.
                            while (input.read(byteBuffer).also { count = it } > 0) {
                                bos.write(byteBuffer, 0, count)
                            }
                        } finally {
                            input.close()
                            bos.close()
                            conn.disconnect()
                        }
                        // The body is decoded with the platform default charset and becomes the
                        // callback message.
                        return@withContext String(bos.toByteArray())
                    }
                    return@withContext ""
                } else {
                    zipFile.delete()
                    LogUtils.e("ZipFileUtil 失败")
                    return@withContext ""
                }
            }
            // Success means a non-empty response text. A 200 with an empty body is still reported
            // as false with "".
            callBack(result.isNotEmpty(), result)
        }, { throwable: Throwable ->
            LogUtils.e(throwable.message)
            callBack(false, throwable.message ?: "上传异常")
        }, {
            LogUtils.e("开始处理日志文件压缩上传")
            // The busy flag is raised here rather than at the check above. A call that slips in
            // before this block runs is not blocked.
            uploading.set(true)
        }, {
            // Runs after both success and error, so the flag is cleared and the temporary zip is
            // removed in either case.
            uploading.set(false)
            if (zipFile.exists()) {
                zipFile.delete()
            }
            LogUtils.e("处理日志文件压缩上传结束")
        })
    }

    companion object {
        /**
         * One lazily built shared instance, created under synchronization. The constructor stays
         * public, so separately built instances keep their own upload flag.
         */
        val instance by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { LogUploader() }
    }
}
