// Stand-in for the SDK's native library (libnative, not in this repository). TEA is done with
// BouncyCastle under a key of this stand-in; the serial port is the device file opened directly;
// the dex loading of the old SDK path has no stand-in and answers null.
package com.vallerex.jni

import android.content.Context
import dalvik.system.DexClassLoader
import org.bouncycastle.crypto.engines.TEAEngine
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher
import org.bouncycastle.crypto.params.KeyParameter
import java.io.FileDescriptor

object NativeUtils {
    private val TEA_KEY = "ReadCardStandIn!".toByteArray(Charsets.US_ASCII)
    private var sm4Key: String? = null
    private val port = SerialPortFile()

    private fun tea(encrypt: Boolean, data: ByteArray): ByteArray {
        val cipher = PaddedBufferedBlockCipher(TEAEngine())
        cipher.init(encrypt, KeyParameter(TEA_KEY))
        val out = ByteArray(cipher.getOutputSize(data.size))
        val n = cipher.processBytes(data, 0, data.size, out, 0)
        return out.copyOf(n + cipher.doFinal(out, n))
    }

    @JvmStatic
    fun EncodeTea(data: ByteArray): ByteArray = tea(true, data)

    @JvmStatic
    fun DecodeTea(data: ByteArray): ByteArray = tea(false, data)

    /** SM4 密钥（空格分隔的十六进制），null 清除 */
    @JvmStatic
    fun setKey(key: String?, second: String?) {
        sm4Key = key
    }

    @JvmStatic
    fun isKey(): Boolean = sm4Key != null

    @JvmStatic
    fun openSerialport(context: Context, path: String, baudRate: Int, flags: Int): FileDescriptor? = port.open(path, baudRate)

    @JvmStatic
    fun closeSerialport() = port.close()

    /** 在 time 毫秒内读入 buf：0 读到数据，-1 串口异常，-2 没有数据 */
    @JvmStatic
    fun readData(time: Long, buf: ByteArray): Int = port.read(time, buf)

    @JvmStatic
    fun writeData(data: ByteArray): Int = port.write(data)

    @JvmStatic
    fun getClass(loader: DexClassLoader, version: Int): Class<*>? = null

    @JvmStatic
    fun initCs(context: Context, parent: ClassLoader, version: String): DexClassLoader? = null
}
