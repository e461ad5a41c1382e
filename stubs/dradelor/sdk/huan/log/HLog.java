// Stand-in for the host SDK's HLog: the host's log service. It writes each line to logcat and
// keeps it in memory under the day it was logged (yyyy-MM-dd). send(days, listener) uploads
// nothing: it reports cancel when no day is asked for, complete when every asked day has lines,
// and a failure (ERROR_NO_LOG, naming the day) when one has none.
package dradelor.sdk.huan.log;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HLog {

    public static final int LEVEL_VERBOSE = 0;
    public static final int LEVEL_DEBUG = 1;
    public static final int LEVEL_INFO = 2;
    public static final int LEVEL_WARNING = 3;
    public static final int LEVEL_ERROR = 4;
    public static final int LEVEL_FATAL = 5;
    public static final int LEVEL_NONE = 6;

    /** The error code send reports when an asked day has no lines. */
    public static final int ERROR_NO_LOG = 1;

    private static final String VERSION = "1.0.0";
    private static final String LEVEL_NAMES = "VDIWEF";

    private static final Map<String, List<String>> sLinesByDay = new HashMap<>();
    private static volatile int sLogLevel = LEVEL_VERBOSE;

    public static String getVersion() {
        return VERSION;
    }

    public static void setLogLevel(int level) {
        sLogLevel = level;
    }

    public static void v(String tag, String string) {
        log(LEVEL_VERBOSE, tag, string, null);
    }

    public static void v(String tag, String format, Object... args) {
        log(LEVEL_VERBOSE, tag, format(format, args), null);
    }

    public static void d(String tag, String string) {
        log(LEVEL_DEBUG, tag, string, null);
    }

    public static void d(String tag, String format, Object... args) {
        log(LEVEL_DEBUG, tag, format(format, args), null);
    }

    public static void i(String tag, String string) {
        log(LEVEL_INFO, tag, string, null);
    }

    public static void i(String tag, String format, Object... args) {
        log(LEVEL_INFO, tag, format(format, args), null);
    }

    public static void w(String tag, String string) {
        log(LEVEL_WARNING, tag, string, null);
    }

    public static void w(String tag, String format, Object... args) {
        log(LEVEL_WARNING, tag, format(format, args), null);
    }

    public static void w(String tag, String string, Throwable throwable) {
        log(LEVEL_WARNING, tag, string, throwable);
    }

    public static void w(String tag, String format, Throwable throwable, Object... args) {
        log(LEVEL_WARNING, tag, format(format, args), throwable);
    }

    public static void e(String tag, String string) {
        log(LEVEL_ERROR, tag, string, null);
    }

    public static void e(String tag, String format, Object... args) {
        log(LEVEL_ERROR, tag, format(format, args), null);
    }

    public static void e(String tag, String string, Throwable throwable) {
        log(LEVEL_ERROR, tag, string, throwable);
    }

    public static void e(String tag, String format, Throwable throwable, Object... args) {
        log(LEVEL_ERROR, tag, format(format, args), throwable);
    }

    public static void f(String tag, String string) {
        log(LEVEL_FATAL, tag, string, null);
    }

    public static void f(String tag, String format, Object... args) {
        log(LEVEL_FATAL, tag, format(format, args), null);
    }

    public static void f(String tag, String string, Throwable throwable) {
        log(LEVEL_FATAL, tag, string, throwable);
    }

    public static void f(String tag, String format, Throwable throwable, Object... args) {
        log(LEVEL_FATAL, tag, format(format, args), throwable);
    }

    /** Lines are kept in memory, so there is nothing to write out. */
    public static void flush() {
    }

    public static void send(String[] dates, SendListener listener) {
        if (listener == null) {
            return;
        }
        if (dates == null || dates.length == 0) {
            listener.onSendCancel();
            return;
        }
        for (String date : dates) {
            if (getLines(date).isEmpty()) {
                listener.onSendFail(ERROR_NO_LOG, "no log for " + date);
                return;
            }
        }
        listener.onDetectSuccess(true, dates);
        listener.onSendStart(new ArrayList<>(Arrays.asList(dates)));
        for (int i = 0; i < dates.length; i++) {
            long size = 0;
            for (String line : getLines(dates[i])) {
                size += line.length() + 1;
            }
            listener.onItemSendStart(i, dates[i]);
            listener.onItemProgress(i, size, size);
            listener.onItemSuccess(i);
            listener.onItemPostSuccess(i);
        }
        listener.onSendComplete();
    }

    /** The lines kept for a day (yyyy-MM-dd), oldest first; empty when there are none. */
    public static List<String> getLines(String date) {
        synchronized (sLinesByDay) {
            List<String> lines = sLinesByDay.get(date);
            return lines == null ? new ArrayList<>() : new ArrayList<>(lines);
        }
    }

    /** Forgets every kept line. */
    public static void clear() {
        synchronized (sLinesByDay) {
            sLinesByDay.clear();
        }
    }

    private static void log(int level, String tag, String message, Throwable throwable) {
        if (level < sLogLevel) {
            return;
        }
        String text = throwable == null ? message : message + "\n" + Log.getStackTraceString(throwable);
        Log.println(level + Log.VERBOSE, tag, String.valueOf(text));
        String line = LEVEL_NAMES.charAt(level) + "/" + tag + ": " + text;
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        synchronized (sLinesByDay) {
            List<String> lines = sLinesByDay.get(day);
            if (lines == null) {
                lines = new ArrayList<>();
                sLinesByDay.put(day, lines);
            }
            lines.add(line);
        }
    }

    private static String format(String format, Object... args) {
        if (format == null || args == null || args.length == 0) {
            return format;
        }
        try {
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            return format + " " + Arrays.toString(args);
        }
    }

    public interface SendListener {
        void onDetectSuccess(boolean needUpLoad, String[] dates);

        void onDetectError(int errCode, String errMsg);

        void onSendCancel();

        void onCancelSuccess();

        void onCancelFail(int errCode, String errMsg);

        void onSendStart(ArrayList<String> needUploadDate);

        void onSendComplete();

        void onSendFail(int errCode, String errMsg);

        void onItemSendStart(int itemIndex, String date);

        void onItemProgress(int itemIndex, long currentSize, long totalSize);

        void onItemSuccess(int itemIndex);

        void onItemFail(int itemIndex, int errCode, String errMsg);

        void onItemPostSuccess(int itemIndex);

        void onItemPostFail(int itemIndex);
    }
}
