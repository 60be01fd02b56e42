/*
 * Sends the app's HTTP traffic through one shared HttpManager instance: a JSON POST, a file
 * download written to disk, and a log upload that zips the log file and posts it as multipart form
 * data. Each public method starts its work in an RxLifeScope and runs the blocking
 * HttpURLConnection calls inside withContext(Dispatchers.IO). Each reports back through a
 * (Boolean, String) callback. Non-200 responses and a failed zip yield false with an empty string,
 * while exceptions reach the error lambda and yield false with the exception message or a fixed
 * fallback text.
 */
package com.vallerex.net

import com.vallerex.cache.SpManager
import com.vallerex.extentions.RxLifeScope
import com.vallerex.utils.LogUtils
import com.vallerex.utils.TurnsUtils
import com.vallerex.utils.ZipFileUtil

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.net.URLEncoder
import java.nio.charset.Charset
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The private constructor means the only instance is the one held by init.
 */
class HttpManager private constructor() {

    companion object {
        /**
         * The instance is built on first access, and SYNCHRONIZED makes concurrent first calls
         * share that single instance instead of each creating one.
         */
        val init: HttpManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            HttpManager()
        }
    }


    /**
     * The callback gets true only for a 200 response with a non-empty body. A 200 with an empty
     * body, or any other status, gives (false, ""), and a thrown exception gives false with its
     * message. The charset argument is used both to encode the request body and to decode the
     * reply.
     */
    fun sendPostRequest(
        reqBodyJson: String,
        url: String,
        charset: String = "UTF-8",
        callBack: (Boolean, String) -> Unit
    ) {
        RxLifeScope().launch(
            {
                LogUtils.i("readcard", "post params:>>$reqBodyJson;url:>>$url")
                // The blocking connection work runs on the IO dispatcher, and the callback below
                // runs only after withContext has returned the decoded body.
                val responseData = withContext(Dispatchers.IO) {
                    val httpURLConnection = URL(url).openConnection() as HttpURLConnection
                    httpURLConnection.setRequestProperty(
                        "Content-Type",
                        "application/json; charset=UTF-8"
                    )
                    httpURLConnection.setRequestProperty("Accept", "*/*")
                    httpURLConnection.connectTimeout = 30000
                    httpURLConnection.readTimeout = 30000
                    httpURLConnection.requestMethod = "POST"
                    httpURLConnection.useCaches = false
                    httpURLConnection.doOutput = true
                    httpURLConnection.doInput = true
                    // Closing the writer after flush completes the request body, and reading
                    // responseCode below is the step that waits for the server's answer.
                    val writer = PrintWriter(
                        OutputStreamWriter(
                            httpURLConnection.outputStream,
                            charset
                        )
                    )
                    writer.print(reqBodyJson)
                    writer.flush()
                    writer.close()
                    val code = httpURLConnection.responseCode
                    // A non-200 answer skips reading the body, and the returned empty string makes
                    // the callback report false.
                    if (code != HttpURLConnection.HTTP_OK) {
                        httpURLConnection.disconnect()
                        return@withContext ""
                    }
                    val inputStream = httpURLConnection.inputStream
                    val out =
                        ByteArrayOutputStream()
                    try {
                        val bytes = ByteArray(256)
                        var count: Int
                        // read returns -1 at end of stream, so the > 0 test ends the loop. Only
                        // count bytes are copied each time, so a short last read of, say, 100 out
                        // of 256 writes just those 100.
                        while (inputStream.read(bytes).also { count = it } > 0) {
                            out.write(bytes, 0, count)
                        }
                    } finally {
                        // Because these calls sit in finally, both streams are closed and the
                        // connection is released even if a read throws after the 200 check.
                        inputStream.close()
                        out.close()
                        httpURLConnection.disconnect()
                    }
                    String(out.toByteArray(), Charset.forName(charset))
                }
                callBack.invoke(responseData.isNotEmpty(), responseData)
            },
            { e ->
                callBack.invoke(false, e.message ?: "请求异常")
            },
            {},
            {}
        )
    }

    /***
     * 下载文件
     */
    fun downloadlFile(
        saveFilePath: String,
        downloadUrl: String,
        callBack: (Boolean, String) -> Unit
    ) {
        // The status is not checked here. HttpURLConnection's getInputStream throws IOException
        // for error statuses, which ends the block before the copy loop, so a true result follows
        // only a fully copied body.
        RxLifeScope().launch(
            {
                val responseData = withContext(Dispatchers.IO) {
                    // 建立链接
                    val url =
                        URL(downloadUrl)
                    val conn = (url.openConnection() as HttpURLConnection)
                    conn.connectTimeout = 30000
                    conn.readTimeout = 30000
                    conn.requestMethod = "GET"
                    conn.setRequestProperty("Charset", "UTF-8")
                    conn.useCaches = false

                    // 下载
                    val inputStream = conn.getInputStream()
                    // FileOutputStream creates or truncates the target, so any existing file at
                    // saveFilePath is overwritten.
                    val fos = FileOutputStream(saveFilePath)
                    var len: Int
                    val b = ByteArray(1024)
                    // The loop copies in 1 KB chunks until read returns -1, writing only the len
                    // bytes actually read.
                    while (inputStream.read(b).also { len = it } != -1) {
                        fos.write(b, 0, len)
                    }
                    fos.close()
                    inputStream.close()
                    conn.disconnect()
                    true
                }
                callBack.invoke(responseData, "下载成功")
            },
            { e ->
                callBack.invoke(false, e.message ?: "下载异常")
            },
            {},
            {}
        )
    }

    /**
     * Zips the current log file into the log's own directory, uploads the archive, and passes the
     * server's reply to the callback. The archive exists only for the duration of the request, and
     * the last lambda removes it.
     */
    fun uploadLogFile(
        url: String,
        callBack: (Boolean, String) -> Unit
    ) {
        // 1. 生成压缩文件名
        val currentTime =
            TurnsUtils.convertToString(Date(), "yyyy-MM-dd_HH:mm:ss")
        // The name is the formatted time, an underscore, SpManager.deviceId and .zip, so uploads
        // from different devices or different seconds get distinct names.
        val fileName = "${currentTime}_${SpManager.deviceId}.zip"

        // 2. 在log文件同级目录创建压缩文件
        val shellLogFile = File(LogUtils.getLogPath())
        // parentDir is used without a null check, so getLogPath must return a path that has a
        // parent directory.
        val parentDir = shellLogFile.parentFile
        val logPath = parentDir.absolutePath + File.separator + fileName
        val zipFile = File(logPath)
        LogUtils.e("压缩文件路径: ${zipFile.absolutePath}")
        // This value, not SpManager.deviceId, is what is sent in the snh form field below.
        val deviceId = "000000000000000"

        RxLifeScope().launch(
            {
                val responseData = withContext(Dispatchers.IO) {
                    // 3. 压缩文件到指定目录
                    val filesToCompress = mutableListOf<File>().apply {
                        add(File(LogUtils.getLogPath()))
                    }

                    val zipResult = ZipFileUtil.toZip(
                        zipFile.absolutePath,
                        filesToCompress
                    )

                    // On failure, any partly written archive is removed, and returning "" makes
                    // the callback report false without opening a connection.
                    if (!zipResult) {
                        zipFile.delete() // 清理可能的部分压缩文件
                        LogUtils.e("ZipFileUtil 失败")
                        return@withContext ""
                    }

                    // 4. 上传压缩文件
                    val boundary = "----WebKitFormBoundary7MA4YWxkTrZu0gW"
                    val uri = URL(url)
                    val con = uri.openConnection() as HttpURLConnection
                    con.setRequestProperty(
                        "Content-Type",
                        "multipart/form-data;boundary=$boundary"
                    )
                    con.doOutput = true
                    con.doInput = true
                    con.requestMethod = "POST"
                    con.setRequestProperty("Connection", "Keep-Alive")
                    con.setRequestProperty("Charset", "UTF-8")
                    con.setRequestProperty(
                        "User-Agent",
                        "Mozilla/5.0 (Linux; Android 10; ONEPLUS A5000) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/87.0.4280.100 Mobile Safari/537.36"
                    )
                    con.setRequestProperty(
                        "Accept",
                        "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.9"
                    )
                    con.connectTimeout = 30000
                    con.readTimeout = 30000
                    con.useCaches = false
                    con.connect()

                    // In the multipart layout, each part is "--" plus the boundary and CRLF, then
                    // its headers, a blank line and its content. The snh field is written complete
                    // here, while the file part stops after its headers so the zip bytes can be
                    // streamed directly after them.
                    val sb = StringBuilder().apply {
                        append("--$boundary")
                            .append("\r\n")
                        append("Content-Disposition: form-data; name=\"snh\"")
                                .append("\r\n\r\n")
                        append(deviceId)
                            .append("\r\n")

                        append("--$boundary")
                            .append("\r\n")
                        append("Content-Disposition: form-data; name=\"file\"; filename=\"${fileName}\"")
                                .append("\r\n")

                        // The part's Content-Type is derived from the .zip extension of logPath.
                        append("Content-Type:").append(guessMimeType(logPath))
                                .append("\r\n\r\n")
                    }

                    val outputStream = con.outputStream
                    outputStream.write(sb.toString().toByteArray(Charsets.UTF_8))
                    val fis = FileInputStream(zipFile)
                    val byteArray = ByteArray(512)
                    var len: Int
                    // The archive is streamed in 512-byte chunks instead of being loaded into
                    // memory.
                    while (fis.read(byteArray).also { len = it } != -1) {
                        outputStream.write(byteArray, 0, len)
                    }
                    fis.close()
                    // sb is reused for the trailer: a CRLF that ends the file content, then the
                    // closing delimiter with the extra "--" that marks the last part.
                    sb.setLength(0)
                    sb.append("\r\n")
                        .append("--").append(boundary)
                            .append("--\r\n")
                    outputStream.write(
                        sb.toString().toByteArray(Charsets.UTF_8)
                    )
                    outputStream.flush()
                    outputStream.close()
                    // Reading responseCode after the output stream is closed sends the finished
                    // body and blocks until the status arrives.
                    val responseCode = con.responseCode
                    LogUtils.e("上传日志文件code: $responseCode")
                    // A non-200 status skips the body and yields "", so the callback reports false
                    // while the logged code above shows why.
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        con.disconnect()
                        return@withContext ""
                    }
                    val inputStream = con.inputStream
                    val out = ByteArrayOutputStream()
                    try {
                        val bytes = ByteArray(256)
                        var count: Int
                        // This uses the same copy loop as sendPostRequest, and the finally below
                        // releases the stream and connection on every path.
                        while (inputStream.read(bytes).also { count = it } > 0) {
                            out.write(bytes, 0, count)
                        }
                    } finally {
                        inputStream.close()
                        out.close()
                        con.disconnect()
                    }
                    String(out.toByteArray(), Charsets.UTF_8)
                }
                callBack.invoke(responseData.isNotEmpty(), responseData)
            },
            { e ->
                LogUtils.e(e.message)
                callBack.invoke(false, e.message ?: "上传异常")
            },
            {},
            {
                // 5. 删除本地压缩文件
                if (zipFile.exists()) {
                    // Removes the temporary archive so zip files do not accumulate next to the
                    // log. The exists check skips the delete when the failed-zip branch has
                    // already removed the file.
                    zipFile.delete()
                }
            }
        )

    }


    /**
     * 由文件名获得对应的mime类型
     */
    private fun guessMimeType(path: String?): String {
        var contentTypeFor: String? = null
        val fileNameMap = URLConnection.getFileNameMap()
        try {
            // URLEncoder turns separators and colons into percent escapes but keeps letters,
            // digits and dots, so a path ending in ".zip" still ends in ".zip" and the map can
            // match its extension.
            contentTypeFor = fileNameMap.getContentTypeFor(URLEncoder.encode(path, "UTF-8"))
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
        if (contentTypeFor == null) {
            // When the map knows no type for the extension, the generic binary type is used, so
            // the part header always carries a value.
            contentTypeFor = "application/octet-stream"
        }
        LogUtils.i("MimeType= $contentTypeFor")
        return contentTypeFor
    }
}
