// Stand-in devices: USB readers under Robolectric. A StandInUsbDevice is a UsbDevice with one HID interface and an
// interrupt IN and OUT endpoint; what the host writes to OUT goes to receive(), and the packets the device queues are
// read from IN (-1 when nothing comes within the timeout; an interrupted reading thread also gets -1, and keeps its
// interrupt, as bulkTransfer does not throw). The shadows below (named in robolectric.properties) route a
// connection's transfers by endpoint, answer a permission request as the user would (setting `permissionAnswer`), and
// refuse to open a device without permission, as Android does (or with it, when `heldElsewhere`).
package standin

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

abstract class StandInUsbDevice(vendorId: Int, productId: Int, private val packetSize: Int = 64, private val pad: Boolean = true) {
    val inEndpoint = UsbEndpoint(UsbConstants.USB_DIR_IN or 1, UsbConstants.USB_ENDPOINT_XFER_INT, packetSize, 1)
    val outEndpoint = UsbEndpoint(UsbConstants.USB_DIR_OUT or 2, UsbConstants.USB_ENDPOINT_XFER_INT, packetSize, 1)
    val device: UsbDevice = UsbDevice::class.java.getDeclaredConstructor(String::class.java, Int::class.java, Int::class.java,
        Int::class.java, Int::class.java, Int::class.java, String::class.java, String::class.java, String::class.java,
        Array<UsbConfiguration>::class.java, IUsbSerialReader::class.java, Boolean::class.java, Boolean::class.java,
        Boolean::class.java, Boolean::class.java, Boolean::class.java).apply { isAccessible = true }
        .newInstance("/dev/bus/usb/001/%03d".format(vendorId % 1000), vendorId, productId, 0, 0, 0, "stand-in", "reader", "1.0",
            arrayOf(UsbConfiguration(1, "", 0x80, 50).apply {
                setInterfaces(arrayOf(UsbInterface(0, 0, "", UsbConstants.USB_CLASS_HID, 0, 0).apply { setEndpoints(arrayOf(inEndpoint, outEndpoint)) }))
            }), object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String?) = "" }, false, false, false, false, false)
    private val input = LinkedBlockingQueue<ByteArray>()
    /** 宿主写入的每一帧（测试用来检查发出的指令） */
    val written = LinkedBlockingQueue<ByteArray>()

    /** 宿主写入一帧 */
    protected abstract fun receive(data: ByteArray)

    /** pad 时补零到包长 */
    private fun padded(packet: ByteArray) = if (pad) packet.copyOf(maxOf(packet.size, packetSize)) else packet

    /** 设备发出一个包 */
    protected fun send(packet: ByteArray) = input.add(padded(packet))

    protected fun clearInput() = input.clear()

    /** IN 口没有待发的包时设备可主动发出的包（如寻卡通知） */
    protected open fun idle(): ByteArray? = null

    fun transfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        if (endpoint === outEndpoint) {
            buffer.copyOfRange(offset, offset + length).let { written.add(it); receive(it) }
            return length
        }
        val packet = input.poll() ?: idle()?.let(::padded) ?: try {
            input.poll(timeout.toLong(), TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            null
        } ?: return -1
        val n = minOf(length, packet.size)
        System.arraycopy(packet, 0, buffer, offset, n)
        return n
    }

    /** 插上设备；permission 为是否已有使用权限 */
    fun attach(permission: Boolean = true, broadcast: Boolean = false) {
        devices[inEndpoint] = this
        devices[outEndpoint] = this
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, permission)
        if (broadcast) RuntimeEnvironment.getApplication().sendBroadcast(
            Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    }

    /** 拔下设备：之后的传输都失败 */
    fun detach() {
        devices.remove(inEndpoint)
        devices.remove(outEndpoint)
        shadowOf(usbManager()).removeUsbDevice(device)
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    }

    companion object {
        private val devices = java.util.concurrent.ConcurrentHashMap<UsbEndpoint, StandInUsbDevice>()
        /** 用户对权限请求的回答；null 表示对话框一直没有回答 */
        @Volatile var permissionAnswer: Boolean? = true
        /** 为 true 时有权限也打不开设备（如另一个进程占着它） */
        @Volatile var heldElsewhere = false

        fun usbManager() = RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE) as UsbManager

        fun of(endpoint: UsbEndpoint?): StandInUsbDevice? = endpoint?.let { devices[it] }
    }
}

@Implements(UsbDeviceConnection::class)
class ShadowUsbConnection {
    /**
     * These three always return true in this shadow, whereas Android's UsbDeviceConnection returns
     * false when the interface cannot be claimed, released or selected.
     */
    @Implementation fun claimInterface(intf: UsbInterface, force: Boolean) = true
    @Implementation fun releaseInterface(intf: UsbInterface) = true
    @Implementation fun setInterface(intf: UsbInterface) = true
    @Implementation fun close() {}

    @Implementation
    fun bulkTransfer(endpoint: UsbEndpoint?, buffer: ByteArray, length: Int, timeout: Int) = bulkTransfer(endpoint, buffer, 0, length, timeout)

    @Implementation
    fun bulkTransfer(endpoint: UsbEndpoint?, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int =
        StandInUsbDevice.of(endpoint)?.transfer(endpoint!!, buffer, offset, length, timeout) ?: -1
}

@Implements(UsbManager::class)
class ShadowUsbManagerWithPermission : ShadowUsbManager() {
    @Implementation
    fun requestPermission(device: UsbDevice, pi: PendingIntent) {
        val granted = StandInUsbDevice.permissionAnswer ?: return
        if (granted) grantPermission(device)
        pi.send(RuntimeEnvironment.getApplication(), 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
    }

    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection? {
        if (!hasPermission(device)) throw SecurityException("User has not given permission to device $device")
        if (StandInUsbDevice.heldElsewhere) return null
        return super.openDevice(device)
    }
}
