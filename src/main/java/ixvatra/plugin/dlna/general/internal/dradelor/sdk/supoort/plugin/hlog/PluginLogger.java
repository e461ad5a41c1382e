/*
 * Gives static logging entry points that forward every call to whichever ILogger sLogger currently
 * holds. That starts as EmptyLogger, and init swaps it for RealHLogImpl once, after a reflective
 * lookup finds the HLog class. Calls made before a successful init, or while HLog is absent, go to
 * the fallback. A failed init leaves sIsInit false, so calling init again repeats the lookup.
 */
package ixvatra.plugin.dlna.general.internal.dradelor.sdk.supoort.plugin.hlog;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

public class PluginLogger {
    /**
     * LEVEL_ALL and LEVEL_VERBOSE share 0, and the levels rise to LEVEL_NONE at 6.
     */
    public static final int LEVEL_ALL = 0;
    public static final int LEVEL_ERROR = 4;
    public static final int LEVEL_FATAL = 5;
    public static final int LEVEL_INFO = 2;
    public static final int LEVEL_DEBUG = 1;
    public static final int LEVEL_NONE = 6;
    public static final int LEVEL_VERBOSE = 0;
    public static final int LEVEL_WARNING = 3;

    private static ILogger sLogger = new EmptyLogger();
    /**
     * Set only after the swap, so a failed init can be retried but a successful one is never
     * repeated.
     */
    private static boolean sIsInit = false;

    public static synchronized void init(Context context) {
        Log.d("PluginLogger", "init() called. sIsInit=" + sIsInit);
        if (sIsInit) return;

        // 核心判定：宿主机器现在有没有 HLog 这个类。
        if (checkHasHLog()) {
            Log.d("PluginLogger", "init: checkHasHLog == true, will instantiate RealHLogImpl");
            // 这里实例化真正的 RealHLogImpl，它会静态引用 HLog
            sLogger = new RealHLogImpl();
            sIsInit = true;
        } else {
            Log.w("PluginLogger", "init: checkHasHLog == false, waiting for plugin download");
        }
    }

    private static boolean checkHasHLog() {
        try {
            // Class.forName uses this class's loader and also initializes HLog if it is found.
            Class.forName("dradelor.sdk.huan.log.HLog");
            Log.d("PluginLogger", "checkHasHLog: success, found dradelor.sdk.huan.log.HLog");
            return true;
        } catch (ClassNotFoundException e) {
            // Every failed lookup logs this error with the exception.
            Log.e("PluginLogger", "checkHasHLog: ClassNotFoundException for HLog", e);
            return false;
        }
    }

    // =========================================================================
    // Public API（交给当前活动的 sLogger 分发）
    // =========================================================================

    public static String getVersion() {
        // Reads whichever logger is current, so results change from the fallback's "" to HLog's
        // value after init succeeds.
        return sLogger.getVersion();
    }

    public static void setLogLevel(int level) {
        // The level value is passed on unchanged. The fallback ignores it.
        sLogger.setLogLevel(level);
    }

    public static void v(String tag, String string) {
        sLogger.v(tag, string);
    }

    public static void v(String tag, String format, Object... args) {
        sLogger.v(tag, format, args);
    }

    public static void d(String tag, String string) {
        sLogger.d(tag, string);
    }

    public static void d(String tag, String format, Object... args) {
        sLogger.d(tag, format, args);
    }

    public static void i(String tag, String string) {
        sLogger.i(tag, string);
    }

    public static void i(String tag, String format, Object... args) {
        sLogger.i(tag, format, args);
    }

    public static void w(String tag, String string) {
        sLogger.w(tag, string);
    }

    public static void w(String tag, String format, Object... args) {
        sLogger.w(tag, format, args);
    }

    public static void w(String tag, String string, Throwable throwable) {
        sLogger.w(tag, string, throwable);
    }

    public static void w(String tag, String format, Throwable throwable, Object... args) {
        sLogger.w(tag, format, throwable, args);
    }

    public static void e(String tag, String string) {
        sLogger.e(tag, string);
    }

    public static void e(String tag, String format, Object... args) {
        sLogger.e(tag, format, args);
    }

    public static void e(String tag, String string, Throwable throwable) {
        sLogger.e(tag, string, throwable);
    }

    public static void e(String tag, String format, Throwable throwable, Object... args) {
        sLogger.e(tag, format, throwable, args);
    }

    public static void f(String tag, String string) {
        sLogger.f(tag, string);
    }

    public static void f(String tag, String format, Object... args) {
        sLogger.f(tag, format, args);
    }

    public static void f(String tag, String string, Throwable throwable) {
        sLogger.f(tag, string, throwable);
    }

    public static void f(String tag, String format, Throwable throwable, Object... args) {
        sLogger.f(tag, format, throwable, args);
    }

    public static void flush() {
        sLogger.flush();
    }

    public static void send(String[] dates, SendListener listener) {
        // The fallback calls onSendCancel at once. The HLog-backed logger adapts the listener and
        // lets HLog drive the callbacks.
        sLogger.send(dates, listener);
    }

    /**
     * Every callback has an empty default, so a listener overrides only the events it needs.
     */
    public interface SendListener {
        default void onDetectSuccess(boolean needUpLoad, String[] dates) {}
        default void onDetectError(int errCode, String errMsg) {}
        default void onSendCancel() {}
        default void onCancelSuccess() {}
        default void onCancelFail(int errCode, String errMsg) {}
        default void onSendStart(ArrayList<String> needUploadDate) {}
        default void onSendComplete() {}
        default void onSendFail(int errCode, String errMsg) {}
        default void onItemSendStart(int itemIndex, String date) {}
        default void onItemProgress(int itemIndex, long currentSize, long totalSize) {}
        default void onItemSuccess(int itemIndex) {}
        default void onItemFail(int itemIndex, int errCode, String errMsg) {}
        default void onItemPostSuccess(int itemIndex) {}
        default void onItemPostFail(int itemIndex) {}
    }
}
