package com.transsion.core.utils;

import android.content.Context;

import com.transsion.core.CoreUtil;

/**
 * Stand-in for the core library's app helper.
 */
public class AppUtil {

    /**
     * The app's versionName, "" when it has none.
     */
    public static String getVersionName() {
        try {
            Context context = CoreUtil.getContext();
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }
}
