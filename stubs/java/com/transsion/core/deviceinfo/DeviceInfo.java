package com.transsion.core.deviceinfo;

import android.annotation.SuppressLint;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.transsion.core.CoreUtil;

/**
 * Stand-in for the core library's device identifiers. The advertising id belongs to an ad
 * service, which is not rebuilt here: it is always "".
 */
public class DeviceInfo {

    public static String getAndroidID() {
        String id = Settings.Secure.getString(CoreUtil.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getGAId() {
        return "";
    }

    /**
     * "" where the platform refuses the device id, as it does without READ_PHONE_STATE.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getIMEI() {
        try {
            TelephonyManager tm = (TelephonyManager) CoreUtil.getContext().getSystemService(android.content.Context.TELEPHONY_SERVICE);
            String imei = tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }
}
