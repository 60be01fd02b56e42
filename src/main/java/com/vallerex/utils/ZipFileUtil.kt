/*
 * toZip writes each given file or directory tree into one zip and returns false on any failure.
 */
package com.vallerex.utils

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * 压缩文件：目录按相对路径放入 zip
 */
object ZipFileUtil {
    fun toZip(zipFilePath: String, files: List<File>): Boolean = try {
        ZipOutputStream(File(zipFilePath).outputStream()).use { zip ->
            for (root in files) {
                root.walkTopDown().filter { it.isFile }.forEach { file ->
                    zip.putNextEntry(ZipEntry(root.name + File.separator + file.relativeTo(root).path.ifEmpty { file.name }))
                    file.inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()
                }
            }
        }
        true
    } catch (e: Exception) {
        LogUtils.e("压缩失败：" + e.message)
        false
    }
}
