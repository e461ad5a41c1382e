/*
 * Reads int settings from the plug-in's private "dlna_sp" preferences file, returning defValue
 * when the key is absent.
 */
package ixvatra.plugin.dlna.yr.utils;

import android.content.Context;

/**
 * 读取插件自己的 shared preferences
 */
public final class SharedPreferencesUtils {
    private static final String SP_NAME = "dlna_sp";

    private SharedPreferencesUtils() {
    }

    public static int getInt(Context context, String key, int defValue) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getInt(key, defValue);
    }
}
