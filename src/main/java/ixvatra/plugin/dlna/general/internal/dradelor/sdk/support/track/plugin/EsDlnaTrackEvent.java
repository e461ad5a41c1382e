/*
 * Gathers tracking fields through chained setters, each of which returns the same object. On
 * upload it turns them, with a timestamp, into a JSON body that a daemon thread POSTs. Setters
 * called after an upload affect only later uploads, because the body is already a string by then.
 * Failures in putting a param, building the body or posting are logged under TAG and never thrown
 * to the caller. The id field also labels every log line, so an event without an id logs "null".
 */
package ixvatra.plugin.dlna.general.internal.dradelor.sdk.support.track.plugin;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import ixvatra.plugin.dlna.general.internal.dradelor.sdk.supoort.plugin.hlog.PluginLogger;

/**
 * A tracking event built by chained setters and posted as JSON. The subclasses differ only in
 * the "type" they report.
 */
public abstract class EsDlnaTrackEvent {
    private static final String TAG = "--==>";
    private static final int TIMEOUT_MS = 5000;

    /**
     * Fixed by the subclass constructor and sent as "type" in every body.
     */
    private final String type;
    private String id;
    private String pageId;
    private String name;
    private String pageName;
    // Extra fields set by putWithSourceId; they go out under "params".
    private final JSONObject params = new JSONObject();

    protected EsDlnaTrackEvent(String type) {
        this.type = type;
    }

    public EsDlnaTrackEvent id(String id) {
        this.id = id;
        return this;
    }

    public EsDlnaTrackEvent pageId(String pageId) {
        this.pageId = pageId;
        return this;
    }

    public EsDlnaTrackEvent name(String name) {
        this.name = name;
        return this;
    }

    public EsDlnaTrackEvent pageName(String pageName) {
        this.pageName = pageName;
        return this;
    }

    /**
     * A failing put is logged and the method still returns this, so a chain of calls never breaks.
     */
    public EsDlnaTrackEvent putWithSourceId(String key, String value) {
        try {
            params.put(key, value);
        } catch (Exception e) {
            PluginLogger.e(TAG, "track putWithSourceId error is : ", e);
        }
        return this;
    }

    /**
     * The body is built now, so later setter calls do not change what is sent. The POST runs on
     * its own thread; a failure is only logged and never reaches the caller.
     */
    public void upload(final String url) {
        final String body;
        try {
            JSONObject json = new JSONObject();
            // A null value leaves its key out.
            json.put("type", type);
            json.put("id", id);
            json.put("pageId", pageId);
            json.put("name", name);
            json.put("pageName", pageName);
            json.put("params", params);
            // The time is taken when upload is called, not when the POST actually runs on its
            // thread.
            json.put("timestamp", System.currentTimeMillis());
            body = json.toString();
        } catch (Exception e) {
            PluginLogger.e(TAG, "track " + id + " build error is : ", e);
            return;
        }
        // A run on a machine of its own points every upload at that machine with the setting
        // -Dixvatra.track.url; without it the URL given here is used.
        final String target = System.getProperty("ixvatra.track.url", url);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                post(target, body);
            }
        }, "EsDlnaTrack");
        // A slow upload must not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    private void post(String url, String body) {
        HttpURLConnection conn = null;
        try {
            // A malformed URL throws here and ends in the Throwable catch below, so it is only
            // logged.
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            // Both the connect and the read are bounded at five seconds each, so a dead endpoint
            // does not hold the thread indefinitely.
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // try-with-resources closes the stream, which completes the request body before
            // getResponseCode waits for the answer.
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            // Any status outside 200 to 299 is logged, e.g. 204 passes quietly while 404 or 500 is
            // logged with its code.
            if (code < 200 || code >= 300) {
                PluginLogger.e(TAG, "track " + id + " upload failed, code: " + code);
            }
        } catch (Throwable e) {
            // Throwable, so nothing escapes the thread, not even an error from the stack.
            PluginLogger.e(TAG, "track " + id + " upload error is : ", e);
        } finally {
            // Runs on every path, success or failure, so the connection is always released.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
