/*
 * Bridges remote-cast callbacks from the ExPlayer layer to local playback: mirror sessions are
 * wired to a MirrorVideoView's VideoPlayer decoder and a per-play-id AudioPlayer, and URL playback
 * sessions are handed to the app as "ACTION_DLNA_STATE" local broadcasts. Play state, duration and
 * position are held here. The app reports them back through onReceiveEvent or
 * handlerDlnaPlayerStatus, and the player layer reads them through the onGet* callbacks, with the
 * current next-episode strategy adjusting position and status. A mirror start must find the view,
 * then its player, then a ready surface, before the decoder is created and started. The stop paths
 * finish the AirPlayActivity and any added view, then notify the exit listener.
 */
package ixvatra.plugin.dlna.yr.callback;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ex.media.ExPlayer;
import com.ex.media.ExPlayerManager;
import com.ex.utils.ProtocolUtils;
import com.sunrain.toolkit.utils.ThreadUtils;

import dradelor.sdk.core.internal.EsContext;
import dradelor.sdk.support.IEsRemoteEventCallback;
import dradelor.sdk.support.airplay.EsAirPlayViewManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import ixvatra.plugin.dlna.general.internal.dradelor.sdk.supoort.plugin.hlog.PluginLogger;
import ixvatra.plugin.dlna.yr.App;
import ixvatra.plugin.dlna.yr.DlnaManager;
import ixvatra.plugin.dlna.yr.ariplay.activity.AirPlayActivity;
import ixvatra.plugin.dlna.yr.ariplay.view.AudioVideoView;
import ixvatra.plugin.dlna.yr.ariplay.view.ExVideoView;
import ixvatra.plugin.dlna.yr.ariplay.view.MirrorVideoView;
import ixvatra.plugin.dlna.yr.ariplay.view.VideoViewGroup;
import ixvatra.plugin.dlna.yr.ariplay.view.player.AudioPlayer;
import ixvatra.plugin.dlna.yr.ariplay.view.player.VideoPlayer;
import ixvatra.plugin.dlna.yr.bean.Event;
import ixvatra.plugin.dlna.yr.bean.MediaModel;
import ixvatra.plugin.dlna.yr.callback.nextep.INextEp;
import ixvatra.plugin.dlna.yr.callback.nextep.NextEpDouyin;
import ixvatra.plugin.dlna.yr.callback.nextep.NextEpFactory;
import ixvatra.plugin.dlna.yr.utils.ExPlayerConfig;
import ixvatra.plugin.dlna.yr.utils.H264CroppedDimensions;
import ixvatra.plugin.dlna.yr.utils.StartMultiScreenLockObject;
import ixvatra.plugin.dlna.yr.utils.VolumeSettingUtils;

/**
 * One instance can serve several sessions: bindSession swaps in the player, listeners and view
 * group, while the view map and audio-player map are kept across sessions.
 */
public class EsCastEventCallback implements IEsRemoteEventCallback, ExPlayer.EventListener {
    private final String TAG = "[-EsCastEventCallback-]";

    /**
     * Values of the "actionType" extra on "ACTION_DLNA_STATE" broadcasts; they tell receivers
     * whether an intent carries a status change (sendPlayStatusEvent) or new media details
     * (getIntent).
     */
    private static final String ACTION_PLAYER_STATE = "playerStatus";
    private static final String ACTION_PLAYER_URL = "playerUrl";

    /**
     * Used both as event action names and as the JSON key read from the event data; duration and
     * position events skip the verbose action log in onReceiveEvent.
     */
    public static final String CALLBACK_DURATION = "duration";

    public static final String CALLBACK_POSITION = "position";

    /**
     * Compared against VideoPlayer.getDecoderName() in shouldApplyRotateCodecCompat; the rotate
     * workaround is applied only when this decoder is in use on KitKat.
     */
    private static final String HISI_AVC_DECODER_NAME = "OMX.hisi.video.decoder";

    private static final String ROTATE_DEBUG_TAG = "AIRPLAY_ROTATE_DEBUG";

    /**
     * Budgets for the three polling stages of onStartMirrorPlayer (view, player, surface); they
     * add up to 1500 + 800 + 1200 = 3500 ms of blocking before the start gives up with -1.
     */
    private static final long MIRROR_VIEW_READY_TIMEOUT_MS = 1500L;
    private static final long MIRROR_PLAYER_READY_TIMEOUT_MS = 800L;
    private static final long MIRROR_SURFACE_READY_TIMEOUT_MS = 1200L;
    /**
     * State codes stored in currentPlayState and pushed to ExPlayer.setPlayStatus; the same
     * numbers are sent to ExPlayerManager.syncStatus when a duration arrives.
     */
    private static final int PLAY_STATE_PAUSED = 0;
    private static final int PLAY_STATE_PLAYING = 1;
    private static final int PLAY_STATE_STOP = 2;

    /**
     * Held weakly, so this callback does not keep the context from being collected; each use calls
     * get() again.
     */
    private final WeakReference<Context> mContextRef;
    /**
     * Closed from the UI thread by the first mirror-start, audio-start or track-info callback;
     * replaced by bindSession.
     */
    private OnAirPlayLoadingViewListener mLoadView;

    private DlnaManager.OnExitDlnaListener mExitDlnaListener;

    /**
     * Shared map from play id to view, passed in by the caller; resolveMirrorVideoViewForPlayId
     * locks on it while it may re-key a mirror view.
     */
    private final HashMap<Integer, ExVideoView> mVideoViews;
    /**
     * One AudioPlayer per play id, created by onStartMirrorPlayer or onStartAudioPlayer and
     * removed and stopped in stopItemPlayer; a later start for the same id replaces the entry.
     */
    private final HashMap<Integer, AudioPlayer> audioPlayers = new HashMap<>();
    /**
     * Last frame size from onStartMirrorPlayer or onRotateMirrorVideo; mirrorConfig falls back to
     * it when no SPS size is known.
     */
    private int currentWidth, currentHeight;

    /**
     * Size parsed from the stream's SPS. It is cleared at mirror start and stop, and when both
     * sides are positive it takes precedence over currentWidth/currentHeight for AIRPLAY view
     * resizing.
     */
    private H264CroppedDimensions.VideoSize spsVideoSize;
    /**
     * Player that status updates and stop requests go to; replaced by bindSession and by each
     * onStartVideoPlayback.
     */
    private ExPlayer mCurrentPlayer;
    private VideoViewGroup mVv;
    private AudioManager audioManager;

    /**
     * Raw play state, read by onGetVideoPlayerStatus only after the next-episode strategy maps it.
     */
    private final AtomicInteger currentPlayState = new AtomicInteger(PLAY_STATE_PAUSED);

    /**
     * Duration and position in milliseconds, written by seek and by app events and read by the
     * onGet* callbacks; both are cast to int when returned.
     */
    private volatile long mCurrentDuration;
    private volatile long mCurrentPosition;

    /**
     * Main-looper handler, so seek updates run on the main thread in the order they were posted.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Kept in 0..359 by setAirPlayDisplayRotationAngle and handed to the mirror view on each
     * mirrorConfig or rotate.
     */
    private int airPlayDisplayRotationAngle = 0;
    private boolean airPlayUseOriginalResolution = false;
    /**
     * Time of the last decoder/FPS overlay refresh; onMirrorVideoData refreshes at most once per
     * 1000 ms, and resetting it to 0 makes the first packet refresh at once.
     */
    private long lastMirrorDebugOverlayUpdateMs = 0L;
    /**
     * One-second packet statistics window filled by updatePacketDiag; a start time of 0 means no
     * window is open yet, and all counters are cleared whenever a window is logged or a session
     * starts or stops.
     */
    private long packetDiagWindowStartMs = 0L;
    private int packetDiagCount = 0;
    private long packetDiagBytes = 0L;
    private int packetDiagNoStartCode = 0;
    private int packetDiagHasSps = 0;
    private int packetDiagHasPps = 0;
    private int packetDiagHasIdr = 0;
    private int packetDiagMultiNal = 0;

    // 下一集策略，收到 next 事件时按来源替换
    private volatile INextEp mNextEp = new NextEpDouyin();

    /**
     * Stores the session collaborators, looks up the AudioManager only if the context is still
     * reachable, builds the volume helper used by onGetVolume/onSetVolume, and hooks the
     * AirPlayActivity if one is running.
     */
    public EsCastEventCallback(Context context, ExPlayer player, HashMap<Integer, ExVideoView> mVideoViews,
                               OnAirPlayLoadingViewListener onAirPlayLoadingViewListener, DlnaManager.OnExitDlnaListener exitDlnaListener, VideoViewGroup videoViewGroup) {
        this.mContextRef = new WeakReference<>(context);
        this.mCurrentPlayer = player;
        this.mVideoViews = mVideoViews;
        this.mLoadView = onAirPlayLoadingViewListener;
        this.mExitDlnaListener = exitDlnaListener;
        this.mVv = videoViewGroup;
        // If the referent is already gone, audioManager stays null.
        if (null != mContextRef.get()) {
            audioManager = (AudioManager) mContextRef.get().getSystemService(Context.AUDIO_SERVICE);
        }
        volumeSettingUtils = new VolumeSettingUtils(context);
        bindAirPlayStatusListenerIfAvailable();
    }

    /**
     * Re-points the callback at a new session without clearing the view map, audio players,
     * duration or position; the activity hook is attached again because it may not have existed at
     * construction.
     */
    public void bindSession(ExPlayer player, OnAirPlayLoadingViewListener onAirPlayLoadingViewListener,
                            DlnaManager.OnExitDlnaListener exitDlnaListener, VideoViewGroup videoViewGroup) {
        this.mCurrentPlayer = player;
        this.mLoadView = onAirPlayLoadingViewListener;
        this.mExitDlnaListener = exitDlnaListener;
        this.mVv = videoViewGroup;
        bindAirPlayStatusListenerIfAvailable();
    }

    /**
     * The lambda reads mCurrentPlayer when the status change fires, not when it is registered, so
     * a later bindSession or video start changes which player gets stopped. With no activity
     * instance nothing is attached, and a later bind has to try again.
     */
    private void bindAirPlayStatusListenerIfAvailable() {
        if (AirPlayActivity.getInstance() != null) {
            AirPlayActivity.getInstance().setStatusChangeListener(() -> stopItemPlayer(mCurrentPlayer));
        }
    }

    /**
     * Stops the current player through stopItemPlayer, so the isCreated guard there keeps a
     * repeated call from stopping twice.
     */
    public void stopAirPlay() {
        if (mCurrentPlayer != null) {
            stopItemPlayer(mCurrentPlayer);
        }
    }

    /**
     * Java's % keeps the sign of the dividend, so negatives are shifted up: -90 % 360 = -90, which
     * becomes 270; 450 becomes 90.
     */
    public void setAirPlayDisplayRotationAngle(int displayRotationAngle) {
        int normalizedAngle = displayRotationAngle % 360;
        if (normalizedAngle < 0) {
            normalizedAngle += 360;
        }
        airPlayDisplayRotationAngle = normalizedAngle;
    }

    /**
     * Takes effect only on the next mirrorConfig or onRotateMirrorVideo, which copy it into the
     * view.
     */
    public void setAirPlayUseOriginalResolution(boolean useOriginalResolution) {
        airPlayUseOriginalResolution = useOriginalResolution;
    }

    /**
     * Returns 0 without setting up any player; the call is only logged.
     */
    @Override
    public int onStartHdmiInPlayer(ExPlayer player, String uri, String metadata, String uriMetadata, int width, int height, int colorDepth) {
        PluginLogger.i(TAG, "onStartHdmiInPlayer 执行");
        return 0;
    }

    /**
     * Runs the mirror start in a fixed order: close the loading view, record the frame size, wait
     * for the view, its VideoPlayer and its surface, create and start the decoder, attach the size
     * listener and an AudioPlayer, then update the view group and the activity. Any failed stage
     * returns -1; success returns 0.
     */
    @Override
    public int onStartMirrorPlayer(ExPlayer player, String ip, String modelType, String deviceName, int angle, int frameWidth, int frameHeight) {
        PluginLogger.i(TAG, "onStartMirrorPlayer 执行");
        PluginLogger.i(ROTATE_DEBUG_TAG, "onStartMirrorPlayer, playId=" + player.getPlayId()
                + ", model=" + player.getModel()
                + ", callbackAngle=" + angle
                + ", callbackSize=" + frameWidth + "x" + frameHeight
                + ", ip=" + ip
                + ", deviceModel=" + modelType
                + ", deviceName=" + deviceName);
        PluginLogger.e(TAG, "BLACK_SCREEN_TRACE onStartMirrorPlayer, playId=" + player.getPlayId() + ", model=" + player.getModel() + ", size=" + frameWidth + "x" + frameHeight + ", thread=" + Thread.currentThread().getName());
        // Posted before any waiting, so the loading view closes even if a later stage fails.
        ThreadUtils.runOnUiThread(() -> {
            if (mLoadView != null) {
                mLoadView.onCloseLoadingView();
            }
        });
        // Saved before the waits so that mirrorConfig and the AIRPLAY fallback have a size even
        // before any SPS arrives.
        currentWidth = frameWidth;
        currentHeight = frameHeight;
        player.setDeviceName(deviceName);
        // Blocks the calling thread while polling; the view may still be on its way into
        // mVideoViews, or may be re-keyed to this play id on the way.
        MirrorVideoView mirrorVideoView = waitForMirrorVideoView(player.getPlayId(), MIRROR_VIEW_READY_TIMEOUT_MS);
        if (mirrorVideoView == null) {
            PluginLogger.e(TAG, "onStartMirrorPlayer mirrorVideoView is null");
            return -1;
        }
        VideoPlayer videoPlayer = waitForVideoPlayer(mirrorVideoView, MIRROR_PLAYER_READY_TIMEOUT_MS);
        if (null == videoPlayer) {
            PluginLogger.e(TAG, "onStartMirrorPlayer videoPlayer is null");
            return -1;
        }
        if (!waitForSurfaceReady(videoPlayer, MIRROR_SURFACE_READY_TIMEOUT_MS)) {
            PluginLogger.e(TAG, "onStartMirrorPlayer surface not ready");
            return -1;
        }
        // The decoder is created only after the surface reports ready, sized to the frame.
        if (0 != videoPlayer.createDecoder(0, 0, frameWidth, frameHeight)) {
            PluginLogger.e(TAG, "onStartMirrorPlayer createDecoder failed");
            return -1;
        }
        // Clears the previous session's packet stats, SPS size and overlay timer so they do not
        // carry into this stream.
        resetPacketDiag();
        spsVideoSize = null;
        lastMirrorDebugOverlayUpdateMs = 0L;
        // Shows the decoder name and FPS right after creation; onMirrorVideoData refreshes it once
        // per second after that.
        ThreadUtils.runOnUiThread(() -> mirrorVideoView.setDecoderAndFpsInfo(videoPlayer.getDecoderName(), videoPlayer.getLatestFpsOverlay()));
        PluginLogger.e(TAG, "BLACK_SCREEN_TRACE before start, playId=" + player.getPlayId() + ", decoder=" + videoPlayer.getDecoderName() + ", thread=" + Thread.currentThread().getName());
        // Only a result of 0 counts as started; on failure no listener or audio player is
        // attached.
        int startResult = videoPlayer.start();
        if (0 != startResult) {
            PluginLogger.e(TAG, "onStartMirrorPlayer start failed");
            return -1;
        }
        // The decoder reports frame sizes through this listener, together with the start angle.
        videoPlayer.setEventListener((videoWidth, videoHeight) ->
                mirrorConfig(player, mirrorVideoView, angle, videoWidth, videoHeight)
        );
        // The audio player exists only once video has started; mirror audio arriving earlier finds
        // no entry and is dropped, though onMirrorAudioData still reports it as consumed.
        AudioPlayer audioPlayer = new AudioPlayer(App.getApp());
        audioPlayers.put(player.getPlayId(), audioPlayer);
        // The video player reads the audio player's estimated playback PTS as its clock, tying
        // video timing to audio output.
        videoPlayer.setAudioClockProvider(audioPlayer::getEstimatedCurrentPlaybackPtsUs);
        // Sets the view group to a single item for the mirror session, on the UI thread.
        ThreadUtils.runOnUiThread(() -> {
            if (mVv != null) {
                mVv.setItemNum(1);
            }
        });
        // Posted separately, so it runs after setItemNum in the UI queue.
        ThreadUtils.runOnUiThread(() -> {
            if (AirPlayActivity.getInstance() != null) {
                AirPlayActivity.getInstance().sendMessage();
            }
        });

        return 0;
    }

    /**
     * Polls every 20 ms until the deadline and makes one last attempt after it, so a view that
     * appears right at the timeout is still found; 1500 ms allows about 75 tries.
     */
    private MirrorVideoView waitForMirrorVideoView(int playId, long timeoutMs) {
        long deadline = SystemClock.elapsedRealtime() + timeoutMs;
        while (SystemClock.elapsedRealtime() < deadline) {
            MirrorVideoView mirrorVideoView = resolveMirrorVideoViewForPlayId(playId, true);
            if (mirrorVideoView != null) {
                return mirrorVideoView;
            }
            SystemClock.sleep(20L);
        }
        return resolveMirrorVideoViewForPlayId(playId, true);
    }

    /**
     * Same 20 ms polling as the view wait, for the VideoPlayer that the view creates; the final
     * read after the deadline may still return null.
     */
    private VideoPlayer waitForVideoPlayer(MirrorVideoView mirrorVideoView, long timeoutMs) {
        long deadline = SystemClock.elapsedRealtime() + timeoutMs;
        while (SystemClock.elapsedRealtime() < deadline) {
            VideoPlayer videoPlayer = mirrorVideoView.getVideoPlayer();
            if (videoPlayer != null) {
                return videoPlayer;
            }
            SystemClock.sleep(20L);
        }
        return mirrorVideoView.getVideoPlayer();
    }

    /**
     * Polls the surface flag every 20 ms and reads it once more after the deadline, so the result
     * is the surface state at the timeout.
     */
    private boolean waitForSurfaceReady(VideoPlayer videoPlayer, long timeoutMs) {
        long deadline = SystemClock.elapsedRealtime() + timeoutMs;
        while (SystemClock.elapsedRealtime() < deadline) {
            if (videoPlayer.isSurfaceReady()) {
                return true;
            }
            SystemClock.sleep(20L);
        }
        return videoPlayer.isSurfaceReady();
    }

    /**
     * A direct map hit wins. Otherwise, with rebind allowed and exactly one MirrorVideoView in the
     * map, that view is moved to the new play id. Example: map {3: mirror, 5: audio} asked for 7
     * moves the mirror view to key 7 and sets its player id and tag to 7. With zero or two mirror
     * views, or with rebind off, the result is null.
     */
    private MirrorVideoView resolveMirrorVideoViewForPlayId(int playId, boolean allowRebind) {
        synchronized (mVideoViews) {
            ExVideoView boundView = mVideoViews.get(playId);
            if (boundView instanceof MirrorVideoView) {
                return (MirrorVideoView) boundView;
            }
            int onlyMirrorPlayId = -1;
            MirrorVideoView onlyMirrorVideoView = null;
            int mirrorViewCount = 0;
            for (Integer currentPlayId : mVideoViews.keySet()) {
                ExVideoView exVideoView = mVideoViews.get(currentPlayId);
                if (exVideoView instanceof MirrorVideoView) {
                    mirrorViewCount++;
                    onlyMirrorPlayId = currentPlayId;
                    onlyMirrorVideoView = (MirrorVideoView) exVideoView;
                }
            }
            // A rebind needs exactly one candidate, so an ambiguous map never hands one session's
            // view to another.
            if (!allowRebind || mirrorViewCount != 1 || onlyMirrorVideoView == null) {
                return null;
            }
            // The old key is removed before the new put, so the view is listed only once, under
            // the new id.
            if (onlyMirrorPlayId != playId) {
                mVideoViews.remove(onlyMirrorPlayId);
                onlyMirrorVideoView.setPlayerId(playId);
                onlyMirrorVideoView.setTag(playId);
                mVideoViews.put(playId, onlyMirrorVideoView);
                PluginLogger.w(TAG, "BLACK_SCREEN_TRACE rebind mirror view, oldPlayId=" + onlyMirrorPlayId + ", newPlayId=" + playId);
            }
            return onlyMirrorVideoView;
        }
    }

    /**
     * Applies angle and size to the view when the decoder reports a frame size; AIRPLAY and
     * USB_IOS changes are posted to the UI thread, while MIRACAST and USB_ANDROID run on the
     * calling thread.
     */
    private void mirrorConfig(ExPlayer player, MirrorVideoView mirrorVideoView, int angle, int videoWidth, int videoHeight) {
        PluginLogger.i(ROTATE_DEBUG_TAG, "mirrorConfig entry, playId=" + player.getPlayId()
                + ", model=" + player.getModel()
                + ", angleParam=" + angle
                + ", sizeFromEvent=" + videoWidth + "x" + videoHeight
                + ", currentSize=" + this.currentWidth + "x" + this.currentHeight
                + ", viewAngleBefore=" + mirrorVideoView.getAngle());
        switch (player.getModel()) {
            case ExPlayer.MODEL_TYPE_AIRPLAY:
                // For AIRPLAY the display rotation and original-resolution flag are copied to the
                // view before it resizes; a positive SPS size replaces the stored frame size.
                ThreadUtils.runOnUiThread(() -> {
                    PluginLogger.i(ROTATE_DEBUG_TAG, "mirrorConfig AIRPLAY apply, displayRotationAngle=" + airPlayDisplayRotationAngle
                            + ", useSpsSize=" + (spsVideoSize != null));
                    mirrorVideoView.setAngle(angle);
                    mirrorVideoView.setAirPlayDisplayRotationAngle(airPlayDisplayRotationAngle);
                    mirrorVideoView.setAirPlayUseOriginalResolution(airPlayUseOriginalResolution);
                    mirrorVideoView.applyAirPlayDisplayRotation();
                    int resetWidth = currentWidth;
                    int resetHeight = currentHeight;
                    if (spsVideoSize != null && spsVideoSize.getWidth() > 0 && spsVideoSize.getHeight() > 0) {
                        resetWidth = spsVideoSize.getWidth();
                        resetHeight = spsVideoSize.getHeight();
                        PluginLogger.i(ROTATE_DEBUG_TAG, "mirrorConfig AIRPLAY resetViewSize with sps=" + resetWidth + "x" + resetHeight
                                + ", fallbackCurrent=" + currentWidth + "x" + currentHeight);
                    } else {
                        PluginLogger.i(ROTATE_DEBUG_TAG, "mirrorConfig AIRPLAY resetViewSize with current=" + resetWidth + "x" + resetHeight);
                    }
                    mirrorVideoView.resetViewSize(resetWidth, resetHeight);
                });
                break;
            // The decoder's reported size is not used here; the view resizes to the frame size
            // from start or rotate.
            case ExPlayer.MODEL_TYPE_MIRACAST:
            case ExPlayer.MODEL_TYPE_USB_ANDROID:
                mirrorVideoView.setAngle(angle);
                mirrorVideoView.resetViewSize(currentWidth, currentHeight);
                break;
            case ExPlayer.MODEL_TYPE_USB_IOS:
                // Rotates and resizes on the UI thread to the stored frame size.
                ThreadUtils.runOnUiThread(() -> {
                    mirrorVideoView.rote(angle);
                    mirrorVideoView.setAngle(angle);
                    mirrorVideoView.resetViewSize(currentWidth, currentHeight);
                });
                // These checks run on the calling thread without waiting for the posted block. The
                // view may be resized to the decoder's size when the angle is 0 and the view's
                // angle is 0, or when the angle is 90 or 270 and the view's angle is 0.
                if (0 == angle && 0 == mirrorVideoView.getAngle()) {
                    mirrorVideoView.resetViewSize(videoWidth, videoHeight);
                } else if (90 == angle || 270 == angle) {
                    if (0 == mirrorVideoView.getAngle()) {
                        mirrorVideoView.resetViewSize(videoWidth, videoHeight);
                    }
                }
                break;
        }
    }

    @Override
    public void onNotifyMirrorAudioCodecInfo(ExPlayer player, int bits_per_coded_sample, int channels, int sample_rate) {
        PluginLogger.i(TAG, "onNotifyMirrorAudioCodecInfo 执行");
        AudioPlayer audioPlayer = audioPlayers.get(player.getPlayId());
        if (null != audioPlayer) {
            audioPlayer.setMediaFormat(player.getSampleRate(), player.getChannels(), player.getBitsdep());
        }
    }

    @Override
    public int onMirrorAudioData(ExPlayer player, byte[] buffer, int length, long timestamp_us) {
        AudioPlayer audioPlayer = audioPlayers.get(player.getPlayId());
        if (null != audioPlayer) {
            if (!audioPlayer.isStarted()) {
                audioPlayer.setMediaFormat(player.getSampleRate(), player.getChannels(), player.getBitsdep());
                audioPlayer.start();
            }
            audioPlayer.putEncodeFrame(buffer, 0, length, timestamp_us);
        }
        return length;
    }

    @Override
    public int onMirrorVideoData(ExPlayer player, byte[] buffer, int length, long timestamp_us, int width, int height, int channel) {
        int playId = player.getPlayId();
        MirrorVideoView mirrorVideoView = resolveMirrorVideoViewForPlayId(playId, true);
        if (null == mirrorVideoView) {
            return -1;
        }
        if (null != buffer && length > 0) {
            VideoPlayer videoPlayer = mirrorVideoView.getVideoPlayer();
            if (videoPlayer == null) {
                return -1;
            }
            videoPlayer.putEncodeFrame(buffer, 0, length, timestamp_us);
            // Diagnostics run after the packet is queued, so the stats cannot delay decoding.
            updatePacketDiag(buffer, length);
            long nowMs = SystemClock.elapsedRealtime();
            if (nowMs - lastMirrorDebugOverlayUpdateMs >= 1000L) {
                lastMirrorDebugOverlayUpdateMs = nowMs;
                ThreadUtils.runOnUiThread(() -> mirrorVideoView.setDecoderAndFpsInfo(videoPlayer.getDecoderName(), videoPlayer.getLatestFpsOverlay()));
            }
            // Each packet is searched for an SPS. A parse failure leaves videoSize null and the
            // stored size untouched.
            byte[] spsData = H264CroppedDimensions.extractSpsFromNalUnits(buffer);
            if (null != spsData) {
                PluginLogger.e(TAG, "spsData::" + spsData.length);
                H264CroppedDimensions.VideoSize videoSize = null;
                try {
                    videoSize = H264CroppedDimensions.parseSPS(spsData);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                PluginLogger.e(TAG, "Video size: " + videoSize);
                if (null != videoSize && videoSize.getWidth() > 0 && videoSize.getHeight() > 0) {
                    // The stored SPS size is replaced on every valid parse, but the view is
                    // updated only when width or height changed, so repeated SPS packets of the
                    // same size cost no UI work.
                    boolean needUpdate = spsVideoSize == null || spsVideoSize.getWidth() != videoSize.getWidth() || spsVideoSize.getHeight() != videoSize.getHeight();
                    spsVideoSize = videoSize;
                    if (needUpdate) {
                        int finalWidth = videoSize.getWidth();
                        int finalHeight = videoSize.getHeight();
                        ThreadUtils.runOnUiThread(() -> {
                            mirrorVideoView.setVideoResolution(finalWidth, finalHeight);
                            // Every model gets the new resolution, and only AIRPLAY also resizes
                            // the view to it.
                            if (player.getModel() == ExPlayer.MODEL_TYPE_AIRPLAY) {
                                mirrorVideoView.resetViewSize(finalWidth, finalHeight);
                            }
                        });
                    }
                }
            }
        } else {
            return 0;
        }
        return length;
    }

    /**
     * Counts a packet into the open window and, once 1000 ms have passed since the window opened,
     * logs the totals and opens a new window at the current time. Example: 30 packets totalling
     * 60000 bytes log avgSize=2000; the sample fields describe only the packet that closed the
     * window.
     */
    private void updatePacketDiag(byte[] buffer, int length) {
        PacketNalInfo packetNalInfo = inspectPacketNal(buffer, length);
        long nowMs = SystemClock.elapsedRealtime();
        if (packetDiagWindowStartMs == 0L) {
            packetDiagWindowStartMs = nowMs;
        }
        packetDiagCount++;
        packetDiagBytes += length;
        if (packetNalInfo.startCodeCount == 0) {
            packetDiagNoStartCode++;
        }
        if (packetNalInfo.startCodeCount > 1) {
            packetDiagMultiNal++;
        }
        if (packetNalInfo.hasSps) {
            packetDiagHasSps++;
        }
        if (packetNalInfo.hasPps) {
            packetDiagHasPps++;
        }
        if (packetNalInfo.hasIdr) {
            packetDiagHasIdr++;
        }
        // While the window is younger than one second, the counts just keep growing; the packet
        // that reaches the limit is included in the log.
        if (nowMs - packetDiagWindowStartMs < 1000L) {
            return;
        }
        long avgBytes = packetDiagCount == 0 ? 0L : packetDiagBytes / packetDiagCount;
        PluginLogger.e(TAG, "BLACK_SCREEN_TRACE pkt_1s, packets=" + packetDiagCount
                + ", avgSize=" + avgBytes
                + ", noStartCode=" + packetDiagNoStartCode
                + ", multiNal=" + packetDiagMultiNal
                + ", hasSpsPkt=" + packetDiagHasSps
                + ", hasPpsPkt=" + packetDiagHasPps
                + ", hasIdrPkt=" + packetDiagHasIdr
                + ", sampleStartCodes=" + packetNalInfo.startCodeCount
                + ", sampleH264Types=" + packetNalInfo.sampleTypes);
        packetDiagWindowStartMs = nowMs;
        packetDiagCount = 0;
        packetDiagBytes = 0L;
        packetDiagNoStartCode = 0;
        packetDiagHasSps = 0;
        packetDiagHasPps = 0;
        packetDiagHasIdr = 0;
        packetDiagMultiNal = 0;
    }

    private void resetPacketDiag() {
        packetDiagWindowStartMs = 0L;
        packetDiagCount = 0;
        packetDiagBytes = 0L;
        packetDiagNoStartCode = 0;
        packetDiagHasSps = 0;
        packetDiagHasPps = 0;
        packetDiagHasIdr = 0;
        packetDiagMultiNal = 0;
    }

    /**
     * Scans for Annex B start codes and reads the header byte after each one. Example: 00 00 00 01
     * 67 … 00 00 01 68 gives startCodeCount 2, types "7/8" (0x67 & 0x1f = 7), and hasSps and
     * hasPps both set. A packet of 4 bytes or fewer returns the empty result.
     */
    private PacketNalInfo inspectPacketNal(byte[] buffer, int length) {
        PacketNalInfo packetNalInfo = new PacketNalInfo();
        if (buffer == null || length <= 4) {
            return packetNalInfo;
        }
        // Bounded by both length and the array size, so a length larger than the buffer cannot
        // read past it.
        final int end = Math.min(length, buffer.length);
        int index = 0;
        int sampleCount = 0;
        // Stops when fewer than five bytes remain from index, since a start code needs at least
        // four bytes plus a header byte.
        while (index + 4 < end) {
            int startCodeLength = startCodeLength(buffer, index, end);
            if (startCodeLength == 0) {
                index++;
                continue;
            }
            packetNalInfo.startCodeCount++;
            int nalHeaderIndex = index + startCodeLength;
            if (nalHeaderIndex >= end) {
                break;
            }
            // The low five bits of an H.264 NAL header are nal_unit_type: 7 is SPS, 8 is PPS and 5
            // is an IDR slice.
            int h264Type = buffer[nalHeaderIndex] & 0x1f;
            if (h264Type == 7) {
                packetNalInfo.hasSps = true;
            }
            if (h264Type == 8) {
                packetNalInfo.hasPps = true;
            }
            if (h264Type == 5) {
                packetNalInfo.hasIdr = true;
            }
            // Only the first four NAL types are recorded, which keeps the log line short for
            // packets with many NAL units.
            if (sampleCount < 4) {
                if (packetNalInfo.sampleTypes.length() > 0) {
                    packetNalInfo.sampleTypes.append('/');
                }
                packetNalInfo.sampleTypes.append(h264Type);
                sampleCount++;
            }
            // Scanning resumes after the header byte, so a header is never taken for the start of
            // a start code.
            index = nalHeaderIndex + 1;
        }
        return packetNalInfo;
    }

    /**
     * Returns 3 or 4 for a start code at index, else 0; it needs four bytes in range. For 00 00 00
     * 01 the three-byte test fails on the third byte, so the four-byte form matches and 4 is
     * returned.
     */
    private int startCodeLength(byte[] buffer, int index, int end) {
        if (index + 3 >= end) {
            return 0;
        }
        if (buffer[index] == 0x00 && buffer[index + 1] == 0x00 && buffer[index + 2] == 0x01) {
            return 3;
        }
        if (index + 3 < end && buffer[index] == 0x00 && buffer[index + 1] == 0x00 && buffer[index + 2] == 0x00 && buffer[index + 3] == 0x01) {
            return 4;
        }
        return 0;
    }

    @Override
    public void onRotateMirrorVideo(ExPlayer player, int angle, int width, int height) {
        PluginLogger.i("--==>", "onRotateMirrorVideo");
        PluginLogger.i(ROTATE_DEBUG_TAG, "onRotateMirrorVideo, playId=" + player.getPlayId()
                + ", model=" + player.getModel()
                + ", angle=" + angle
                + ", size=" + width + "x" + height);
        MirrorVideoView mirrorVideoView = (MirrorVideoView) mVideoViews.get(player.getPlayId());
        if (null == mirrorVideoView) {
            return;
        }
        VideoPlayer videoPlayer = mirrorVideoView.getVideoPlayer();
        if (shouldApplyRotateCodecCompat(videoPlayer)) {
            videoPlayer.onMirrorRotate(angle, width, height);
        }
        currentWidth = width;
        currentHeight = height;
        ThreadUtils.runOnUiThread(() -> {
            if (player.getModel() == ExPlayer.MODEL_TYPE_AIRPLAY) {
                PluginLogger.i(ROTATE_DEBUG_TAG, "onRotateMirrorVideo AIRPLAY apply, displayRotationAngle=" + airPlayDisplayRotationAngle
                        + ", resetSize=" + width + "x" + height);
                mirrorVideoView.setAngle(angle);
                mirrorVideoView.setAirPlayDisplayRotationAngle(airPlayDisplayRotationAngle);
                mirrorVideoView.setAirPlayUseOriginalResolution(airPlayUseOriginalResolution);
                mirrorVideoView.applyAirPlayDisplayRotation();
                int resetWidth = width;
                int resetHeight = height;
                // As in mirrorConfig, a positive SPS size wins over the rotate callback's size for
                // AIRPLAY.
                if (spsVideoSize != null && spsVideoSize.getWidth() > 0 && spsVideoSize.getHeight() > 0) {
                    resetWidth = spsVideoSize.getWidth();
                    resetHeight = spsVideoSize.getHeight();
                    PluginLogger.i(ROTATE_DEBUG_TAG, "onRotateMirrorVideo AIRPLAY use sps size=" + resetWidth + "x" + resetHeight
                            + ", fallbackRotateSize=" + width + "x" + height);
                }
                mirrorVideoView.resetViewSize(resetWidth, resetHeight);
            } else if (player.getModel() == ExPlayer.MODEL_TYPE_USB_IOS) {
                mirrorVideoView.setAngle(angle);
                mirrorVideoView.resetViewSize(width, height);
                mirrorVideoView.rote(angle);
            } else if (player.getModel() == ExPlayer.MODEL_TYPE_USB_ANDROID) {
                mirrorVideoView.setAngle(angle);
                mirrorVideoView.resetViewSize(width, height);
            }
        });

    }

    /**
     * All four conditions must hold: a player exists, the SDK is exactly KitKat, the decoder name
     * matches, and the player itself asks for the workaround.
     */
    private boolean shouldApplyRotateCodecCompat(VideoPlayer videoPlayer) {
        return videoPlayer != null
                && Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT
                && HISI_AVC_DECODER_NAME.equals(videoPlayer.getDecoderName())
                && videoPlayer.shouldApplyRotateCodecCompat();
    }

    @Override
    public void onStopMirrorPlayer(ExPlayer player) {
        PluginLogger.i(TAG, "onStopMirrorPlayer 执行");
        resetPacketDiag();
        spsVideoSize = null;
        if(AirPlayActivity.getInstance()!=null){
            AirPlayActivity.getInstance().finish();
        }
        if(EsAirPlayViewManager.get().getAddViewListener() != null){
            EsAirPlayViewManager.get().getAddViewListener().finish();
        }
        if (null != mExitDlnaListener) {
            mExitDlnaListener.onExit();
        }
    }

    @Override
    public int onStartAudioPlayer(ExPlayer player, String ip, String modelType, String deviceName) {
        PluginLogger.i(TAG, "onStartAudioPlayer 执行");
        ThreadUtils.runOnUiThread(() -> {
            if (mLoadView != null) {
                mLoadView.onCloseLoadingView();
            }
        });
        player.setDeviceName(deviceName);
        AudioPlayer audioPlayer = new AudioPlayer(App.getApp());
        audioPlayers.put(player.getPlayId(), audioPlayer);
        return 0;
    }

    @Override
    public void onRefreshCoverArtFromBuffer(ExPlayer player, byte[] buffer, int length) {
        PluginLogger.i(TAG, "onRefreshCoverArtFromBuffer 执行");
        if (player.getModel() == ExPlayer.MODEL_TYPE_AIRPLAY_AUDIO) {
            ThreadUtils.runOnUiThread(() -> {
                PluginLogger.e("--==>", "onRefreshCoverArtFromBuffer");
                if (mVideoViews != null && mVideoViews.get(player.getPlayId()) != null
                        && mVideoViews.get(player.getPlayId()) instanceof AudioVideoView) {
                    AudioVideoView audioVideoView = (AudioVideoView) mVideoViews.get(player.getPlayId());
                    if (audioVideoView != null) {
                        audioVideoView.setAudioBg(buffer, length);
                    }
                }
            });
        }
    }

    @Override
    public void onRefreshTrackInfo(ExPlayer player, String album, String title, String artist) {
        PluginLogger.i(TAG, "onRefreshTrackInfo 执行");
        ThreadUtils.runOnUiThread(() -> {
            if (mLoadView != null) {
                mLoadView.onCloseLoadingView();
            }
        });
        if (player.getModel() == ExPlayer.MODEL_TYPE_AIRPLAY_AUDIO) {
            ThreadUtils.runOnUiThread(() -> {
                if (mVideoViews != null && mVideoViews.get(player.getPlayId()) != null
                        && mVideoViews.get(player.getPlayId()) instanceof AudioVideoView) {
                    AudioVideoView audioVideoView = (AudioVideoView) mVideoViews.get(player.getPlayId());
                    if (audioVideoView != null) {
                        audioVideoView.setTvContent(title);
                        audioVideoView.setTitle(artist);
                    }
                }
            });
        }
    }

    @Override
    public int onAudioData(ExPlayer player, byte[] buffer, int length, long timestamp_us) {
        AudioPlayer audioPlayer = audioPlayers.get(player.getPlayId());
        if (null != audioPlayer) {
            if (!audioPlayer.isStarted()) {
                audioPlayer.setMediaFormat(player.getSampleRate(), player.getChannels(), player.getBitsdep());
                audioPlayer.start();
            }
            audioPlayer.putEncodeFrame(buffer, 0, length, timestamp_us);
        }
        return length;
    }

    @Override
    public void onStopAudioPlayer(ExPlayer player) {
        PluginLogger.i(TAG, "onStopAudioPlayer 执行");
        ThreadUtils.runOnUiThreadDelayed(() -> {
            if (AirPlayActivity.getInstance() != null) {
                AirPlayActivity.getInstance().finish();
            }
            if (EsAirPlayViewManager.get().getAddViewListener() != null) {
                EsAirPlayViewManager.get().getAddViewListener().finish();
            }
        }, 200);
        if (null != mExitDlnaListener) {
            mExitDlnaListener.onExit();
        }
    }

    @Override
    public void onNotifyAudioCodecInfo(ExPlayer player, int bits_per_coded_sample, int channels, int sample_rate) {
        PluginLogger.i(TAG, "onNotifyAudioCodecInfo 执行");
        if (bits_per_coded_sample == 16) {
            player.setBitsdep(2);
        }
        player.setChannels(12);
        player.setSampleRate(sample_rate);
    }

    /**
     * Result of inspectPacketNal for a single packet; sampleTypes holds up to four NAL types
     * joined by '/'.
     */
    private static class PacketNalInfo {
        int startCodeCount;
        boolean hasSps;
        boolean hasPps;
        boolean hasIdr;
        StringBuilder sampleTypes = new StringBuilder();
    }

    @Override
    public int onStartVideoPlayback(ExPlayer player, String ip, String url, String metadata) {
        System.out.println("set_Uri: " + url);
        PluginLogger.i(TAG, "onStartVideoPlayback 执行 is : -> ip :" + ip + "  -> url :" + url + "  -> mate :" + metadata);
        mCurrentDuration = 0;
        mCurrentPosition = 0;
        mNextEp.reset();
        mCurrentPlayer = player;
        // Registering here routes later remote events for the new session to this instance.
        EsContext.get().setRemoteEventCallback(this);
        Event event = parseMate(player, url, metadata);
        MediaModel mediaModel = (MediaModel) event.getData();
        PluginLogger.i(TAG, "EsCastEventCallback dlna播放数据 is：  -> title is :" + mediaModel.getTitle() + "  -> url is :" + mediaModel.getUrl());
        if (null != mExitDlnaListener) {
            mExitDlnaListener.onDlnaStart();
        }
        Intent intent = getIntent(mediaModel);
        // Receivers of "ACTION_DLNA_STATE" with actionType "playerUrl" get the media fields from
        // getIntent.
        LocalBroadcastManager.getInstance(mContextRef.get()).sendBroadcast(intent);
        ExPlayerConfig.getInstance().setHasExPlayer(true);
        return 1;
    }

    @Override
    public void onStopVideoPlayback(ExPlayer player) {
        PluginLogger.i(TAG, "onStopVideoPlayback 执行 exPlayer.getModel is : " + player.getModel());
        mNextEp.reset();
        currentPlayState.set(PLAY_STATE_STOP);
        player.setPlayStatus(PLAY_STATE_STOP);
        if (mCurrentPlayer != null) {
            mCurrentPlayer.setPlayStatus(PLAY_STATE_STOP);
        }
        if (player.getModel() != ExPlayer.MODEL_TYPE_AIRPLAY) {
            sendPlayStatusEvent("stop", -1);
        }
        if (AirPlayActivity.getInstance() != null) {
            AirPlayActivity.getInstance().finish();
        }
        if(EsAirPlayViewManager.get().getAddViewListener() != null){
            EsAirPlayViewManager.get().getAddViewListener().finish();
        }
        if (null != mExitDlnaListener) {
            mExitDlnaListener.onExit();
        }
    }

    /**
     * Packs the media model into a "playerUrl" intent; each field goes into its own extra,
     * including ones parseMate did not set.
     */
    private Intent getIntent(MediaModel mediaModel) {
        Intent intent = new Intent("ACTION_DLNA_STATE");
        intent.putExtra("actionType", ACTION_PLAYER_URL);
        intent.putExtra("title", mediaModel.getTitle());
        intent.putExtra("url", mediaModel.getUrl());
        intent.putExtra("type", mediaModel.getType());
        intent.putExtra("album", mediaModel.getAlbum());
        intent.putExtra("artist", mediaModel.getArtist());
        intent.putExtra("albumiconuri", mediaModel.getAlbumUri());
        intent.putExtra("object_class", mediaModel.getObjectClass());
        intent.putExtra("user_agent", mediaModel.getUa());
        return intent;
    }

    @Override
    public void onPauseVideoPlayback(ExPlayer player) {
        PluginLogger.i(TAG, "onPauseVideoPlayback 执行");
        currentPlayState.set(PLAY_STATE_PAUSED);
        player.setPlayStatus(PLAY_STATE_PAUSED);
        if (mCurrentPlayer != null) {
            mCurrentPlayer.setPlayStatus(PLAY_STATE_PAUSED);
        }
        ExPlayerManager.syncStatus(0, "0");
        sendPlayStatusEvent("pause", -1);
    }

    @Override
    public void onResumeVideoPlayback(ExPlayer player) {
        PluginLogger.i(TAG, "onResumeVideoPlayback 执行");
        ExPlayerManager.syncStatus(1, "0");
        currentPlayState.set(PLAY_STATE_PLAYING);

        if (mCurrentPlayer != null) {
            mCurrentPlayer.setPlayStatus(PLAY_STATE_PLAYING);
        }
        player.setPlayStatus(PLAY_STATE_PLAYING);
        sendPlayStatusEvent("play", -1);
    }


    @Override
    public void onSetSpeedPlayback(ExPlayer player, float speed) {
        PluginLogger.i(TAG, "onSetSpeedPlayback 执行");
    }

    @Override
    public void onSeekVideoBySec(ExPlayer player, long position_sec) {
        PluginLogger.i(TAG, "onSeekVideoBySec 执行 is ：" + position_sec);
        // Applied on the main thread in order with other posted work. position_sec is cast to int.
        // It is in ms for model 6 and in seconds for DLNA; mCurrentPosition is kept in ms.
        mHandler.post(() -> {
            mCurrentPosition = player.getModel() == ExPlayer.MODEL_TYPE_AIRPLAY_URL ? position_sec : position_sec * 1000;
            if (mCurrentPlayer != null) {
                mCurrentPlayer.setCurrentPosition((int) position_sec);
            }
            player.setCurrentPosition((int) position_sec);
            // The broadcast carries position_sec as received, not the millisecond value stored
            // above.
            sendPlayStatusEvent("seekTo", position_sec);
        });
    }

    @Override
    public int onGetVideoPositionMSec(ExPlayer player) {
        long curPosition = mNextEp.computePosition(mCurrentPosition, mCurrentDuration);
        Log.d("sunrain_debug", "<- get_position " + curPosition);
        return (int) curPosition;
    }

    /**
     * Final, yet assigned in the constructor; every volume get and set goes through it.
     */
    private final VolumeSettingUtils volumeSettingUtils;

    @Override
    public int onGetVolume(ExPlayer player) {
        return volumeSettingUtils.onGetVolume();
    }

    @Override
    public void onSetVolume(ExPlayer player, int volume_percent) {
        if (player.getModel() == ExPlayer.MODEL_TYPE_AIRPLAY
                || player.getModel() == ExPlayer.MODEL_TYPE_AIRPLAY_AUDIO
                || player.getModel() == ExPlayer.MODEL_TYPE_AIRPLAY_URL
                || player.getModel() == ExPlayer.MODEL_TYPE_DLNA_URL
                || player.getModel() == ExPlayer.MODEL_TYPE_DLNA_MUSIC
                || player.getModel() == ExPlayer.MODEL_TYPE_DLNA_PHOTO) {
            PluginLogger.e("--==>", "set Volume::" + volume_percent);
            try {
                volumeSettingUtils.onSetVolumeTo(volume_percent, player.getModel());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int onGetVideoPlayerStatus(ExPlayer player) {
        return mNextEp.computePlayerStatus(currentPlayState.get());
    }

    @Override
    public int onGetVideoDurationMSec(ExPlayer player) {
        Log.d("sunrain_debug", "<- get_duration " + mCurrentDuration);
        PluginLogger.i(TAG, "onGetVideoDurationMSec 执行 mCurrentDuration is : " + mCurrentDuration);
        return (int) mCurrentDuration;
    }

    @Override
    public int onConnectAudioPlayer(ExPlayer player, String uri, String metadata, String uri_metadata) {
        PluginLogger.i(TAG, "onConnectAudioPlayer 执行");
        return 0;
    }

    @Override
    public void onDisconnectAudioPlayer(ExPlayer player) {
        PluginLogger.i(TAG, "onDisconnectAudioPlayer 执行");
    }

    @Override
    public void onError(ExPlayer player, int errorCode) {
        PluginLogger.i(TAG, "onError 执行");
        currentPlayState.set(PLAY_STATE_PAUSED);
    }

    @Override
    public void onUpdateCursorPosition(ExPlayer player, int x_position, int y_position) {
        PluginLogger.i(TAG, "onUpdateCursorPosition 执行");
    }

    @Override
    public void onUpdateResolution(ExPlayer player, int width, int height) {
        PluginLogger.i(TAG, "onUpdateResolution 执行");
    }

    /**
     * Handles app events by action name. JSON is parsed up front only for duration and position,
     * and a bad payload there throws into the outer catch, so that event is dropped. "next" parses
     * its data lazily and tolerates a parse failure.
     */
    public void onReceiveEvent(String action, String data) {
        Log.i("sunrain_debug", "-> tv_action " + action);
        PluginLogger.i(TAG, "onReceiveEvent 执行");
        if (!action.equals(CALLBACK_DURATION) && !action.equals(CALLBACK_POSITION)) {
            PluginLogger.i(TAG, "EsCastEvent onReceiveEvent action: " + action + ", data: " + data);
        }
        try {
            JSONObject jsonObj = null;
            if (!TextUtils.isEmpty(action)) {
                if (action.equals(CALLBACK_DURATION) || action.equals(CALLBACK_POSITION)) {
            		jsonObj = new JSONObject(data);
	            }
            }

            switch (action) {
                case "next":
                    if (jsonObj == null && !TextUtils.isEmpty(data)) {
                        try {
                            jsonObj = new JSONObject(data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    String src = "";
                    if (null != jsonObj) {
                        src = jsonObj.optString("source", "");
                    }
                    // The strategy is replaced before onNextEvent, so the new strategy handles the
                    // event; a missing or empty source is passed as "".
                    mNextEp = NextEpFactory.create(src);
                    mNextEp.onNextEvent();
                break;
                case EsCastEventCallback.CALLBACK_DURATION:
                    if (jsonObj != null) {
                        // A new duration is also synced to ExPlayerManager with the current play
                        // state; position updates are stored only.
                        mCurrentDuration = jsonObj.optInt(EsCastEventCallback.CALLBACK_DURATION);
                        ExPlayerManager.syncStatus(currentPlayState.get(), mCurrentDuration + "");
                    }
                    break;
                case EsCastEventCallback.CALLBACK_POSITION:
                    if (jsonObj != null) {
                        mCurrentPosition = jsonObj.optInt(EsCastEventCallback.CALLBACK_POSITION);
                    }
                    break;
                case "play":
                    ExPlayerManager.syncStatus(1, "0");
                    handlePlayEvent(PLAY_STATE_PLAYING);
                    break;
                case "pause":
                    ExPlayerManager.syncStatus(0, "0");
                    handlePlayEvent(PLAY_STATE_PAUSED);
                    break;
                // Notifies the exit listener, then stops the current player directly. Unlike
                // handlerDlnaPlayerStatus, it does not go through stopItemPlayer, so audio players
                // and views are left as they are.
                case "stop":
                    PluginLogger.e(TAG, "Stop event");
                    if (null != mExitDlnaListener) {
                        mExitDlnaListener.onExit();
                    }
                    if (null != mCurrentPlayer) {
                        mCurrentPlayer.stop();
                    }
                    break;

                default:
                    PluginLogger.e(TAG, "Unhandled event: " + action);
            }
        } catch (Exception e) {
            PluginLogger.e(TAG, "JSON parse error", e);
        }
    }

    /**
     * A position of -1 means the "position" extra is left out, which is how pause, play and stop
     * broadcasts are sent.
     */
    private void sendPlayStatusEvent(String action, long position_sec) {
        Intent intent = new Intent("ACTION_DLNA_STATE");
        intent.putExtra("actionType", ACTION_PLAYER_STATE);
        intent.putExtra("__from__", "cast_dlna");
        intent.putExtra("action", action);
        if (position_sec != -1L) {
            intent.putExtra("position", position_sec);
        }
        LocalBroadcastManager.getInstance(mContextRef.get()).sendBroadcast(intent);
    }

    /**
     * 处理播放/暂停事件
     */
    public void handlePlayEvent(int status) {
        // Changes only local and player state; no broadcast or manager sync happens here, and
        // callers sync themselves.
        currentPlayState.set(status);
        if (mCurrentPlayer != null) {
            mCurrentPlayer.setPlayStatus(status);
        }
    }

    /**
     * Returns to paused with zero duration and position, so position and duration queries report 0
     * until new events arrive.
     */
    public void resetPlayState() {
        currentPlayState.set(PLAY_STATE_PAUSED);
        if (mCurrentPlayer != null) {
            mCurrentPlayer.setPlayStatus(PLAY_STATE_PAUSED);
        }
        mCurrentDuration = 0;
        mCurrentPosition = 0;
    }

    /**
     * Builds the media model. Model 11 and the default case set the URL. Model 15 sets the URL and
     * album art only when metadata is non-empty. dc:title from metadata becomes both the title and
     * the player's device name.
     */
    private Event parseMate(ExPlayer player, String url, String metadata) {
        Event event = new Event();
        MediaModel bean = new MediaModel();
        bean.setType(player.getModel());
        if (ExPlayer.MODEL_TYPE_DLNA_PHOTO == player.getModel()) {
            bean.setUrl(url);
        } else if (ExPlayer.MODEL_TYPE_DLNA_MUSIC == player.getModel()) {
            if (!TextUtils.isEmpty(metadata)) {
                // The album art URI is read only for music with metadata; without metadata the
                // music model has neither URL nor art.
                String albumArtUri = ProtocolUtils.getElementValue(metadata, "upnp:albumArtURI");
                bean.setAlbumUri(albumArtUri);
                bean.setUrl(url);
            }
        } else {
            bean.setUrl(url);
        }
        if (!TextUtils.isEmpty(metadata)) {
            String title = ProtocolUtils.getElementValue(metadata, "dc:title");
            bean.setTitle(title);
            // The player's device name is set from the same dc:title element as the title.
            player.setDeviceName(ProtocolUtils.getElementValue(metadata, "dc:title"));
        }
        // The user agent is set for every model, taken from the player.
        bean.setUa(player.getAgent());
        event.setData(bean);
        PluginLogger.i("--==>", "parseMate: " + bean.toString());
        PluginLogger.i("--==>", "event: " + event.toString());
        return event;
    }

    /**
     * Runs under a shared lock, and the isCreated flag is cleared first, so each created player is
     * torn down once. If both the activity listener and a "stop" event arrive, the second call
     * finds isCreated false and does nothing. Teardown order is audio player, view, player,
     * manager, then the exit listener.
     */
    private void stopItemPlayer(ExPlayer player) {
        if (null == player) {
            return;
        }
        synchronized (StartMultiScreenLockObject.getInstance()) {
            if (player.isCreated()) {
                player.setCreated(false);
                AudioPlayer audioPlayer = audioPlayers.remove(player.getPlayId());
                if (null != audioPlayer) {
                    audioPlayer.stop();
                }
                ExVideoView exVideoView = mVideoViews.get(player.getPlayId());
                if (null != exVideoView) {
                    exVideoView.stop();
                }
                player.stop();
                ExPlayerManager.stopExPlayer(player);
                if (null != mExitDlnaListener) {
                    mExitDlnaListener.onExit();
                }
            }
        }
    }

    /**
     * Implemented by the caller to hide its loading view; it is always invoked on the UI thread.
     */
    public interface OnAirPlayLoadingViewListener {
        void onCloseLoadingView();
    }

    /**
     * Handles events carried as "eventName"/"eventData" intent extras, with the same actions as
     * onReceiveEvent. An empty action skips everything, duration is not synced to ExPlayerManager,
     * and "stop" sets the STOP state and tears down through stopItemPlayer.
     */
    public void handlerDlnaPlayerStatus(Intent intent) {
        String action = intent.getStringExtra("eventName");
        String data = intent.getStringExtra("eventData");
        PluginLogger.i(TAG, "onReceive: " + action);
        PluginLogger.i(TAG, "data: " + data);
        Log.i("sunrain_debug", "-> set_" + action);
        try {
            JSONObject jsonObject = null;
            if (!TextUtils.isEmpty(action)) {
                // This first switch only builds the JSON for duration and position; its
                // fall-through into the empty default leaves every other action with a null
                // object.
                switch (action) {
                    case CALLBACK_DURATION:
                    case CALLBACK_POSITION:
                        jsonObject=new JSONObject(data);
                    default:
                }
                switch (action) {
                    case "next":
                        if (jsonObject == null && !TextUtils.isEmpty(data)) {
                            try {
                                jsonObject = new JSONObject(data);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        String src = "";
                        if (null != jsonObject) {
                            src = jsonObject.optString("source", "");
                        }
                        mNextEp = NextEpFactory.create(src);
                        mNextEp.onNextEvent();
                        break;
                    case EsCastEventCallback.CALLBACK_DURATION:
                        // The object is non-null here because the first switch either parsed it or
                        // threw into the outer catch.
                        mCurrentDuration = jsonObject.optInt(EsCastEventCallback.CALLBACK_DURATION);
                        break;
                    case EsCastEventCallback.CALLBACK_POSITION:
                        mCurrentPosition = jsonObject.optInt(EsCastEventCallback.CALLBACK_POSITION);
                        break;
                    case "play":
                        ExPlayerManager.syncStatus(1, "0");
                        handlePlayEvent(PLAY_STATE_PLAYING);
                        break;
                    case "pause":
                        ExPlayerManager.syncStatus(0, "0");
                        handlePlayEvent(PLAY_STATE_PAUSED);
                        break;
                    case "stop":
                        PluginLogger.e(TAG, "Stop event");
                        currentPlayState.set(PLAY_STATE_STOP);
                        stopItemPlayer(mCurrentPlayer);
                        break;
                    default:
                        PluginLogger.e(TAG, "Unhandled event: " + action);
                }
            }
        } catch (Exception e) {
            PluginLogger.e(TAG, "JSON parse error", e);
        }
    }
}
