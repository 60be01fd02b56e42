// Part of the native-library stand-ins (NativeUtils, IotUtils): a serial port opened as its device
// file (a real tty or a pseudo-terminal), with the read conventions of those libraries.
package com.vallerex.jni

import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.RandomAccessFile

class SerialPortFile {
    private var file: RandomAccessFile? = null
    private var path = ""

    fun open(path: String, baudRate: Int): FileDescriptor? = try {
        close()
        this.path = path
        setSpeed(path, baudRate)
        RandomAccessFile(path, "rw").also { file = it }.fd
    } catch (e: Exception) {
        null
    }

    fun close() {
        try { file?.close() } catch (e: Exception) { }
        file = null
    }

    /**
     * 在 waitMs 毫秒内等到数据后读入 buf，直到读满或 20 毫秒内没有新数据：0 读到数据，-1 串口异常（设备文件已不在，
     * 如拔掉的 USB 串口），-2 没有数据
     */
    // 两个线程同时读同一个串口时，一个读走了另一个看到的数据，后者会一直阻塞：读取一次只让一个线程进行
    @Synchronized
    fun read(waitMs: Long, buf: ByteArray): Int {
        val input = file?.let { FileInputStream(it.fd) } ?: return -1
        return try {
            var end = System.currentTimeMillis() + waitMs
            var n = 0
            while (n < buf.size) {
                if (input.available() > 0) {
                    n += input.read(buf, n, minOf(buf.size - n, input.available()))
                    end = System.currentTimeMillis() + 20
                } else if (System.currentTimeMillis() >= end) {
                    break
                } else {
                    Thread.sleep(1)
                }
            }
            if (n > 0) 0 else if (java.io.File(path).exists()) -2 else -1
        } catch (e: Exception) {
            -1
        }
    }

    fun write(data: ByteArray): Int {
        val output = file?.let { FileOutputStream(it.fd) } ?: return -1
        return try { output.write(data); output.flush(); data.size } catch (e: Exception) { -1 }
    }

    companion object {
        /** 设置串口速率（原始模式）；不是终端设备或没有 stty 时不变 */
        fun setSpeed(path: String, baudRate: Int) {
            try { ProcessBuilder("stty", "-F", path, baudRate.toString(), "raw", "-echo").start().waitFor() } catch (e: Exception) { }
        }
    }
}
