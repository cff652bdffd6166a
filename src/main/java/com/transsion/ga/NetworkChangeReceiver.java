/*
 * Reacts to connectivity broadcasts for the receiver registered in AthenaAnalytics.getInstance.
 * Each broadcast reports the current connection type to AthenaTracker. When AthenaUtils sees a
 * network, the receiver also clears the DataStats network error and asks AthenaAnalytics to flush
 * queued events. getConnectType maps the active network to a short label.
 */
package com.transsion.ga;

import app.athena.util.AthenaUtils;
import app.net.AthenaTracker;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.transsion.athena.data.DataStats;
import com.transsion.core.CoreUtil;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AthenaUtils.logger.i("Athena service receive net state change.");
        AthenaTracker tracker = AthenaTracker.getInstance();
        // Stays null when CoreUtil has no context, and trackNetStatus then receives null.
        String networkType = null;
        if (CoreUtil.getContext() != null)
            networkType =  getConnectType(CoreUtil.getContext());
        // The status is reported on every broadcast, including disconnects, where getConnectType
        // gives "UNKNOWN".
        tracker.trackNetStatus(networkType);
        // When the network is available, DataStats.setNetworkError(false) runs first and then any
        // events waiting in the worker are flushed.
        if (AthenaUtils.getNetworkState(context)) {
            DataStats.setNetworkError(false);
            AthenaAnalytics.submitAll();
        }
    }

    public static String getConnectType(Context context) {
        // Returned unchanged when there is no active network, when it is disconnected, when its
        // type is not Wi-Fi, Bluetooth or mobile, or when an exception occurs.
        String type = "UNKNOWN";
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni == null || !ni.isConnected()) {
                return type;
            } else if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                type = "WIFI";
            } else if (ni.getType() == ConnectivityManager.TYPE_BLUETOOTH) {
                type = "BLUETOOTH";
            } else if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {//参考移动类型分类,然后合成2g,3g,4G
                // Starts from the subtype name, so subtypes not matched below keep the name the
                // system reports.
                type = ni.getSubtypeName();
                // Maps known subtypes: GPRS or EDGE gives "2G", UMTS or HSPA+ gives "3G", and LTE
                // gives "4G".
                switch (ni.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        type = "2G";
                        break;

                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        type = "3G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        type = "4G";
                        break;
                    // Unlisted subtypes fall back to a name check, so a subtype reported as
                    // "WCDMA" in any letter case becomes "3G"; any other name is returned
                    // unchanged.
                    default:
                        // 中国移动 联通 电信 三种3G制式
                        if (type.equalsIgnoreCase("TD-SCDMA")
                                || type.equalsIgnoreCase("WCDMA")
                                || type.equalsIgnoreCase("CDMA2000")) {
                            type = "3G";
                        }
                        break;
                }
            }
        } catch (Exception e) {
            // Any failure, such as getSystemService returning null, is printed, and the current
            // type is returned.
            e.printStackTrace();
            return type;
        }
        return type;
    }
}
