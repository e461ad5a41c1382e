/*
 * Maps a source string to its INextEp implementation and logs each request.
 */
package ixvatra.plugin.dlna.yr.callback.nextep;

import android.text.TextUtils;

import ixvatra.plugin.dlna.general.internal.dradelor.sdk.supoort.plugin.hlog.PluginLogger;

public class NextEpFactory {
    public static final String SOURCE_DOU_YIN = "douyin";
    public static final String SOURCE_TENCENT = "tencent";
    public static final String SOURCE_IQIYI = "iqiyi";
    public static final String SOURCE_YOU_KU = "youku";
    public static final String SOURCE_MANG_GUO = "mgtv";

    public static INextEp create(String source) {
        PluginLogger.i("NextEp", "NextEpFactory create source: " + source);
        // Checked before the switch because switching on a null String throws
        // NullPointerException, while an empty string gets the same default class as any unknown
        // source.
        if (TextUtils.isEmpty(source)) return new NextEpDouyin();

        switch (source) {
            case SOURCE_TENCENT:
                return new NextEpTencent();
            case SOURCE_IQIYI:
                return new NextEpIqiyi();
            case SOURCE_YOU_KU:
                return new NextEpYouKu();
            case SOURCE_MANG_GUO:
                return new NextEpMangGuo();
            // Matching is exact and case-sensitive, so a source such as "Tencent" with a capital
            // letter also falls through to this default.
            case SOURCE_DOU_YIN:
            default:
                return new NextEpDouyin();
        }
    }
}
