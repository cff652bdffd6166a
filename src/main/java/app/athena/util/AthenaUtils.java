/*
 * Shared helpers: a logger that prints only while CoreUtil's debug switch is on, checks on the
 * active network, a random UUID, the clock's last two digits, a GMT offset label, and MD5 hashing
 * through FileUploader.
 */
package app.athena.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import app.athena.upload.FileUploader;

import com.transsion.core.CoreUtil;

import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

public class AthenaUtils {

    public static final Logger logger = new Logger();

    /**
     * Prints through android.util.Log while CoreUtil's debug switch is on.
     */
    public static class Logger {
        private static final String TAG = "Athena";

        /**
         * The debug switch is read on every call, so turning it on or off takes effect at the next
         * message.
         */
        public void i(String msg) {
            if (CoreUtil.isDebug()) {
                Log.i(TAG, msg);
            }
        }

        public void w(String msg) {
            if (CoreUtil.isDebug()) {
                Log.w(TAG, msg);
            }
        }

        public void e(String msg) {
            if (CoreUtil.isDebug()) {
                Log.e(TAG, msg);
            }
        }

        /**
         * Indents the text when it is a JSON object, else prints it as it is.
         */
        public void json(String json) {
            if (!CoreUtil.isDebug()) {
                return;
            }
            try {
                // toString(2) indents the JSON by two spaces per level.
                Log.i(TAG, new JSONObject(json).toString(2));
            } catch (Exception e) {
                // Reached for null text or text that is not a JSON object; String.valueOf prints
                // null as "null".
                Log.i(TAG, String.valueOf(json));
            }
        }
    }

    public static boolean getNetworkState(Context context) {
        // No active network gives null and therefore false.
        NetworkInfo ni = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo ni = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static String randomUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * The clock's last two decimal digits, 0 to 99.
     */
    public static long getMillisSuffix() {
        // For example, a clock of 1700000000123 ms gives 23.
        return System.currentTimeMillis() % 100;
    }

    /**
     * The default time zone's offset now, such as "GMT+05:30".
     */
    public static String gmtOffset() {
        // The offset at the current instant includes daylight saving. For example, 19800000 ms
        // gives 330 minutes.
        int minutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        // The sign is taken first and hours and minutes come from the absolute value. So -210
        // minutes gives "GMT-03:30", and 330 gives "GMT+05:30".
        return String.format(Locale.ENGLISH, "GMT%c%02d:%02d", minutes < 0 ? '-' : '+', Math.abs(minutes) / 60, Math.abs(minutes) % 60);
    }

    public static String hashString(String text) {
        return FileUploader.md5(text);
    }
}
