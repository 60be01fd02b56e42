// Stand-in for the IoT board's native library (IotUtils, not in this repository): its serial port is the
// device file (SerialPortFile); mode selects how long a read waits, (mode + 1) * 100 ms.
package com.vallerex.jni

import android.content.Context
import java.io.FileDescriptor

object IotUtils {
    private val port = SerialPortFile()

    fun openSerialport(context: Context, path: String, baudRate: Int, flags: Int): FileDescriptor? = port.open(path, baudRate)

    fun closeSerialport(fd: FileDescriptor?) = port.close()

    /** 0 读到数据，-1 串口异常，-2 还没有数据 */
    fun readData(mode: Int, buf: ByteArray?): Int = if (buf == null) -1 else port.read((mode + 1) * 100L, buf)

    fun writeData(data: ByteArray) {
        port.write(data)
    }
}
