package com.transsion.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.transsion.core.CoreUtil;

/**
 * Stand-in for the core library's network helper.
 */
public class NetUtil {

    /**
     * The active network's type name, or "NONE" without one.
     */
    public static String getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) CoreUtil.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni == null ? "NONE" : ni.getTypeName();
    }
}
