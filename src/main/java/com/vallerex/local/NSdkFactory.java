/*
 * Builds INSdk objects, one static method per reader transport (Bluetooth, NFC, OCR passport,
 * serial port, SAM, several USB variants). Each method creates a new IReadCardService
 * implementation and wraps it in a JDK dynamic proxy whose invocation handler is an NSdkHandler
 * holding that service. Every call on the returned INSdk therefore goes to NSdkHandler rather than
 * straight to the service. Nothing is cached, so each call gives a new proxy with its own service
 * object and no state shared with earlier results.
 */
package com.vallerex.local;

import com.vallerex.local.ble.ReadCardBle2;
import com.vallerex.local.nfc.ReadCardNfc;
import com.vallerex.local.nfc.passport.ReadCardNfcPassport;
import com.vallerex.local.nfc.passport.ReadCardOcrPassport;
import com.vallerex.local.sam.serialport.ReadCardSamSerialport;
import com.vallerex.local.sam.usb.ReadCardSamUsb;
import com.vallerex.local.serialport.ReadCardSerialPort;
import com.vallerex.local.usb.ReadCardUsb;
import com.vallerex.local.usb.ReadCardUsb_TC;
import com.vallerex.local.usb_dk.ReadCardPortDK;
import com.vallerex.local.usb_dk.ReadCardUsbDK;
import com.vallerex.local.usb_dk.passport.ReadCardPortDKPassport;
import com.vallerex.local.usb_xzkj.ReadCardUsbXZKJ;

import java.lang.reflect.Proxy;

public class NSdkFactory {

    /**
     * The constructor is public but always throws AssertionError, so any instantiation fails,
     * including one made through reflection; callers use the static factory methods only.
     */
    public NSdkFactory(){
        throw new AssertionError("NSdkFactory class cant be instantiation");
    }
    /*蓝牙*/
    public static INSdk BLESdkImpl(){
        // A new service is created on every call, so two INSdk objects from this method never
        // share reader state.
        final IReadCardService readCardService = new ReadCardBle2();
        // The proxy implements only INSdk, so the cast always succeeds; it uses INSdk's own class
        // loader so the interface is visible to the generated proxy class. Every interface call,
        // and also equals, hashCode and toString, is routed to NSdkHandler.invoke.
        return (INSdk) Proxy.newProxyInstance(
                INSdk.class.getClassLoader(),
                new Class<?>[]{INSdk.class},
                new NSdkHandler(readCardService));
    }
    /*NFC 护照*/
    public static INSdk NFCPassportSdkImpl(){
        // Built exactly like BLESdkImpl; only the service class differs, here ReadCardNfcPassport.
        final IReadCardService readCardService = new ReadCardNfcPassport();
        return (INSdk) Proxy.newProxyInstance(
                INSdk.class.getClassLoader(),
                new Class<?>[]{INSdk.class},
                new NSdkHandler(readCardService));
    }
    /*NFC*/
    public static INSdk NFCSdkImpl(){

        final IReadCardService readCardService = new ReadCardNfc();
        return (INSdk) Proxy.newProxyInstance(
                INSdk.class.getClassLoader(),
                new Class<?>[]{INSdk.class},
                new NSdkHandler(readCardService));
    }
    /*OCR 护照*/
    public static INSdk OCRSdkPassportImpl(){
        // Uses ReadCardOcrPassport, a different service class from NFCPassportSdkImpl's
        // ReadCardNfcPassport.
        final IReadCardService readCardService = new ReadCardOcrPassport();
        return (INSdk) Proxy.newProxyInstance(
                INSdk.class.getClassLoader(),
                new Class<?>[]{INSdk.class},
                new NSdkHandler(readCardService));
    }
    /*串口 -- sam*/
    public static INSdk SamSerialPortSdkImpl(){
        final IReadCardService readCardService = new ReadCardSamSerialport();
        return (INSdk) Proxy.newProxyInstance(
                INSdk.class.getClassLoader(),
                new Class<?>[]{INSdk.class},
                new NSdkHandler(readCardService));
    }
    /*USB -- SAM*/
    public static INSdk SamUSBSdkImpl(){
        final IReadCardService readCardService = new ReadCardSamUsb();
        return (INSdk) Proxy.newProxyInstance(
                INSdk.class.getClassLoader(),
                new Class<?>[]{INSdk.class},
                new NSdkHandler(readCardService));
    }
    /*串口 DK 护照*/
    public static INSdk SerialPortDKPassportSdkImpl(){
        // The DK passport reader uses its own service class, separate from ReadCardPortDK in
        // SerialPortDKSdkImpl.
        final IReadCardService readCardService = new ReadCardPortDKPassport();
        return (INSdk) Proxy.newProxyInstance(
                INSdk.class.getClassLoader(),
                new Class<?>[]{INSdk.class},
                new NSdkHandler(readCardService));
    }
    /*串口 DK*/
    public static INSdk SerialPortDKSdkImpl(){
        final IReadCardService readCardService = new ReadCardPortDK();
        return (INSdk) Proxy.newProxyInstance(
                INSdk.class.getClassLoader(),
                new Class<?>[]{INSdk.class},
                new NSdkHandler(readCardService));
    }
    /*串口*/
    public static INSdk SerialPortSdkImpl() {
        final IReadCardService readCardService = new ReadCardSerialPort();
        return (INSdk) Proxy.newProxyInstance(
                INSdk.class.getClassLoader(),
                new Class<?>[]{INSdk.class},
                new NSdkHandler(readCardService));
    }
    /*USB DK*/
    public static INSdk USBDKSdkImpl(){
        final IReadCardService readCardService = new ReadCardUsbDK();
        return (INSdk) Proxy.newProxyInstance(
                INSdk.class.getClassLoader(),
                new Class<?>[]{INSdk.class},
                new NSdkHandler(readCardService));
    }
    /*USB*/
    public static INSdk USBSdkImpl() {
        final IReadCardService readCardService = new ReadCardUsb();
        return (INSdk) Proxy.newProxyInstance(
                INSdk.class.getClassLoader(),
                new Class<?>[]{INSdk.class},
                new NSdkHandler(readCardService));
    }
    /*USB TC*/
    public static INSdk USBTCSdkImpl() {
        // ReadCardUsb_TC is a separate implementation from ReadCardUsb; the two factory methods
        // differ only in which class they create.
        final IReadCardService readCardService = new ReadCardUsb_TC();
        return (INSdk) Proxy.newProxyInstance(
                INSdk.class.getClassLoader(),
                new Class<?>[]{INSdk.class},
                new NSdkHandler(readCardService));
    }
    /*USB XZKJ*/
    public static INSdk USBXZKJSdkImpl() {
        // To support another transport, follow the same pattern: create its IReadCardService and
        // wrap it in a proxy with a new NSdkHandler.
        final IReadCardService readCardService = new ReadCardUsbXZKJ();
        return (INSdk) Proxy.newProxyInstance(
                INSdk.class.getClassLoader(),
                new Class<?>[]{INSdk.class},
                new NSdkHandler(readCardService));
    }

}
