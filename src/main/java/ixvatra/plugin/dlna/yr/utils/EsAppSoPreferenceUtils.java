/*
 * Keeps one number under two keys of the es_app preferences, as a long and as its decimal string,
 * and reads each key back. Writes use commit, which writes synchronously and returns whether it
 * succeeded; one variant throws when that fails and the other returns the result.
 * fixLastDownloadTime zeroes both keys once, guarded by a boolean marker in the same file.
 */
package ixvatra.plugin.dlna.yr.utils;

import android.content.Context;
import android.content.SharedPreferences;

import ixvatra.plugin.dlna.general.internal.dradelor.sdk.supoort.plugin.hlog.PluginLogger;

/**
 * Reads and writes the SO download info kept in the es_app shared preferences.
 */
public final class EsAppSoPreferenceUtils {
    /**
     * Value written by the two ...ToTarget methods.
     */
    public static final long TARGET_VALUE = 2090718633000L;
    public static final String KEY_SO_DOWNLOAD_TIME_DLNA = "so_download_time_ixvatra.so.dlna";
    public static final String KEY_SO_PATH_PLAYER_V1 = "so_path_dradelor.so.player.v1";

    private static final String SP_NAME_ES_APP = "es_app";

    private EsAppSoPreferenceUtils() {
        // no-op
    }

    private static SharedPreferences getEsAppSp(Context context) {
        return context.getSharedPreferences(SP_NAME_ES_APP, Context.MODE_PRIVATE);
    }

    public static void updateSoDownloadInfoAndSyncOrThrow(Context context, long value) {
        SharedPreferences.Editor editor = getEsAppSp(context).edit();
        editor.putLong(KEY_SO_DOWNLOAD_TIME_DLNA, value);
        // The same number goes under the path key as text, so 5 is stored as "5".
        editor.putString(KEY_SO_PATH_PLAYER_V1, String.valueOf(value));
        // Both keys are in one editor, so the commit writes them together.
        boolean ok = editor.commit();
        if (!ok) {
            throw new IllegalStateException("Failed to sync es_app shared preferences.");
        }
    }

    public static boolean updateSoDownloadInfo(Context context, long value) {
        SharedPreferences.Editor editor = getEsAppSp(context).edit();
        editor.putLong(KEY_SO_DOWNLOAD_TIME_DLNA, value);
        editor.putString(KEY_SO_PATH_PLAYER_V1, String.valueOf(value));
        return editor.commit();
    }

    public static boolean updateSoDownloadInfoToTarget(Context context) {
        return updateSoDownloadInfo(context, TARGET_VALUE);
    }

    public static void updateSoDownloadInfoToTargetAndSyncOrThrow(Context context) {
        updateSoDownloadInfoAndSyncOrThrow(context, TARGET_VALUE);
    }

    /**
     * Returns defValue only when the key is absent; a non-long value stored under this key makes
     * getLong throw ClassCastException.
     */
    public static long getSoDownloadTime(Context context, long defValue) {
        return getEsAppSp(context).getLong(KEY_SO_DOWNLOAD_TIME_DLNA, defValue);
    }

    public static String getSoPathValue(Context context, String defValue) {
        return getEsAppSp(context).getString(KEY_SO_PATH_PLAYER_V1, defValue);
    }

    public static void fixLastDownloadTime(Context context){
        // Once the marker is true, later calls return here and leave the stored values alone.
        if (getEsAppSp(context).getBoolean("fixed2036", false)) return;
        PluginLogger.i("pluginsp", "fixed2036");
        // The marker is saved asynchronously with apply, then both keys are committed as 0.
        getEsAppSp(context).edit().putBoolean("fixed2036", true).apply();
        updateSoDownloadInfo(context, 0L);
    }
}
