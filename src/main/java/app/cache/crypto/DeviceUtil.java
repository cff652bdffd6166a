package app.cache.crypto;

import android.content.Context;

/**
 * Reads Android system properties, which the SDK hides.
 */
public class DeviceUtil {

    /**
     * The property as a long, the default when it is absent or not a number.
     */
    public static long getSystemLong(Context context, String key, long def) {
        try {
            // Loaded by reflection. Any failure, including a missing class or method, returns the
            // default.
            Class<?> properties = context.getClassLoader().loadClass("android.os.SystemProperties");
            // Invoked with a null target because getLong is static.
            return (Long) properties.getMethod("getLong", String.class, long.class).invoke(null, key, def);
        } catch (Exception e) {
            return def;
        }
    }
}
