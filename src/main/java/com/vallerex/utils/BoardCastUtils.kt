/*
 * Listens for the USB permission action and USB device and accessory attach and detach broadcasts
 * through one shared UsbReceiver, registered on the application context. The volatile flag pairs
 * the two methods, so a second register or an unregister without a prior register does nothing.
 */
package com.vallerex.utils

import android.content.Context
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.os.Build
import app.usb.receiver.UsbReceiver

object BoardCastUtils {
    @JvmField
    val usbReceiver: UsbReceiver = UsbReceiver()
    @Volatile
    @JvmField
    var isRegisterReceiver:Boolean = false
    @JvmField
    var ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION"

    fun registUsbBoard(context: Context) {
        if (isRegisterReceiver==false) {
            isRegisterReceiver = true
            val filter = IntentFilter(ACTION_USB_PERMISSION)
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)
            filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED)
            // From API 34, registering for broadcasts that are not system-only needs an explicit
            // export flag, and exported lets other apps' permission intents arrive.
            if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                context.applicationContext.registerReceiver(usbReceiver,
                    filter, Context.RECEIVER_EXPORTED)
            else
                context.applicationContext.registerReceiver(usbReceiver, filter)
        }
    }
    fun unRegistUsb(context: Context) {
        if (isRegisterReceiver) {
            isRegisterReceiver = false
            // Uses the application context, the same one registration used, as unregistering on
            // another context would throw.
            context.applicationContext.unregisterReceiver(usbReceiver)
        }
    }
    

}
