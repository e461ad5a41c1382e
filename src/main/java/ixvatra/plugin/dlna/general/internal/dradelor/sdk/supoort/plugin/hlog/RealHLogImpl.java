/*
 * Forwards every ILogger call unchanged to the static method of the same name on HLog, so it works
 * only where that class is loadable. send also wraps a PluginLogger.SendListener in an
 * HLog.SendListener that passes each callback straight through, so callers never depend on HLog's
 * own listener type.
 */
package ixvatra.plugin.dlna.general.internal.dradelor.sdk.supoort.plugin.hlog;

import android.util.Log;

import dradelor.sdk.huan.log.HLog;

import java.util.ArrayList;

public class RealHLogImpl implements ILogger {

    public RealHLogImpl() {
        // Logged once per construction. PluginLogger builds this only after HLog has been found.
        Log.d("PluginLogger", "RealHLogImpl instantiated! Safe to use HLog.");
    }

    @Override
    public String getVersion() {
        return HLog.getVersion();
    }

    @Override
    public void setLogLevel(int level) {
        // The level goes through with no mapping, so the PluginLogger constants reach HLog as they
        // are.
        HLog.setLogLevel(level);
    }

    @Override
    public void v(String tag, String string) {
        HLog.v(tag, string);
    }

    @Override
    public void v(String tag, String format, Object... args) {
        // A varargs array passed to a varargs parameter is forwarded as the same array, not
        // wrapped in a one-element array, so HLog sees the original arguments.
        HLog.v(tag, format, args);
    }

    @Override
    public void d(String tag, String string) {
        HLog.d(tag, string);
    }

    @Override
    public void d(String tag, String format, Object... args) {
        HLog.d(tag, format, args);
    }

    @Override
    public void i(String tag, String string) {
        HLog.i(tag, string);
    }

    @Override
    public void i(String tag, String format, Object... args) {
        HLog.i(tag, format, args);
    }

    @Override
    public void w(String tag, String string) {
        HLog.w(tag, string);
    }

    @Override
    public void w(String tag, String format, Object... args) {
        HLog.w(tag, format, args);
    }

    @Override
    public void w(String tag, String string, Throwable throwable) {
        // The Throwable static type selects HLog's exception overload here, just as it does on the
        // ILogger side.
        HLog.w(tag, string, throwable);
    }

    @Override
    public void w(String tag, String format, Throwable throwable, Object... args) {
        // The Throwable comes before the varargs, so args is still forwarded as the format
        // arguments.
        HLog.w(tag, format, throwable, args);
    }

    @Override
    public void e(String tag, String string) {
        HLog.e(tag, string);
    }

    @Override
    public void e(String tag, String format, Object... args) {
        HLog.e(tag, format, args);
    }

    @Override
    public void e(String tag, String string, Throwable throwable) {
        HLog.e(tag, string, throwable);
    }

    @Override
    public void e(String tag, String format, Throwable throwable, Object... args) {
        HLog.e(tag, format, throwable, args);
    }

    @Override
    public void f(String tag, String string) {
        HLog.f(tag, string);
    }

    @Override
    public void f(String tag, String format, Object... args) {
        HLog.f(tag, format, args);
    }

    @Override
    public void f(String tag, String string, Throwable throwable) {
        HLog.f(tag, string, throwable);
    }

    @Override
    public void f(String tag, String format, Throwable throwable, Object... args) {
        HLog.f(tag, format, throwable, args);
    }

    @Override
    public void flush() {
        HLog.flush();
    }

    @Override
    public void send(String[] dates, PluginLogger.SendListener listener) {
        // Stays null when no listener was given, and HLog.send then receives null.
        HLog.SendListener hlogListener = null;
        if (listener != null) {
            // Each callback delegates one-to-one to the captured listener. The listener's default
            // methods make unhandled events no-ops.
            hlogListener = new HLog.SendListener() {
                @Override
                public void onDetectSuccess(boolean needUpLoad, String[] dates) {
                    listener.onDetectSuccess(needUpLoad, dates);
                }
                @Override
                public void onDetectError(int errCode, String errMsg) {
                    listener.onDetectError(errCode, errMsg);
                }
                @Override
                public void onSendCancel() {
                    listener.onSendCancel();
                }
                @Override
                public void onCancelSuccess() {
                    listener.onCancelSuccess();
                }
                @Override
                public void onCancelFail(int errCode, String errMsg) {
                    listener.onCancelFail(errCode, errMsg);
                }
                @Override
                public void onSendStart(ArrayList<String> needUploadDate) {
                    // The list HLog supplies is passed through as it is.
                    listener.onSendStart(needUploadDate);
                }
                @Override
                public void onSendComplete() {
                    listener.onSendComplete();
                }
                @Override
                public void onSendFail(int errCode, String errMsg) {
                    listener.onSendFail(errCode, errMsg);
                }
                @Override
                public void onItemSendStart(int itemIndex, String date) {
                    listener.onItemSendStart(itemIndex, date);
                }
                @Override
                public void onItemProgress(int itemIndex, long currentSize, long totalSize) {
                    listener.onItemProgress(itemIndex, currentSize, totalSize);
                }
                @Override
                public void onItemSuccess(int itemIndex) {
                    listener.onItemSuccess(itemIndex);
                }
                @Override
                public void onItemFail(int itemIndex, int errCode, String errMsg) {
                    listener.onItemFail(itemIndex, errCode, errMsg);
                }
                @Override
                public void onItemPostSuccess(int itemIndex) {
                    listener.onItemPostSuccess(itemIndex);
                }
                @Override
                public void onItemPostFail(int itemIndex) {
                    listener.onItemPostFail(itemIndex);
                }
            };
        }
        // HLog decides which dates to send and when to call the adapter back.
        HLog.send(dates, hlogListener);
    }
}
