package com.transsion.ga;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.transsion.core.CoreUtil;

import java.util.Locale;

/**
 * Values of the device report.
 */
class DeviceParams {

    /**
     * The network operator's country code, "" without an operator.
     */
    static String getMcc() {
        TelephonyManager tm = (TelephonyManager) CoreUtil.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm == null ? null : tm.getNetworkOperator();
        // The MCC is the first three digits of the operator code: "310260" gives "310". A shorter
        // or missing code gives "".
        return operator == null || operator.length() < 3 ? "" : operator.substring(0, 3);
    }

    /**
     * The device's language and country, such as "en_US".
     */
    static String getCl() {
        Locale locale = Locale.getDefault();
        // An empty country gives, for example, "en_".
        return locale.getLanguage() + "_" + locale.getCountry();
    }
}
