/*
 * Keeps a static table of ExPlayer objects keyed by integer player id and routes each playback,
 * mirror, audio, query and stop callback to the matching player's event listener. Start callbacks
 * create or reuse a table entry while holding the table's monitor. They choose a media type from
 * the URL extension or the upnp:class metadata element, then pass players that still need a
 * session to the session listener (cast to SessionHandler) before forwarding the event, often on
 * the shared thread pool. Stop callbacks remove the entry and notify the listener, and
 * stopExPlayer also asks AirplayService or DlnaService to kick the session out. Query methods
 * return fixed fallback values (-2, -1 or 0) when no player or listener is registered.
 */
package com.ex.media;

import android.util.Log;

import com.ex.airplay.AirplayService;
import com.ex.controller.ExPlayerController.SessionHandler;
import com.ex.dlna.DlnaService;
import com.ex.utils.HighPerformanceThreadPool;
import com.ex.utils.ProtocolUtils;
import com.ex.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ixvatra.plugin.dlna.general.internal.model.DeviceInfo;

public class ExPlayerManager {
    static int sequence = 0;

    private static final String TAG = "ExPlayerManager";
    /**
     * Gates most of the verbose Log.e output in this class; it starts as true and setisDebug can
     * turn it off at run time.
     */
    private static boolean isDebug = true;
    /**
     * Stored by setMac and read by onGetAndroidId, which returns it as the identifier when it is
     * usable.
     */
    private static String mac = null;

    /**
     * Shared pool for the deferred work of start, stop, pause, resume, speed and 7-argument
     * mirror-start callbacks, so the caller returns before the session handler or listener runs.
     * Tasks run later, so they can see table or listener changes made after they were queued.
     */
    private static HighPerformanceThreadPool threadPool = new HighPerformanceThreadPool(60);
    /**
     * Holds one entry per player id. It is a plain HashMap, so accesses are wrapped in
     * synchronized blocks on the map itself. A later start with the same id either reuses the
     * entry or, for mirror starts, replaces it.
     */
    private static Map<Integer, ExPlayer> airPlayerTable = new HashMap<Integer, ExPlayer>();
    /**
     * Every use casts this to SessionHandler, so any listener passed to setSessionListener must be
     * a SessionHandler or those calls throw ClassCastException.
     */
    private static ExPlayer.SessionListener onSessionListener = null;
    // Track info that arrived before the player had an event listener, keyed by player id
    private static Map<Integer, DeviceInfo> trackInfoMap = new ConcurrentHashMap<Integer, DeviceInfo>();

    /**
     * Threshold for onGetVideoPlayerStatus: the number of consecutive polls for a missing player
     * that still return the -2 default before -1 is reported.
     */
    private static int dlnaStoppedCount = 0;
    /**
     * Consecutive count of status polls that found no table entry. It is reset to 0 by a status
     * query that reaches a listener and by OnStartVideoPlayback.
     */
    private static int stoppedCount = 0;

    public static int getDlnaStoppedCount() {
        return dlnaStoppedCount;
    }

    public static void setDlnaStoppedCount(int d) {
        dlnaStoppedCount = d;
    }

    public static ExPlayer.SessionListener getOnSessionListener() {
        return onSessionListener;
    }

    public static boolean isisDebug() {
        return isDebug;
    }

    public static void setisDebug(boolean isDebug) {
        ExPlayerManager.isDebug = isDebug;
    }

    /**
     * Returns true both after a stop removed the id and before any start created it. The table is
     * read here without taking its monitor.
     */
    public static boolean isRemove(int playId) {
        if (airPlayerTable.get(playId) == null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 接收mac地址
     */
    public static void setMac(String mac) {
        ExPlayerManager.mac = mac;
    }

    public static String getMac() {
        return mac;
    }

    /**
     * Returns the stored mac unless it is null, empty or the one excluded literal. In that case it
     * falls back to Utils.getMediaDrmId and substitutes "unknown" when that result is null or
     * empty, so the method never returns null.
     */
    public static String onGetAndroidId() {
        Log.i(TAG, "onGetAndroidId ::" + mac);
        if (mac != null && !mac.isEmpty() && !"02:00:00:00:00:00".equals(mac)) {
            return mac;
        } else {
            String mediaDrmId = Utils.getMediaDrmId();
            Log.d(TAG, "mediaDrmId::" + mediaDrmId);
            if (mediaDrmId == null || mediaDrmId.isEmpty() || mediaDrmId == "") {
                mediaDrmId = "unknown";
            }
            return mediaDrmId;
        }

    }

    /**
     * Queued pool tasks read the static field when they run, not when they are queued, so
     * replacing or clearing the listener also affects callbacks that are already in flight.
     */
    public static void setSessionListener(ExPlayer.SessionListener session) {
        onSessionListener = session;

    }

    /**
     * 刷新播放图片
     */
    public static void onRefreshCoverArtFromBuffer(int playId, byte[] byte_buffer, int buflen) {
        // Cover art doubles as the lazy start signal for audio sessions: onConnectAudioPlayer and
        // onStartAudioPlayer only register an entry, and the session is requested here on the
        // first refresh.
        if (isDebug) {
            Log.e(TAG, "onRefreshCoverArtFromBuffer playerId=" + playId);
        }
        final ExPlayer play;
        // If any entry sharing this player's IP, including this player itself, is in the
        // MODEL_TYPE_AIRPLAY_URL model, the player is marked created and the method returns early.
        // The cover art is then not forwarded and buffered track info stays pending.
        synchronized (airPlayerTable) {
            play = airPlayerTable.get(playId);
            // Iterates over an array copy of the keys, so the loop works on a fixed snapshot of
            // the ids present at that moment.
            for (Object key : airPlayerTable.keySet().toArray()) {
                ExPlayer other = airPlayerTable.get(key);
                if (play != null && play.getPlayIp().equals(other.getPlayIp())) {
                    if (ExPlayer.MODEL_TYPE_AIRPLAY_URL == other.getModel()) {
                        play.setCreated(true);
                        return;
                    }
                }
            }
        }
        // A player that is not yet created goes to the session handler first. The listener is read
        // after handle returns, so a listener attached by the handler receives onStartAudioPlayer
        // with the fixed "model_type_airplay_audio" type.
        if (play != null && !play.isCreated()) {
            if (onSessionListener != null) {
                ((SessionHandler) onSessionListener).handle(play);
                ExPlayer.EventListener listener = play.getOnEventListener();
                if (listener != null) {
                    listener.onStartAudioPlayer(play, play.getPlayIp(), "model_type_airplay_audio", play.getDeviceName());
                }
            }
        }
        // Track info saved by onRefreshTrackInfo while no listener was attached is replayed right
        // after the cover art and then removed, so it is delivered once.
        if (play != null && play.getOnEventListener() != null) {
            play.getOnEventListener().onRefreshCoverArtFromBuffer(play, byte_buffer, buflen);
            DeviceInfo data = trackInfoMap.get(playId);
            if (data != null) {
                play.getOnEventListener().onRefreshTrackInfo(play, data.url, data.name, data.uuid);
                trackInfoMap.remove(playId);
            }
        }
    }

    /**
     * 开始播放视频
     */
    public static int OnStartVideoPlayback(int playId, String ip, String url, String metadata, String agent) {
        if (isDebug) {
            Log.e(TAG, "onStartVideoPlayback url::" + url);
            Log.e(TAG, "onStartVideoPlayback agent::" + agent);
        }
        ExPlayer play;
        final String fUrl = url.replace("127.0.0.1", ip);
        String type = null;
        int model = -1;
        synchronized (airPlayerTable) {
            play = airPlayerTable.get(playId);
            if (play == null) {
                // With no metadata, the type comes from a substring test on the URL, so ".jpg"
                // anywhere (such as "a.jpg?x=1") means photo. Otherwise upnp:class decides: an
                // exact imageItem or imageItem.photo gives photo, any class containing audioItem
                // (such as object.item.audioItem.musicTrack) gives music, and everything else
                // gives url.
                if (metadata.isEmpty()) {
                    if (fUrl.contains(".jpg") || fUrl.contains(".png") || fUrl.contains(".jpeg")) {
                        type = "model_type_dlna_photo";

                    } else {
                        type = "model_type_dlna_url";
                    }
                } else {
                    String upnpClass = ProtocolUtils.getElementValue(metadata, "upnp:class");
                    if (upnpClass.equals("object.item.imageItem.photo") || upnpClass.equals("object.item.imageItem")) {
                        type = "model_type_dlna_photo";

                    } else if (upnpClass.contains("object.item.audioItem")) {
                        type = "model_type_dlna_music";
                    } else {
                        type = "model_type_dlna_url";
                    }
                }
                play = new ExPlayer(playId, ip, type);
                play.setAgent(agent);
                // A new entry starts uncreated so the pool task below asks the session handler to
                // build its session.
                play.setCreated(false);
                play.setPlayStatus(1);
                airPlayerTable.put(play.getPlayId(), play);
            } else {
                // An existing entry is classified the same way, but into the int model constants
                // so the result can be compared with the current model.
                play.setPlayStatus(1);
                if (metadata.isEmpty()) {
                    if (fUrl.contains(".jpg") || fUrl.contains(".png") || fUrl.contains(".jpeg")) {
                        model = ExPlayer.MODEL_TYPE_DLNA_PHOTO;
                    } else {
                        model = ExPlayer.MODEL_TYPE_DLNA_URL;
                    }
                } else {
                    String upnpClass = ProtocolUtils.getElementValue(metadata, "upnp:class");
                    if (upnpClass.equals("object.item.imageItem.photo") || upnpClass.equals("object.item.imageItem")) {
                        model = ExPlayer.MODEL_TYPE_DLNA_PHOTO;
                    } else if (upnpClass.contains("object.item.audioItem")) {
                        model = ExPlayer.MODEL_TYPE_DLNA_MUSIC;
                    } else {
                        model = ExPlayer.MODEL_TYPE_DLNA_URL;
                    }
                }

                // A change of media kind (for example photo to music) clears created, so a new
                // session is requested for the new model.
                if (play.getModel() != model) {
                    play.setModel(model);
                    play.setCreated(false);
                }

                // A push from the same agent as the last one reuses the existing session by
                // marking it created. A different agent is recorded and leaves created as it was,
                // which is false after a model change.
                if (play.getAgent().equals(agent)) {
                    if (isDebug) {
                        Log.e(TAG, "同一平台");
                    }
                    play.setCreated(true);
                } else {
                    play.setAgent(agent);
                }
            }
        }
        if (isDebug) {
            Log.e(TAG, "before oncreate url::" + fUrl);
        }
        final ExPlayer player = play;
        // The session is requested only while the player is uncreated. The listener then receives
        // the rewritten URL, not the original one.
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                if (!player.isCreated()) {
                    if (onSessionListener != null) {
                        if (isDebug) {
                            Log.e(TAG, "onCreate url::" + fUrl);
                        }
                        ((SessionHandler) onSessionListener).handle(player);
                    }
                }
                if (player.getOnEventListener() != null) {
                    player.getOnEventListener().onStartVideoPlayback(player, ip, fUrl, metadata);
                }
            }
        });
        // Restarts the grace window that onGetVideoPlayerStatus counts for missing players.
        stoppedCount = 0;
        return 0;
    }

    /**
     * Passes the result and URL through to DlnaService.SyncStatus and always returns 1, whatever
     * that call does.
     */
    public static int syncStatus(int result, String url) {
        DlnaService.SyncStatus(result, url);
        return 1;
    }

    /**
     * Variant without metadata: a new entry gets the "model_type_airplay_url" type, and an
     * existing entry keeps its model. The session request depends only on whether this call
     * created the entry, not on the created flag. The URL is forwarded unchanged along with an
     * empty metadata string.
     */
    public static int onStartVideoPlayback(int playId, String ip, String url) {

        if (isDebug) {
            Log.e(TAG, "onStartVideoPlayback no mate playerId=" + playId + "url:" + url);
        }
        ExPlayer play;
        final boolean isNewPlayer;
        final String metadata = "";
        synchronized (airPlayerTable) {
            play = airPlayerTable.get(playId);
            if (play == null) {
                play = new ExPlayer(playId, ip, "model_type_airplay_url");
                airPlayerTable.put(play.getPlayId(), play);
                isNewPlayer = true;
            } else {
                isNewPlayer = false;
            }
        }
        final ExPlayer player = play;
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                if (isNewPlayer && onSessionListener != null) {
                    ((SessionHandler) onSessionListener).handle(player);
                }
                if (player.getOnEventListener() != null) {
                    player.getOnEventListener().onStartVideoPlayback(player, ip, url, metadata);
                }
            }
        });

        return 0;
    }


    /**
     * 开始播放视频
     */
    public static int onStartVideoPlayback(int playId, String ip, String url, String metadata) {
        if (isDebug) {
            Log.e(TAG, "onStartVideoPlayback url::" + url);
        }
        ExPlayer play;
        String type = null;
        int model = -1;
        synchronized (airPlayerTable) {
            play = airPlayerTable.get(playId);
            if (play == null) {
                if (metadata.isEmpty()) {
                    if (url.contains(".jpg") || url.contains(".png") || url.contains(".jpeg")) {
                        type = "model_type_dlna_photo";

                    } else {
                        type = "model_type_dlna_url";
                    }
                } else {
                    String upnpClass = ProtocolUtils.getElementValue(metadata, "upnp:class");
                    if (upnpClass.equals("object.item.imageItem.photo") || upnpClass.equals("object.item.imageItem")) {
                        type = "model_type_dlna_photo";

                    } else if (upnpClass.contains("object.item.audioItem")) {
                        type = "model_type_dlna_music";
                    } else {
                        type = "model_type_dlna_url";
                    }
                }
                play = new ExPlayer(playId, ip, type);
                play.setPlayStatus(1);
                play.setCreated(false);
                airPlayerTable.put(play.getPlayId(), play);
            } else {
                play.setPlayStatus(1);
                if (metadata.isEmpty()) {
                    if (url.contains(".jpg") || url.contains(".png") || url.contains(".jpeg")) {
                        model = ExPlayer.MODEL_TYPE_DLNA_PHOTO;
                    } else {
                        model = ExPlayer.MODEL_TYPE_DLNA_URL;
                    }
                } else {
                    String upnpClass = ProtocolUtils.getElementValue(metadata, "upnp:class");
                    if (upnpClass.equals("object.item.imageItem.photo") || upnpClass.equals("object.item.imageItem")) {
                        model = ExPlayer.MODEL_TYPE_DLNA_PHOTO;
                    } else if (upnpClass.contains("object.item.audioItem")) {
                        model = ExPlayer.MODEL_TYPE_DLNA_MUSIC;
                    } else {
                        model = ExPlayer.MODEL_TYPE_DLNA_URL;
                    }
                }

                if (play.getModel() != model) {
                    play.setModel(model);
                    play.setCreated(false);
                }

                if (url.contains("http://192.168")) {
                    play.setCreated(true);
                }
            }
        }
        if (isDebug) {
            Log.e(TAG, "before oncreate url::" + url);
        }
        final ExPlayer player = play;
        threadPool.execute(new Runnable() {

            @Override
            public void run() {
                if (!player.isCreated()) {
                    if (onSessionListener != null) {
                        if (isDebug) {
                            Log.e(TAG, "onCreate url::" + url);
                        }
                        ((SessionHandler) onSessionListener).handle(player);
                    }
                }
                if (player.getOnEventListener() != null) {
                    player.getOnEventListener().onStartVideoPlayback(player, ip, url, metadata);
                }

            }
        });
        return 0;
    }

    /**
     * The entry is removed immediately, so isRemove and lookups see the player as gone before the
     * listener hears about it on the pool. The removed player keeps its listener for that call.
     */
    public static void onStopVideoPlayback(int playId) {
        if (isDebug) {
            Log.e(TAG, "onStopVideoPlayback playerId11=" + playId);
        }
        final ExPlayer play;
        synchronized (airPlayerTable) {
            play = airPlayerTable.remove(playId);
        }

        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                if (play != null) {
                    if (play.getOnEventListener() != null) {
                        play.getOnEventListener().onStopVideoPlayback(play);
                    }
                }
            }
        });

    }

    /**
     * The lookup happens now and delivery happens later. If a stop removes the entry in between,
     * the captured player still receives the pause.
     */
    public static void onPauseVideoPlayback(int playId) {
        final ExPlayer play;
        synchronized (airPlayerTable) {
            play = airPlayerTable.get(playId);
        }
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                if (play != null) {
                    if (play.getOnEventListener() != null) {
                        play.getOnEventListener().onPauseVideoPlayback(play);
                    }
                }
            }
        });

    }

    /**
     * Like pause: the player captured at call time receives the resume on the pool even if it was
     * removed meanwhile.
     */
    public static void onResumeVideoPlayback(int playId) {
        Log.e(TAG, "onResumeVideoPlayback playerId=" + playId);
        final ExPlayer play;
        synchronized (airPlayerTable) {
            play = airPlayerTable.get(playId);
        }
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                if (play != null) {
                    if (play.getOnEventListener() != null) {
                        Log.e(TAG, "onResumeVideoPlayback1111 playerId=" + playId);
                        play.getOnEventListener().onResumeVideoPlayback(play);
                    }
                }
            }
        });

    }

    /**
     * Returns the listener's status and resets the miss counter when a listener exists. It returns
     * -2 when the entry exists without a listener, leaving the counter untouched, and also -2 for
     * a missing entry while still inside the grace window.
     */
    public static int onGetVideoPlayerStatus(int playId) {
        final ExPlayer play;
        int playStatus = -2;
        synchronized (airPlayerTable) {
            play = airPlayerTable.get(playId);
        }
        if (play != null && play.getOnEventListener() != null) {
            playStatus = play.getOnEventListener().onGetVideoPlayerStatus(play);
            stoppedCount = 0;
        }
        if (play == null) {
            // With dlnaStoppedCount 2, three polls in a row for a missing id give counts 1, 2 and
            // 3, returning -2, -2 and then -1. With the default 0, the first miss already returns
            // -1.
            if (++stoppedCount > dlnaStoppedCount) {
                return -1;
            }
        }
        return playStatus;
    }


    /**
     * Runs synchronously on the caller's thread and returns -1 when there is no player or
     * listener.
     */
    public static int onGetVideoPositionMSec(int playId) {
        final ExPlayer play;
        int position = -1;
        synchronized (airPlayerTable) {
            play = airPlayerTable.get(playId);
        }
        if (play != null && play.getOnEventListener() != null) {
            position = play.getOnEventListener().onGetVideoPositionMSec(play);
        }
        return position;
    }

    /**
     * Same pattern as the position query: the listener's value, or -1 when nothing can answer.
     */
    public static int onGetVideoDurationMSec(int playId) {
        final ExPlayer play;
        int duration = -1;
        synchronized (airPlayerTable) {
            play = airPlayerTable.get(playId);
        }
        if (play != null && play.getOnEventListener() != null) {
            duration = play.getOnEventListener().onGetVideoDurationMSec(play);
        }
        return duration;
    }

    /**
     * Players in the MODEL_TYPE_AIRPLAY_URL model receive the value multiplied by 1000 (90 becomes
     * 90000). All other models first call syncStatus(0, "0") and then receive the raw value.
     */
    public static void onSeekVideoBySec(int playId, long second) {
        final ExPlayer play;
        synchronized (airPlayerTable) {
            play = airPlayerTable.get(playId);
        }
        if (play != null && play.getOnEventListener() != null) {
            if (play.getModel() == ExPlayer.MODEL_TYPE_AIRPLAY_URL) {
                play.getOnEventListener().onSeekVideoBySec(play, second * 1000);
            } else {
                syncStatus(0, "0");
                play.getOnEventListener().onSeekVideoBySec(play, second);
            }
        }
    }

    /**
     * Lookup now, delivery on the pool, so the captured player is used even if it is stopped
     * before the task runs.
     */
    public static void onSetSpeedPlayback(int playId, float rate) {
        Log.e(TAG, "onSetSpeedPlayback playerId=" + playId);
        final ExPlayer play;
        synchronized (airPlayerTable) {
            play = airPlayerTable.get(playId);
        }
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                if (play != null && play.getOnEventListener() != null) {
                    Log.e(TAG, "onSetSpeedPlayback11111 playerId=" + playId);
                    play.getOnEventListener().onSetSpeedPlayback(play, rate);
                }
            }
        });

    }

    /**
     * Returns 0 when there is no player or listener, which a caller cannot tell apart from a real
     * volume of 0.
     */
    public static int onGetVolume(int playId) {
        final ExPlayer play;
        int volume = 0;
        synchronized (airPlayerTable) {
            play = airPlayerTable.get(playId);
        }
        if (play != null) {
            if (play.getOnEventListener() != null) {
                volume = play.getOnEventListener().onGetVolume(play);
            }
        }
        return volume;
    }

    public static void onSetVolume(int playId, int vol) {
        final ExPlayer play;
        synchronized (airPlayerTable) {
            play = airPlayerTable.get(playId);
        }
        if (play != null) {
            if (play.getOnEventListener() != null) {
                play.getOnEventListener().onSetVolume(play, vol);
            }
        }
    }

    /**
     * Always installs a fresh ExPlayer for the id, discarding any previous entry and its state.
     * The session handler and listener run on the caller's thread. The method is also synchronized
     * on the class, so mirror and HDMI starts run one at a time.
     */
    public static synchronized int onStartMirrorPlayer(int playId, String ip, String audioType, String device_name, int width,
                                                       int height) {
        if (isDebug) {
            Log.e(TAG,
                    "onStartMirrorPlayer playerId=" + playId + ",ip=" + ip + "," + "device_model=" + audioType
                            + "," + "device_name=" + device_name + ",width=" + width);
        }
        final ExPlayer play;
        synchronized (airPlayerTable) {
            if (airPlayerTable.get(playId) == null) {
                play = new ExPlayer(playId, ip, audioType);
            } else {
                airPlayerTable.remove(playId);
                play = new ExPlayer(playId, ip, audioType);
            }
            airPlayerTable.put(play.getPlayId(), play);
        }
        if (onSessionListener != null) {
            ((SessionHandler) onSessionListener).handle(play);
        }
        if (play.getOnEventListener() != null) {
            play.getOnEventListener().onStartMirrorPlayer(play, ip, audioType, device_name, 0, width, height);
        }
        return 0;
    }

    /**
     * Same replacement of the entry as the other overload, but the handler and listener run on the
     * pool and this method returns right after queuing them.
     */
    public static synchronized int onStartMirrorPlayer(int playId, String ip, String audioType, String device_name, int flags,
                                                       int width, int height) {
        if (isDebug) {
            Log.e(TAG, "onStartMirrorPlayer");
        }
        final ExPlayer play;
        synchronized (airPlayerTable) {
            if (airPlayerTable.get(playId) == null) {
                ExPlayer newPlayer = new ExPlayer(playId, ip, audioType);
                airPlayerTable.put(newPlayer.getPlayId(), newPlayer);
            } else {
                airPlayerTable.remove(playId);
                ExPlayer newPlayer = new ExPlayer(playId, ip, audioType);
                airPlayerTable.put(newPlayer.getPlayId(), newPlayer);
            }
            play = airPlayerTable.get(playId);
        }
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                if (onSessionListener != null) {
                    ((SessionHandler) onSessionListener).handle(play);
                }
                if (play.getOnEventListener() != null) {
                    play.getOnEventListener().onStartMirrorPlayer(play, ip, audioType, device_name, 0, width, height);
                }
            }
        });
        return 0;
    }

    /**
     * Removes the entry, notifies the listener synchronously and then detaches it. A pool task or
     * data callback still holding this player afterwards finds no listener and does nothing.
     */
    public static void onStopMirrorPlayer(int playId) {
        if (isDebug) {
            Log.e(TAG, "onStopMirrorPlayer playerId=" + playId);
        }
        final ExPlayer play;
        synchronized (airPlayerTable) {
            play = airPlayerTable.remove(playId);
        }
        if (play != null) {
            if (play.getOnEventListener() != null) {
                play.getOnEventListener().onStopMirrorPlayer(play);
                play.setOnEventListener(null);
            }
        }
    }

    /**
     * Called per frame: each call updates the player's fps log and forwards the data with flags 0
     * and a fixed 1920x1080 size. It returns the listener's result, or 0 when nothing is
     * registered.
     */
    public static int onMirrorVideoData(int playId, byte[] data, final int size,
                                        final long pts) {//拿到Mirror视频数据
        final ExPlayer play;
        int onMirrorVideoData = 0;
        synchronized (airPlayerTable) {
            play = airPlayerTable.get(playId);
        }

        if (play != null && play.getOnEventListener() != null) {
            play.printFps();
            onMirrorVideoData = play.getOnEventListener().onMirrorVideoData(play, data, size, pts, 0, 1920, 1080);
        }

        return onMirrorVideoData;
    }

    /**
     * Per-frame variant that forwards the caller's flags, width and height unchanged.
     */
    public static int onMirrorVideoData(int playId, byte[] data, final int size,
                                        final long pts, int flags, int width, int height) {
        final ExPlayer play;
        int onMirrorVideoData = 0;
        synchronized (airPlayerTable) {
            play = airPlayerTable.get(playId);
        }

        if (play != null && play.getOnEventListener() != null) {
            play.printFps();
            onMirrorVideoData = play.getOnEventListener().onMirrorVideoData(play, data, size, pts, flags, width, height);
        }

        return onMirrorVideoData;
    }

    /**
     * Empty buffers return 0 before any lookup. Data is forwarded only while the player's
     * isPlayingAudio field is true; otherwise the result is 0.
     */
    public static int onMirrorAudioData(int playId, byte[] data, final int size,
                                        final long pts) {//拿到音频数据
        if (size == 0) {
            return 0;
        }
        final ExPlayer play;
        int onMirrorAudioData = 0;
        synchronized (airPlayerTable) {
            play = airPlayerTable.get(playId);
        }
        if (play != null && play.getOnEventListener() != null) {
            if (play.isPlayingAudio) {
                onMirrorAudioData = play.getOnEventListener().onMirrorAudioData(play, data, size, pts);
            }
        }
        return onMirrorAudioData;
    }

    /**
     * Codec values are written only when a listener exists. A bit depth other than 16 leaves the
     * stored value unchanged, and the listener receives the original arguments.
     */
    public static void onNotifyMirrorAudioCodecInfo(int playId, int bitdepth, int nchans, int samplerate) {
        if (isDebug) {
            Log.e(TAG, "onNotifyMirrorAudioCodecInfo no mate playerId=" + playId);
        }
        final ExPlayer play;
        synchronized (airPlayerTable) {
            play = airPlayerTable.get(playId);
        }
        if (play != null && play.getOnEventListener() != null) {
            if (bitdepth == 16) {
                play.setBitsdep(2);
            }
            play.setChannels(12);
            play.setSampleRate(samplerate);
            play.getOnEventListener().onNotifyMirrorAudioCodecInfo(play, bitdepth, nchans, samplerate);
        }
    }

    /**
     * Unlike the mirror variant, the values are recorded on the player even when no listener is
     * attached yet. The listener then receives the original arguments.
     */
    public static void onNotifyAudioCodecInfo(int playId, int bitdepth, int nchans, int samplerate) {
        if (isDebug) {
            Log.e(TAG, "onNotifyAudioCodecInfo playerId=" + playId + "bitsdep:" + bitdepth + "channels:" + bitdepth + "simpleRate::" + samplerate);
        }
        final ExPlayer play;
        synchronized (airPlayerTable) {
            play = airPlayerTable.get(playId);
        }
        if (play != null) {
            if (bitdepth == 16) {
                play.setBitsdep(2);
            }
            play.setChannels(nchans);
            play.setSampleRate(samplerate);
        }
        if (play != null && play.getOnEventListener() != null) {

            play.getOnEventListener().onNotifyAudioCodecInfo(play, bitdepth, nchans, samplerate);
        }
    }

    /**
     * Keeps the entry but clears created, so the next cover-art refresh runs session creation and
     * onStartAudioPlayer again.
     */
    public static void onDisconnectAudioPlayer(int playId) {
        if (isDebug) {
            Log.e(TAG, "onDisconnectAudioPlayer playerId=" + playId);
        }
        final ExPlayer play;
        synchronized (airPlayerTable) {
            play = airPlayerTable.get(playId);
            if (play != null)
                play.setCreated(false);
        }

        if (play != null) {
            if (play.getOnEventListener() != null) {
                play.getOnEventListener().onDisconnectAudioPlayer(play);
            }
        }
    }

    /**
     * Forwards PCM data synchronously on the caller's thread and returns the listener's result, or
     * 0 when nothing is registered.
     */
    public static int onAudioData(int playId, byte[] pcmData, final int size, long pts) {//拿到PCM数据
        final ExPlayer play;
        int onAudioData = 0;
        synchronized (airPlayerTable) {
            play = airPlayerTable.get(playId);
        }
        if (play != null && play.getOnEventListener() != null) {
            onAudioData = play.getOnEventListener().onAudioData(play, pcmData, size, pts);
        }

        return onAudioData;
    }


    /**
     * The answer comes from the player's own flag rather than from the listener, but it is given
     * only when a listener exists: 1 while playing audio, 0 otherwise.
     */
    public static int onGetAudioDataStatus(int playId) {
        final ExPlayer play;
        int onGetAudioDataStatus = 0;
        synchronized (airPlayerTable) {
            play = airPlayerTable.get(playId);
        }
        if (play != null && play.getOnEventListener() != null) {
            onGetAudioDataStatus = play.isPlayingAudio() ? 1 : 0;
        }
        return onGetAudioDataStatus;
    }


    /**
     * Unlike the mirror starts, an existing entry is reused. The handler and listener run while
     * the table monitor is held, so other threads' table lookups wait until they return. The
     * listener gets flags 0 and a fixed 1920x1080 size.
     */
    public static synchronized int onStartHdmiInPlayer(int playId, String ip, String audioType, String device_name, int flags,
                                                       int width, int height) {
        int onStartHdmiInPlayer = 0;
        synchronized (airPlayerTable) {
            ExPlayer play = airPlayerTable.get(playId);
            if (play == null) {
                play = new ExPlayer(playId, ip, "hdmi_in");
                airPlayerTable.put(play.getPlayId(), play);
            }

            if (onSessionListener != null) {
                ((SessionHandler) onSessionListener).handle(play);
            }
            if (play.getOnEventListener() != null) {
                onStartHdmiInPlayer = play.getOnEventListener()
                        .onStartHdmiInPlayer(play, ip, audioType, device_name, 0, 1920, 1080);
            }
            return onStartHdmiInPlayer;
        }
    }

    /**
     * Only registers a "model_type_airplay_audio" entry when the id is new. The session is
     * requested later by onRefreshCoverArtFromBuffer, and model_type only appears in the log.
     */
    public static int onConnectAudioPlayer(int playId, String ip, String model_type, String deviceName) {
        if (isDebug) {
            Log.e(TAG, "onConnectAudioPlayer playerId=" + playId + "device_model=" + model_type);
        }
        synchronized (airPlayerTable) {
            final ExPlayer play = airPlayerTable.get(playId);
            if (play == null) {
                final ExPlayer p = new ExPlayer(playId, ip, "model_type_airplay_audio");
                airPlayerTable.put(p.getPlayId(), p);
            }
        }
        return 0;
    }

    /**
     * Has the same effect as onConnectAudioPlayer: it registers the entry if missing and leaves
     * session creation to the first cover-art refresh.
     */
    public static int onStartAudioPlayer(int playId, String ip, String model_type, String deviceName) {
        if (isDebug) {
            Log.e(TAG, "onStartAudioPlayer playerId=" + playId);
        }
        synchronized (airPlayerTable) {
            final ExPlayer play = airPlayerTable.get(playId);
            if (play == null) {
                final ExPlayer p = new ExPlayer(playId, ip, "model_type_airplay_audio");
                airPlayerTable.put(p.getPlayId(), p);
            }
        }
        return 0;
    }

    /**
     * Removes the entry, then notifies the listener synchronously. Unlike the mirror stop, it does
     * not detach the listener.
     */
    public static void onStopAudioPlayer(int playId) {
        final ExPlayer play;
        synchronized (airPlayerTable) {
            play = airPlayerTable.remove(playId);
        }
        if (play != null) {
            if (play.getOnEventListener() != null) {
                play.getOnEventListener().onStopAudioPlayer(play);
            }
        }
    }

    /**
     * Forwards the rotation with a fixed 1920x1080 size; the four-argument overload passes the
     * caller's size instead.
     */
    public static void onRotateMirrorVideo(int playId, int rotation) {
        if (isDebug) {
            Log.e(TAG, "onRotateMirrorVideo playerId=" + playId);
        }
        final ExPlayer play;
        synchronized (airPlayerTable) {
            play = airPlayerTable.get(playId);
        }

        if (play != null) {
            if (play.getOnEventListener() != null) {
                play.getOnEventListener().onRotateMirrorVideo(play, rotation, 1920, 1080);
            }
        }
    }

    public static void onRotateMirrorVideo(int playId, int rotation, int width, int height) {

        final ExPlayer play;
        synchronized (airPlayerTable) {
            play = airPlayerTable.get(playId);
        }

        if (play != null) {
            if (play.getOnEventListener() != null) {
                play.getOnEventListener().onRotateMirrorVideo(play, rotation, width, height);
            }
        }
    }


    /**
     * Forwards the new size synchronously; nothing is stored on the player here.
     */
    public static void onUpdateResolution(int playId, int width, int height) {
        final ExPlayer play;
        synchronized (airPlayerTable) {
            play = airPlayerTable.get(playId);
        }
        if (play != null) {
            if (play.getOnEventListener() != null) {
                play.getOnEventListener().onUpdateResolution(play, width, height);
            }
        }
    }

    public static void onUpdateCursorPosition(int playId, int x, int y) {
        final ExPlayer play;
        synchronized (airPlayerTable) {
            play = airPlayerTable.get(playId);
        }
        if (play != null) {
            if (play.getOnEventListener() != null) {
                play.getOnEventListener().onUpdateCursorPosition(play, x, y);
            }
        }
    }

    /**
     * Forwards the error code synchronously; ids without an entry or listener are ignored.
     */
    public static void onError(int playId, int error_code) {
        if (isDebug) {
            Log.e(TAG, "onError playerId=" + playId + ", status=" + error_code);
        }
        final ExPlayer play;
        synchronized (airPlayerTable) {
            play = airPlayerTable.get(playId);
        }
        if (play != null && play.getOnEventListener() != null) {
            play.getOnEventListener().onError(play, error_code);
        }
    }

    /**
     * With a listener, the track info is delivered at once. Without one, it is buffered in
     * trackInfoMap, replacing any earlier entry, until the next cover-art refresh. For an id with
     * no entry, it is dropped.
     */
    public static void onRefreshTrackInfo(int playId, String album, String title, String artist) {
        if (isDebug) {
            Log.e(TAG, "onRefreshTrackInfo playerId=" + playId);
            Log.e(TAG, "onRefreshTrackInfo album=" + album);
            Log.e(TAG, "onRefreshTrackInfo title=" + title);
            Log.e(TAG, "onRefreshTrackInfo artist=" + artist);
        }

        ExPlayer play;
        synchronized (airPlayerTable) {
            play = airPlayerTable.get(playId);
        }
        if (play != null) {
            if (play.getOnEventListener() != null) {
                play.getOnEventListener().onRefreshTrackInfo(play, album, title, artist);
            } else {
                trackInfoMap.put(play.getPlayId(), new DeviceInfo(title, album, artist));
            }
        }
    }

    /**
     * Writes the first two slots of the caller's array, so the array must hold at least two
     * elements or an ArrayIndexOutOfBoundsException is thrown. The session handler then receives
     * the same array.
     */
    public static void onProbePlayerAbility(String device_model, int[] support_videos) {
        int videoIndex = 0;
        support_videos[videoIndex++] = 30;
        support_videos[videoIndex++] = 0;
        if (onSessionListener != null) {
            ((SessionHandler) onSessionListener).onProbePlayerAbility(support_videos);
        }
    }

    /**
     * Only shuts the pool down; the table, listeners and counters keep their contents.
     */
    public static void onDestroy() {
        threadPool.shutdown();
    }

    /**
     * Removes the entry, asks the matching service to kick the session out (the three airplay
     * models go to AirplayService, the DLNA URL model to DlnaService), then notifies the listener
     * synchronously. Other models, such as photo or music, get only the listener call.
     */
    public static void stopExPlayer(final int playId) {
        ExPlayer exPlayer = airPlayerTable.get(playId);
        if (exPlayer == null) {
            return;
        }

        synchronized (airPlayerTable) {
            airPlayerTable.remove(exPlayer.getPlayId());
        }
        if (exPlayer.getModel() == ExPlayer.MODEL_TYPE_AIRPLAY || exPlayer.getModel() == ExPlayer.MODEL_TYPE_AIRPLAY_AUDIO || exPlayer.getModel() == ExPlayer.MODEL_TYPE_AIRPLAY_URL) {
            AirplayService.kickOut(exPlayer.getPlayId());
        } else if (exPlayer.getModel() == ExPlayer.MODEL_TYPE_DLNA_URL) {
            DlnaService.KickOut(exPlayer.getPlayId());
        }

        if (exPlayer.getOnEventListener() != null) {
            exPlayer.getOnEventListener().onStopVideoPlayback(exPlayer);
        }
    }

    public static void stopAll() {
        // Iterate over a copy, taken under the table's monitor: stopExPlayer removes entries
        ArrayList<Integer> keys;
        synchronized (airPlayerTable) {
            keys = new ArrayList<Integer>(airPlayerTable.keySet());
        }
        for (Integer key : keys) {
            // An entry stopped elsewhere after the snapshot makes get return null, and the
            // ExPlayer overload returns early for null.
            ExPlayerManager.stopExPlayer(airPlayerTable.get(key));
        }
    }

    /**
     * Same steps as the id overload, but takes the player directly. The removal still goes by the
     * player's id, so it removes whatever entry currently holds that id.
     */
    public static void stopExPlayer(final ExPlayer exPlayer) {

        if (exPlayer == null) {
            return;
        }

        if (isDebug) {
            Log.e(TAG, "stopExPlayer");
        }

        synchronized (airPlayerTable) {
            airPlayerTable.remove(exPlayer.getPlayId());
        }
        if (exPlayer.getModel() == ExPlayer.MODEL_TYPE_AIRPLAY || exPlayer.getModel() == ExPlayer.MODEL_TYPE_AIRPLAY_AUDIO || exPlayer.getModel() == ExPlayer.MODEL_TYPE_AIRPLAY_URL) {
            AirplayService.kickOut(exPlayer.getPlayId());
        } else if (exPlayer.getModel() == ExPlayer.MODEL_TYPE_DLNA_URL) {
            DlnaService.KickOut(exPlayer.getPlayId());
        }

        if (exPlayer.getOnEventListener() != null) {
            exPlayer.getOnEventListener().onStopVideoPlayback(exPlayer);
        }


    }

}
