/*
 * Reacts to USB broadcasts for three reader devices, each identified by a fixed vendorId/productId
 * pair: 49686/258, 1155/12322 and 1024/50010. A permission result opens that device's channel. An
 * attach event schedules a device search after one second. A detach event clears the shared
 * Constant.OPEN_USB flag. Any other ID pair is ignored, as is a null context or a missing device
 * extra.
 */
package com.vallerex.local.usb.boardcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.vallerex.constants.Constant
import com.vallerex.local.sam.usb.SamUsbDevice
import com.vallerex.local.usb.UsbHidDevice
import com.vallerex.local.usb_xzkj.UsbHidDeviceXZKJ
import com.vallerex.utils.LogUtils
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class UsbReceiver : BroadcastReceiver() {
    /**
     * Only an intent whose action equals exactly this string is handled as a permission result;
     * attach and detach are matched through the UsbManager constants instead.
     */
    private val ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION"
    override fun onReceive(context: Context?, intent: Intent?) {
        val action = intent?.action
        if (ACTION_USB_PERMISSION == action) {
            LogUtils.i("readcard", "获得了usb使用权限")
            if (context != null) {
                val device = intent?.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                // Each reader type has its own handler: the two HID types open a channel with
                // getChannle, while the SAM device uses getUsbDevice.
                if (device != null && device.vendorId == 49686 && device.productId == 258) { //HID读卡器
                    UsbHidDevice.getInstance().getChannle(context)
                } else if (device != null && device.vendorId == 1155 && device.productId == 12322) { //XZKJ读卡器
                    UsbHidDeviceXZKJ.getInstance().getChannle(context)
                } else if (device != null && device.vendorId == 1024 && device.productId == 50010) { //SAM USB设备
                    SamUsbDevice.getInit().getUsbDevice(context)
                }
            }
        } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED == action) {
            val device = intent?.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
            LogUtils.i("readcard", "usb设备插入:VID:${device?.vendorId} PID:${device?.productId}")
            if (context != null) {
                if (device != null && device.vendorId == 49686 && device.productId == 258) { //HID读卡器
                    // The one-second wait runs inside a GlobalScope coroutine, so onReceive
                    // returns at once instead of blocking, and findDevice then runs on that
                    // coroutine rather than the broadcast thread.
                    GlobalScope.launch {
                        delay(1000)
                        UsbHidDevice.getInstance().findDevice(context)
                    }
                } else if (device != null && device.vendorId == 1155 && device.productId == 12322) { //XZKJ读卡器
                    GlobalScope.launch {
                        delay(1000)
                        UsbHidDeviceXZKJ.getInstance().findDevice(context)
                    }
                } else if (device != null && device.vendorId == 1024 && device.productId == 50010) { //SAM USB设备
                    GlobalScope.launch {
                        delay(1000)
                        SamUsbDevice.getInit().findDevice(context)
                    }
                }
            }

        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED == action) {
            LogUtils.i("readcard", "usb设备拔出")
            val device = intent?.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
            if (context != null) {
                // All three reader types clear the one shared Constant.OPEN_USB flag; detaching
                // any other device leaves it unchanged.
                if (device != null && device?.vendorId == 49686 && device?.productId == 258) { //HID读卡器
                    Constant.OPEN_USB = false
                } else if (device != null && device.vendorId == 1155 && device.productId == 12322) { //XZKJ读卡器
                    Constant.OPEN_USB = false
                } else if (device != null && device.vendorId == 1024 && device.productId == 50010) { //SAM USB设备
                    Constant.OPEN_USB = false
                }
            }
        }
    }
}
