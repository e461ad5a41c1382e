/*
 * Stands in for the real logger while the HLog class is unavailable. Each level writes straight to
 * android.util.Log with a "[Fallback]" prefix, and f writes at error level with an extra "[FATAL]"
 * marker. The level setting is ignored, flush does nothing, and send answers at once with a cancel
 * callback.
 */
package ixvatra.plugin.dlna.general.internal.dradelor.sdk.supoort.plugin.hlog;

import android.util.Log;

public class EmptyLogger implements ILogger {
    /**
     * Used only by setLogLevel. The other methods log under the caller's tag.
     */
    private static final String TAG = EmptyLogger.class.getSimpleName();
    @Override
    public String getVersion() {
        return "";
    }

    @Override
    public void setLogLevel(int level) {
        // The level is not stored, so every level is still written.
        Log.w(TAG, "[Fallback] setLogLevel level");
    }

    @Override
    public void v(String tag, String string) {
        Log.v(tag, "[Fallback] " + string);
    }

    @Override
    public void v(String tag, String format, Object... args) {
        // Formatting happens before Log is called, so a format that does not match its args throws
        // from String.format to the caller.
        Log.v(tag, "[Fallback] " + String.format(format, args));
    }

    @Override
    public void d(String tag, String string) {
        Log.d(tag, "[Fallback] " + string);
    }

    @Override
    public void d(String tag, String format, Object... args) {
        Log.d(tag, "[Fallback] " + String.format(format, args));
    }

    @Override
    public void i(String tag, String string) {
        Log.i(tag, "[Fallback] " + string);
    }

    @Override
    public void i(String tag, String format, Object... args) {
        Log.i(tag, "[Fallback] " + String.format(format, args));
    }

    @Override
    public void w(String tag, String string) {
        Log.w(tag, "[Fallback] " + string);
    }

    @Override
    public void w(String tag, String format, Object... args) {
        Log.w(tag, "[Fallback] " + String.format(format, args));
    }

    @Override
    public void w(String tag, String string, Throwable throwable) {
        Log.w(tag, "[Fallback] " + string, throwable);
    }

    @Override
    public void w(String tag, String format, Throwable throwable, Object... args) {
        Log.w(tag, "[Fallback] " + String.format(format, args), throwable);
    }

    @Override
    public void e(String tag, String string) {
        Log.e(tag, "[Fallback] " + string);
    }

    @Override
    public void e(String tag, String format, Object... args) {
        Log.e(tag, "[Fallback] " + String.format(format, args));
    }

    @Override
    public void e(String tag, String string, Throwable throwable) {
        Log.e(tag, "[Fallback] " + string, throwable);
    }

    @Override
    public void e(String tag, String format, Throwable throwable, Object... args) {
        Log.e(tag, "[Fallback] " + String.format(format, args), throwable);
    }

    @Override
    public void f(String tag, String string) {
        // android.util.Log has no fatal level, so fatal messages go to error with a marker.
        Log.e(tag, "[Fallback][FATAL] " + string);
    }

    @Override
    public void f(String tag, String format, Object... args) {
        Log.e(tag, "[Fallback][FATAL] " + String.format(format, args));
    }

    @Override
    public void f(String tag, String string, Throwable throwable) {
        Log.e(tag, "[Fallback][FATAL] " + string, throwable);
    }

    @Override
    public void f(String tag, String format, Throwable throwable, Object... args) {
        Log.e(tag, "[Fallback][FATAL] " + String.format(format, args), throwable);
    }

    @Override
    public void flush() {
        // 空实现
    }

    @Override
    public void send(String[] dates, PluginLogger.SendListener listener) {
        Log.w("EmptyLogger", "[Fallback] send called but HLog is not ready.");
        if (listener != null) {
            try {
                // The listener still gets a terminating callback, so a caller waiting for the send
                // to end is not left waiting. Throwable is caught so a failing listener cannot
                // propagate back into send.
                listener.onSendCancel();
            } catch (Throwable e) {
                Log.e("EmptyLogger", "Error calling listener.onSendCancel", e);
            }
        }
    }
}
