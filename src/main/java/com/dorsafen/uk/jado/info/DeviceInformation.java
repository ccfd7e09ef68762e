/*
 * Builds one JSON string describing the device by joining pieces from Device. Under "device" it
 * places OS, CPU, a GPU entry with null values, hardware and screen. Under "secureplayer" it
 * places the codec list and empty DRM and streaming arrays. A separate static helper reads a
 * serial number from system properties through reflection.
 */
package com.dorsafen.uk.jado.info;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;

public class DeviceInformation {

    private Device mDevice;

    public DeviceInformation(Context context) {
        mDevice = new Device( context );
    }

    /**
     * Each call runs the codec probe again. An example shape is
     * {"device":{"OS":{..},"CPU":{..},"GPU":{..},"hardware":{..},"screen":{..}} , "secureplayer":
     * {"codecs":["avc"],"DRMs":[],"streamings":[]}}.
     */
    public String toJSONString() {
        String deviceInfo = "{";

        //device
        deviceInfo += "\"device\":{";

        //OS
        deviceInfo += "\"OS\":" + mDevice.getOS() + ",";

        //CPU
        deviceInfo += "\"CPU\":" + mDevice.getCPU().toJSONString() + ",";

        //GPU
        deviceInfo += "\"GPU\":{\"cores\": null,\"frequency\":null},";

        //hardware
        deviceInfo += "\"hardware\":" + mDevice.getHardware() + ",";

        //screen
        deviceInfo += "\"screen\":" + mDevice.getScreen().toJSONString();

        //close device section
        deviceInfo += "} , " ;

        //securePlayer
        deviceInfo += "\"secureplayer\": {";

        //codecs
        deviceInfo += "\"codecs\":" + mDevice.getSupportedCodecs().toString() + ",";

        //DRMs
        deviceInfo += "\"DRMs\":[],";

        //streamings
        deviceInfo += "\"streamings\":[]";

        // Build whole string with closing section securePlayer
        deviceInfo += "}";

        // Build whole string with section root
        deviceInfo += "}";

        Log.i(TAG, "<HEVC> DEVICE INFORmation " + deviceInfo);

        return deviceInfo;
    }

    private static final String TAG = DeviceInformation.class.getName();
    /**
     * Tries the system properties gsm.sn1, ril.serialnumber, ro.serialno and sys.serialnumber in
     * that order, then Build.SERIAL, and keeps the first non-empty value. On Android O and later,
     * a value of "unknown" leads to a Build.getSerial attempt. If that throws SecurityException,
     * the value stays "unknown". The method returns null when every source is empty or any other
     * exception occurs.
     */
    public static String getSerialNumber() {

        String serial = null;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            String value = (String) get.invoke(c, "gsm.sn1");
            if (value.equals(""))
                value = (String) get.invoke(c, "ril.serialnumber");
            if (value.equals(""))
                value = (String) get.invoke(c, "ro.serialno");
            if (value.equals(""))
                value = (String) get.invoke(c, "sys.serialnumber");
            if (value.equals(""))
                value = android.os.Build.SERIAL;
            Log.i(TAG, "getSerialNumber: 1234 "+value);
            // If none of the methods above worked
            if (value.equals("unknown") && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                try {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        value = Build.getSerial();
                        Log.i(TAG, "getSerialNumber: 5678 "+value);
                    }
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }

            if (!value.equals(""))
                serial = value;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return serial;
    }

}
