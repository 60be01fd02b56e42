/*
 * Routes three USB broadcasts to reader singletons chosen by pairs of vendor and product IDs: the
 * permission result, device attach and device detach. A permission result hands the granted device
 * to the matching singleton's getChannle. If that intent carries no device, the reader type in
 * Constant.READCARD_TYPE picks which singleton starts again. An attach event waits one second on a
 * coroutine and then calls the matching singleton's findDevice. A detach event for any of the four
 * pairs clears Constant.OPEN_USB, then stops and releases the reader in CardReaderHolder; other
 * IDs fall through every branch without action.
 */
package app.usb.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import app.nfc.apdu.CardReaderHolder
import com.vallerex.constants.Constant
import com.vallerex.local.sam.usb.SamUsbDevice
import com.vallerex.local.usb.UsbHidDevice
import com.vallerex.local.usb_dk.UsbHidDevicedk
import com.vallerex.local.usb_xzkj.UsbHidDeviceXZKJ
import com.vallerex.utils.LogUtils
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Only the three actions matched in onReceive do anything, and any other action matches no branch.
 */
class UsbReceiver : BroadcastReceiver() {
    /**
     * A permission broadcast reaches the first branch only when its action equals this string
     * exactly.
     */
    private val usbPermissionAction = "com.android.example.USB_PERMISSION"
    /**
     * A null intent gives a null action, which matches no branch, so the call returns without
     * doing anything.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        when (intent?.action) {
            // Nothing in this branch runs when context is null, not even the log line.
            usbPermissionAction -> {///触发usb权限后的结果
                if (context != null) {
                    val device: UsbDevice? =
                        intent?.getParcelableExtra<UsbDevice?>(UsbManager.EXTRA_DEVICE)
                    LogUtils.i("readcard", "获得了usb使用权限,VID:${device?.vendorId}，PID:${device?.productId}")
                    //校验VID和PID
                    if (device != null) {
                        // Vendor 1155 appears in two branches, so both fields decide the route:
                        // 1155 with product 12322 goes to UsbHidDeviceXZKJ, while 1155 with 22315
                        // goes to UsbHidDevicedk. An unmatched pair is logged and dropped.
                        when {
                            device.vendorId == 49686
                                    && device.productId == 258 -> {
                                UsbHidDevice.instance.getChannle(context, device)
                            }

                            device.vendorId == 1155
                                    && device.productId == 12322 -> {
                                UsbHidDeviceXZKJ.getInstance().getChannle(context, device)
                            }

                            device.vendorId == 1155
                                    && device.productId == 22315 -> {
                                UsbHidDevicedk.instance.getChannle(context, device)
                            }

                            device.vendorId == 1024
                                    && device.productId == 50010 -> {
                                SamUsbDevice.init.getChannle(context, device)
                            }

                        }
                    } else {
                        //device为null时，按当前读卡器类型重新初始化
                        when (Constant.READCARD_TYPE.ordinal) {
                            // These numbers are ordinals of the READCARD_TYPE enum, so they depend
                            // on the order in which its constants are declared. Reordering that
                            // enum would change which reader is started. Any ordinal other than 0,
                            // 7, 10 and 4 does nothing.
                            0 -> {  //usb hid 读卡器
                                UsbHidDevice.instance.getChannle(context)
                            }

                            7 -> { //xzkj 读卡器
                                UsbHidDeviceXZKJ.getInstance().getChannle(context)
                            }

                            10 -> {  //dk 读卡器
                                UsbHidDevicedk.instance.getChannle(context)
                            }

                            4 -> { //SAM类型读卡器

                                // Unlike the other three readers, the SAM reader is started again
                                // through getUsbDevice rather than getChannle.
                                SamUsbDevice.init.getUsbDevice(context)
                            }
                        }

                    }
                }
            }

            // Here the log line runs before the null-context check, so an attach event is logged
            // even when context is null.
            UsbManager.ACTION_USB_DEVICE_ATTACHED -> {//外接设备
                val device: UsbDevice? =
                    intent?.getParcelableExtra<UsbDevice?>(UsbManager.EXTRA_DEVICE)
                LogUtils.i("readcard", "usb设备插入:VID:${device?.vendorId} PID:${device?.productId}")
                if (context != null) {
                    when {
                        //usb hid 读卡器
                        device != null && device.vendorId == 49686
                                && device.productId == 258 -> {
                            // onReceive returns before findDevice runs. The coroutine has no
                            // dispatcher given, so GlobalScope runs it on Dispatchers.Default, and
                            // its lifetime is not tied to this receiver.
                            GlobalScope.launch {
                                delay(1000)
                                UsbHidDevice.instance.findDevice(context)
                            }
                        }
                        //xzkj usb 读卡器
                        device != null && device.vendorId == 1155
                                && device.productId == 12322 -> {
                            GlobalScope.launch {
                                delay(1000)
                                UsbHidDeviceXZKJ.getInstance().findDevice(context)
                            }
                        }
                        //dk usb 读卡器
                        device != null && device.vendorId == 1155 && device.productId == 22315 -> {
                            GlobalScope.launch {
                                delay(1000)
                                UsbHidDevicedk.instance.findDevice(context)
                            }
                        }

                        //sam usb 读卡器
                        device != null && device.vendorId == 1024 && device.productId == 50010 -> {
                            GlobalScope.launch {
                                delay(1000)
                                SamUsbDevice.init.findDevice(context)
                            }
                        }
                    }
                }
            }

            // The four branches here run the same three steps, so the reader in CardReaderHolder
            // is stopped whichever of the four readers was unplugged.
            UsbManager.ACTION_USB_DEVICE_DETACHED -> {//外接设备被移除
                val device: UsbDevice? =
                    intent?.getParcelableExtra<UsbDevice?>(UsbManager.EXTRA_DEVICE)
                LogUtils.i("readcard", "usb设备拔出:VID:${device?.vendorId} PID:${device?.productId}")
                if (context != null) {
                    when {
                        //usb hid 读卡器
                        device != null && device.vendorId == 49686
                                && device.productId == 258 -> {
                            // OPEN_USB is cleared before the reader calls, so it is false even
                            // when CardReaderHolder.cardReader is null and both calls are skipped.
                            Constant.OPEN_USB = false
                            CardReaderHolder.cardReader?.readCardStop()
                            // Release runs after readCardStop, so the reader is stopped before it
                            // is released.
                            CardReaderHolder.cardReader?.readCardReleaseDestory()
                        }
                        //xzkj usb 读卡
                        device != null && device.vendorId == 1155
                                && device.productId == 12322 -> {
                            Constant.OPEN_USB = false
                            CardReaderHolder.cardReader?.readCardStop()
                            CardReaderHolder.cardReader?.readCardReleaseDestory()
                        }

                        //sam usb读卡器
                        device != null && device.vendorId == 1024
                                && device.productId == 50010 -> {
                            Constant.OPEN_USB = false
                            CardReaderHolder.cardReader?.readCardStop()
                            CardReaderHolder.cardReader?.readCardReleaseDestory()
                        }

                        //dk usb读卡器
                        device != null && device.vendorId == 1155
                                && device.productId == 22315 -> {
                            Constant.OPEN_USB = false
                            CardReaderHolder.cardReader?.readCardStop()
                            CardReaderHolder.cardReader?.readCardReleaseDestory()
                        }
                    }
                }
            }

        }
    }
}
