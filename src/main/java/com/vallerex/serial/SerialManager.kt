/*
 * Reads and writes a serial device file. open sets the rate with stty, then starts a daemon thread
 * that groups bytes arriving within 20 ms of each other into one frame. Each frame goes to the
 * queue of a pending sendWithReturn if there is one, otherwise to the receive listener. open,
 * close and sendWithReturn are synchronized, while the reading thread closes the port on its own
 * through the atomic reference when a read fails.
 */
package com.vallerex.serial

import com.vallerex.utils.LogUtils
import java.io.RandomAccessFile
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * 串口收发：打开串口设备文件，后台线程读取数据；一段连续到达的数据（间隔不超过 20 毫秒）为一帧，
 * 交给接收监听；sendWithReturn 等待期间收到的帧作为它的返回。读取出错时串口关闭
 */
class SerialManager {

    interface onReceiveDataListener {
        fun OnReceiverData(serialPort: String?, bytes: ByteArray?)
    }

    private val port = AtomicReference<RandomAccessFile?>()
    private var path: String? = null
    private var receiver: onReceiveDataListener? = null
    private var replies: LinkedBlockingQueue<ByteArray>? = null

    val isOpen: Boolean get() = port.get() != null

    @Synchronized
    fun open(path: String, baudRate: String): Boolean {
        // Closing first makes any earlier reading thread exit, because its loop runs only while
        // port still holds its own file.
        close()
        return try {
            // 速率由 stty 设置（原始模式）；不是终端设备时不变
            try { ProcessBuilder("stty", "-F", path, baudRate, "raw", "-echo").start().waitFor() } catch (e: Exception) { }
            val file = RandomAccessFile(path, "rw")
            port.set(file)
            this.path = path
            Thread({ readLoop(file) }, "SerialManager").apply { isDaemon = true }.start()
            true
        } catch (e: Exception) {
            LogUtils.e("readcard", "串口打开失败：" + e.message)
            false
        }
    }

    private fun readLoop(file: RandomAccessFile) {
        val input = java.io.FileInputStream(file.fd)
        val buffer = ByteArray(4096)
        try {
            while (port.get() === file) {
                val n = input.read(buffer)
                if (n < 0) break
                var frame = buffer.copyOf(n)
                // 20 毫秒内继续到达的数据属于同一帧
                while (true) {
                    val deadline = System.currentTimeMillis() + 20
                    // Polls every millisecond until bytes arrive or 20 ms pass; each further chunk
                    // starts a fresh 20 ms window.
                    while (input.available() == 0 && System.currentTimeMillis() < deadline) Thread.sleep(1)
                    if (input.available() == 0) break
                    frame += buffer.copyOf(input.read(buffer, 0, minOf(buffer.size, input.available())))
                }
                val waiting = replies
                // While a reply is awaited, sendWithReturn takes the frame and the listener does
                // not see it.
                if (waiting != null) waiting.offer(frame) else receiver?.OnReceiverData(path, frame)
            }
        } catch (e: Exception) {
            LogUtils.i("readcard", "串口读取结束：" + e.message)
        }
        // 读不下去的串口（如设备拔出）关闭，isOpen 随之为 false（不等 sendWithReturn 的锁）
        if (port.compareAndSet(file, null)) try { file.close() } catch (e: Exception) { }
    }

    fun send(bytes: ByteArray): Boolean = try {
        port.get()?.let { it.write(bytes); true } ?: false
    } catch (e: Exception) {
        LogUtils.e("readcard", "串口写入失败：" + e.message)
        false
    }

    /** 发送后等待 outtime 毫秒内的一帧返回；没有返回时为空数组 */
    @Synchronized
    fun sendWithReturn(bytes: ByteArray, outtime: Int): ByteArray {
        val queue = LinkedBlockingQueue<ByteArray>()
        // The queue is installed before sending so that a fast reply is not lost to the listener;
        // an outtime of 500 waits at most 500 ms.
        replies = queue
        try {
            // A failed write returns the empty array at once.
            if (!send(bytes)) return byteArrayOf()
            return queue.poll(outtime.toLong(), TimeUnit.MILLISECONDS) ?: byteArrayOf()
        } finally {
            replies = null
        }
    }

    fun setOnReceiveDataListener(listener: onReceiveDataListener?) {
        receiver = listener
    }

    @Synchronized
    fun close() {
        val file = port.getAndSet(null)
        try { file?.close() } catch (e: Exception) { }
    }
}
