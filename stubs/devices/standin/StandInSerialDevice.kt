// Stand-in devices: serial readers on a pseudo-terminal pair made by socat (raw, no echo). The SDK opens `path`; the
// device reads the other end, takes the bytes that arrive together (no gap of 10 ms) as one command for receive(),
// and writes its replies. unplug() ends socat, so the port dies under the reader.
package standin

import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.nio.file.Files

abstract class StandInSerialDevice : AutoCloseable {
    private val dir: File = Files.createTempDirectory("serial").toFile()
    /** 读卡器一端（交给 SDK 的串口设备路径） */
    val path: String = File(dir, "reader").absolutePath
    private val devicePath = File(dir, "device").absolutePath
    private val socat = ProcessBuilder("socat", "pty,raw,echo=0,link=$path", "pty,raw,echo=0,link=$devicePath")
        .redirectErrorStream(true).start()
    private val port: RandomAccessFile
    /** 收到的每条指令 */
    val written = java.util.concurrent.LinkedBlockingQueue<ByteArray>()

    init {
        val end = System.currentTimeMillis() + 5000
        while (!(File(path).exists() && File(devicePath).exists()) && System.currentTimeMillis() < end) Thread.sleep(10)
        port = RandomAccessFile(devicePath, "rw")
        Thread({ readLoop() }, "StandInSerialDevice").apply { isDaemon = true }.start()
    }

    protected abstract fun receive(data: ByteArray)

    @Synchronized
    protected fun send(data: ByteArray) = try { port.write(data) } catch (e: Exception) { }

    /** 过一会儿再发（与前一条应答分开到达） */
    protected fun sendLater(data: ByteArray, delayMs: Long = 100) =
        Thread({ Thread.sleep(delayMs); send(data) }).apply { isDaemon = true }.start()

    private fun readLoop() {
        val input = FileInputStream(port.fd)
        val buffer = ByteArray(4096)
        try {
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                var data = buffer.copyOf(n)
                while (true) {
                    Thread.sleep(10)
                    if (input.available() == 0) break
                    data += buffer.copyOf(input.read(buffer, 0, minOf(buffer.size, input.available())))
                }
                written.add(data)
                receive(data)
            }
        } catch (e: Exception) {
        }
    }

    /** 拔掉串口：结束 socat，两端都失效 */
    fun unplug() {
        socat.destroy()
        socat.waitFor()
    }

    override fun close() {
        unplug()
        try { port.close() } catch (e: Exception) { }
        dir.deleteRecursively()
    }
}
