/*
 * Does two jobs: it produces a stable device identifier, and it loads INSdk implementations
 * through a DexClassLoader obtained from NativeUtils. getDeviceId returns a stored value when
 * there is one; otherwise it tries a system property, the build serial, the telephony device id,
 * the MAC address and finally a random UUID prefix, then saves the result to SharedPreferences.
 * initCs stores the class loader statically and the Context weakly. getSdk uses that loader to ask
 * NativeUtils for a class by version and instantiates it. getSdk can retry initCs only through a
 * Context left by an earlier initCs call.
 */
package com.vallerex.utils;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.vallerex.jni.NativeUtils;
import com.vallerex.local.INSdk;

import dalvik.system.DexClassLoader;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Objects;
import java.util.UUID;

public class DeviceIdUtil {

    /**
     * Assigned only in initCs, and only while it is still null.
     */
    public static DexClassLoader dexClassLoader;

    /**
     * Held weakly so it does not keep the Context alive; get() may return null after collection,
     * and getSdk then cannot retry initialization.
     */
    public static WeakReference<Context> contextRef = new WeakReference<>(null);

    public static Context getContext2(){
        return contextRef.get();
    }


    @SuppressLint("HardwareIds")
    public static String getMacAddress(){
        StringBuilder macSerial = new StringBuilder();
        try {
            // Tries eth1 first, then wlan0; returns "" when neither exists or neither has a
            // hardware address.
            NetworkInterface nif = NetworkInterface.getByName("eth1");
            if (nif == null) {
                nif = NetworkInterface.getByName("wlan0");
            }
            if (nif == null) {
                return "";
            }

            byte[] macBytes = nif.getHardwareAddress();
            if (macBytes == null) {
                return "";
            }

            for (byte b : macBytes) {
                // "%02X:" per byte gives "AA:BB:CC:DD:EE:FF:" for six bytes; the trailing colon is
                // removed below, leaving 17 characters.
                macSerial.append(String.format("%02X:", b));
            }

            // 去除最后一个冒号
            if (macSerial.length() > 0) {
                macSerial.deleteCharAt(macSerial.length() - 1);
            }
            return macSerial.toString();

        } catch (SocketException e) {
            e.printStackTrace();
            return "";
        }
    }
    @SuppressLint("MissingPermission")
    public static String getDeviceId(Context context) {
        String deviceId = null;
        String longCode="";
        try {
            // Errors reading preferences are printed and leave longCode empty, which leads to
            // recomputing the id.
            SharedPreferences preferences = context.getSharedPreferences("deviceId",Context.MODE_PRIVATE);
            longCode = preferences.getString("deviceId","");
        }catch (Exception e){
            e.printStackTrace();
        }
        // A stored value is returned unless it is empty or equals the checked literal; in those
        // cases the id is derived again.
        if(TextUtils.isEmpty(longCode) || Objects.equals(longCode,  "0123456789ABCDEF")){

        }else {
            return longCode;
        }
        if(TextUtils.isEmpty(longCode) || "unknown".equals(longCode) || Objects.equals(longCode,  "0123456789ABCDEF")){
            // getSystemProperties yields "unknown" for an absent key. split keeps only the first
            // space-separated word, so "ABC 123" gives "ABC".
            longCode=getSystemProperties("gsm.serial", "").split(" ")[0];
        }

        try {
            if(TextUtils.isEmpty(longCode) || "unknown".equals(longCode) || Objects.equals(longCode,  "0123456789ABCDEF")){
                // Build.getSerial can throw SecurityException without the needed permission; the
                // catch leaves longCode as it was.
                if (Build.VERSION.SDK_INT>=26){
                    longCode=Build.getSerial();
                }else {
                    longCode=Build.SERIAL;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            if (TextUtils.isEmpty(longCode) || "unknown".equals(longCode) || Objects.equals(longCode,  "0123456789ABCDEF")) {
                try {
                    // getDeviceId can throw without permission; the catch leaves deviceId null,
                    // and the MAC step follows.
                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    deviceId = tm.getDeviceId();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // A usable serial-based value becomes the id directly.
                deviceId = longCode;
            }
        }catch (Exception e){
            e.printStackTrace();
            deviceId = longCode;
        }
        try {
            if (TextUtils.isEmpty(deviceId) || "unknown".equals(deviceId)) {
                // The MAC address without colons, for example 12 hex digits; "" means the UUID
                // step follows.
                deviceId = getMacAddress().replace(":","");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(deviceId) || "unknown".equals(deviceId)) {
            // A UUID without dashes is 32 hex digits, cut to the first 16.
            deviceId = UUID.randomUUID().toString().replace("-","");
            if(!TextUtils.isEmpty(deviceId)){
                if (deviceId.length()>16) {
                    deviceId = deviceId.substring(0,16);
                }
            }
        }
        try {
            SharedPreferences preferences = context.getSharedPreferences("deviceId",Context.MODE_PRIVATE);
            // apply writes in the background; later calls return this value from the first branch,
            // so the id stays the same until the stored preferences are cleared.
            preferences.edit().putString("deviceId",deviceId).apply();
        }catch (Exception e){
            e.printStackTrace();
        }
        return deviceId;
    }

    /**
     * 通过动态加载的类加载器按版本获取SDK实现
     */
    public static INSdk getSdk(int version) {

        // Lazy initialization works only if an earlier initCs left a Context that has not been
        // collected.
        if (dexClassLoader==null && getContext2()!=null){
            LogUtils.INSTANCE.e("DeviceIdUtil","myDexClassLoader init");
            initCs(getContext2());
        }
        try {
            // Only logs; the loader check below decides the result.
            if (getContext2()==null){
                LogUtils.INSTANCE.e("DeviceIdUtil","getContext() is null");
            }
            if (dexClassLoader==null){
                LogUtils.INSTANCE.e("DeviceIdUtil","myDexClassLoader is null");
                return null;
            }else {
                Class clazz = NativeUtils.getClass(dexClassLoader,version);
                if (clazz == null) {
                    LogUtils.INSTANCE.e("DeviceIdUtil","clazz is null , version = "+version);
                    return null;
                }else {
                    // Class.newInstance needs an accessible no-argument constructor. Its
                    // exceptions, and a ClassCastException when the class is not an INSdk, are
                    // caught, logged, and turned into a null return.
                    return (INSdk) clazz.newInstance();
                }
            }
        } catch (Exception e) {
            LogUtils.INSTANCE.e("DeviceIdUtil","getSdk error = "+e.getMessage());
        }
        return null;
    }

    public static String getSystemProperties(String key, String defaultValue) {
        String ret = defaultValue;
        try {
            // Reflection on the hidden SystemProperties.get(String, String); passing clazz as the
            // receiver works because the method is static.
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class,String.class);
            // "unknown" is passed as the fallback, so an absent key returns "unknown";
            // defaultValue is returned only when the reflection itself throws.
            ret = (String) get.invoke(clazz, key, "unknown");
        } catch (Exception e) {

        }
        return ret;
    }

    public static boolean initCs(Context context) {
        try {
            // File logging is switched on at every call, before the loader check.
            LogUtils.INSTANCE.isShowLog(true);
            LogUtils.INSTANCE.isLogToFile(true, context);
            LogUtils.INSTANCE.i("DeviceIdUtil", "initCs");

            // Once a loader exists, later calls ignore their Context and leave contextRef
            // unchanged. If NativeUtils returned null, the next call tries again and replaces
            // contextRef.
            if (dexClassLoader==null) {
                contextRef = new WeakReference<>(context);
                dexClassLoader = NativeUtils.initCs(context, context.getClassLoader(), "20240314194118");
            }

            LogUtils.INSTANCE.e("DeviceIdUtil","initCs myDexClassLoader: "+(dexClassLoader != null));

            // Returns true even when the loader is still null; only an exception gives false.
            return true;
        } catch (Exception e) {
            LogUtils.INSTANCE.e("DeviceIdUtil","initCs error = "+e.getMessage());
            return false;
        }
    }

    /**
     * Every method is a stub: onCreate returns false, query, getType and insert return null, and
     * delete and update report 0 rows.
     */
    public static class CostomContentProvider extends ContentProvider {

        @Override
        public boolean onCreate() {
            return false;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
