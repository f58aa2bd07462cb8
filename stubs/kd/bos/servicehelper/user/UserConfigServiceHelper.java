// Stand-in for the host platform: per-user saved settings (e.g. a grid's column layout), kept in memory.
package kd.bos.servicehelper.user;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class UserConfigServiceHelper {
    private static final Map<String, String> SETTINGS = new ConcurrentHashMap<>();

    private UserConfigServiceHelper() {
    }

    /** The setting saved by the user under the key, or null. */
    public static String getSetting(long userId, String key) {
        return SETTINGS.get(userId + "|" + key);
    }

    /** Saves (or with a null value removes) the user's setting under the key. */
    public static void saveSetting(long userId, String key, String value) {
        if (value == null) {
            SETTINGS.remove(userId + "|" + key);
        } else {
            SETTINGS.put(userId + "|" + key, value);
        }
    }
}
