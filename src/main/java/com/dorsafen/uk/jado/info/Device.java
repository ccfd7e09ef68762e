/*
 * Gathers the device facts used for the device report. OS and hardware come back as hand-built
 * JSON strings, while CPU data is read once at construction through DeviceCPU.populateInfo and
 * screen metrics through DeviceScreen. Codec support is probed through OTVDRM on every call. A
 * codec counts only when some returned DRM entry reports the hardware-decode security level. Fire
 * OS detection depends on the application context held by MainApplication.
 */
package com.dorsafen.uk.jado.info;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.dorsafen.uk.jado.MainApplication;

import dorsafen.otv.sdk.drm.OTVDRM;
import dorsafen.otv.sdk.drm.OTVDrmInfo;
import dorsafen.otv.sdk.drm.OTVDrmSecurityLevel;

import org.json.JSONArray;

public class Device {

    private String deviceType = "Handheld";

    public String model = Build.MODEL;
    public String manufacturer = Build.MANUFACTURER;
    private DeviceCPU mDeviceCPU = new DeviceCPU();
    public String osType = "Android";
    public String version = Build.VERSION.RELEASE;
    private DeviceScreen mDeviceScreen;

    /**
     * Construction reads CPU files and measures the display, so it does file I/O and needs a
     * context that can supply the window service.
     */
    public Device(Context context) {
        mDeviceCPU.populateInfo();
        mDeviceScreen = new DeviceScreen(context);
    }

    public String getOS() {
        return "{\"type\":\"" + osType + "\",\"version\":\"" + version + "\"}";
    }

    public DeviceCPU getCPU() {
        return mDeviceCPU;
    }

    /**
     * Fire OS devices report type "fireTV", and all others report deviceType, which is "Handheld".
     * Model and manufacturer are inserted as they are, without escaping.
     */
    public String getHardware() {
        if (isAmazonFireOsDevice()) {
            return "{\"type\":\"" + "fireTV" + "\",\"model\":\"" + model + "\",\"manufacturer\":\"" + manufacturer + "\"}";
        }
        return "{\"type\":\""+ deviceType + "\",\"model\":\""+model+"\",\"manufacturer\":\""+manufacturer+"\"}";
    }

    public DeviceScreen getScreen() {
        return mDeviceScreen;
    }

    /**
     * HEVC is checked before AVC, so a full result is ["hevc","avc"], and the array is empty when
     * neither passes. For example, if only the AVC query reports hardware decode, the result is
     * ["avc"].
     */
    public JSONArray getSupportedCodecs() {
        OTVDrmInfo[] otvDrmInfoHevcArray = OTVDRM.getOTVDrmInfo("", "video", "video/hevc;codecs=hev1");
        OTVDrmInfo[] otvDrmInfoAvcArray = OTVDRM.getOTVDrmInfo("", "video", "video/avc;codecs=avc1");
        JSONArray supportedCodecArray = new JSONArray();

        if(isCodecSupported(otvDrmInfoHevcArray)) {
            supportedCodecArray.put("hevc");
        }

        if(isCodecSupported(otvDrmInfoAvcArray)) {
            supportedCodecArray.put("avc");
        }

        Log.d("Device", "<HEVC>"+supportedCodecArray);
        return supportedCodecArray;
    }

    /**
     * Returns true at the first entry whose security level equals OTVDRMSL_HW_DECODE, and false
     * for an empty array. A null array throws NullPointerException at the length check.
     */
    public static boolean  isCodecSupported(OTVDrmInfo[] otvDrmInfoArray) {
        for(int i =0;i<otvDrmInfoArray.length;i++) {
            Log.d("Device", "<HEVC> test getting DRMsize " + otvDrmInfoArray[i].name());
            Log.d("Device", "<HEVC> test getting DRMsize " + otvDrmInfoArray[i].toString());
            Log.d("Device", "<HEVC> test getting DRMsize getting DRM property() security " + otvDrmInfoArray[i].securityLevel() + " content " + otvDrmInfoArray[i].contentType());
            if (otvDrmInfoArray[i].securityLevel().equals(OTVDrmSecurityLevel.OTVDRMSL_HW_DECODE)) {
                Log.d("Device", "<HEVC>getting DRM property() codec SUPPORTED ");
                return true;
            }

        }
        return false;
    }
    public static boolean isHevcSupported() {

        OTVDrmInfo[] otvDrmInfoArray = OTVDRM.getOTVDrmInfo("", "video", "video/hevc;codecs=hev1");
        return  isCodecSupported(otvDrmInfoArray);
    }

    /**
     * String.matches needs the whole string to match, so this branch holds only when the model is
     * exactly "AFT" and the manufacturer exactly "Amazon". The package-manager feature check is
     * tried first.
     */
    public boolean isAmazonFireOsDevice(){
        return MainApplication.getAppContext().getPackageManager().hasSystemFeature("amazon.hardware.fire_tv")
                || (model.matches("AFT") && manufacturer.matches("Amazon"));
    }
}
