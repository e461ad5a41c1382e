/*
 * Lists the logging operations that both the fallback and the HLog-backed loggers provide: paired
 * plain and formatted calls for each level from v to f, Throwable variants for w, e and f, a level
 * setter, flush, and a send that reports its progress through PluginLogger.SendListener.
 */
package ixvatra.plugin.dlna.general.internal.dradelor.sdk.supoort.plugin.hlog;

public interface ILogger {
    String getVersion();

    void setLogLevel(int level);

    void v(String tag, String message);

    void v(String tag, String format, Object... args);

    void d(String tag, String message);

    void d(String tag, String format, Object... args);

    void i(String tag, String message);

    void i(String tag, String format, Object... args);

    void w(String tag, String message);

    void w(String tag, String format, Object... args);

    /**
     * With a Throwable as the third argument, Java picks this overload over the Object... one, so
     * the exception is attached rather than used as a format argument.
     */
    void w(String tag, String format, Throwable tr);

    void w(String tag, String format, Throwable tr, Object... args);

    void e(String tag, String message);

    void e(String tag, String format, Object... args);

    void e(String tag, String format, Throwable tr);

    void e(String tag, String format, Throwable tr, Object... args);

    void f(String tag, String message);

    void f(String tag, String format, Object... args);

    void f(String tag, String format, Throwable tr);

    void f(String tag, String format, Throwable tr, Object... args);

    void flush();

    /**
     * listener may be null. Both implementations check it before calling back.
     */
    void send(String[] dates, PluginLogger.SendListener listener);

}
