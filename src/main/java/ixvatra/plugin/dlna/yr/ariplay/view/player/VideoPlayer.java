/*
 * Plays an incoming H.264 or HEVC stream through a hardware MediaCodec that renders straight onto
 * a Surface. The expected order is createDecoder, then setSurface with a valid surface, then
 * start. After that, putEncodeFrame copies each frame into a bounded queue, holds input back until
 * a key frame has been seen, and sheds non-key frames when a backlog builds. An EncodeThread takes
 * frames off that queue and fills codec input buffers with normalized, strictly increasing
 * timestamps, while a separate DecodeThread pulls decoded output, optionally paces it to those
 * timestamps and releases it to the surface. Codec errors, repeated input failures and video
 * lagging audio lead either to a flush or to a delayed rebuild that replays cached key frames, and
 * a lifecycle counter lets stop and reset cancel a pending rebuild.
 */
package ixvatra.plugin.dlna.yr.ariplay.view.player;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;
import android.view.Surface;

import com.sunrain.toolkit.utils.ThreadUtils;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import ixvatra.plugin.dlna.general.internal.dradelor.sdk.supoort.plugin.hlog.PluginLogger;

/**
 * 1080P 40fps AirPlay 视频播放器（硬解码）
 * 核心设计：
 * 1. 硬解码：AVC / HEVC，按解码器型号选择格式参数
 * 2. 编码线程（EncodeThread）→ 从队列取帧送入解码器输入
 * 3. 解码线程（DecodeThread）→ 独立线程，循环取解码输出并释放渲染
 * 4. 解码器异常时延迟重建，并回放缓存的关键帧
 */
public final class VideoPlayer {

    /**
     * 播放事件回调接口
     */
    public interface EventListener {
        /**
         * Called on the UI thread through ThreadUtils.runOnUiThread when the decoder reports a new
         * output format. Width and height come from the codec's output MediaFormat, and each of
         * the three listeners that is set receives the same values.
         */
        void onSizeChanged(int width, int height);
    }

    /**
     * 音频时钟提供者接口
     * 用于获取当前音频播放位置，实现音视频同步
     */
    public interface AudioClockProvider {
        /**
         * 获取当前音频播放时钟的PTS（微秒）
         * 如果音频未开始播放或不可用，返回0或负数
         */
        long getCurrentAudioPtsUs();
    }

    // ==================== 核心常量（40fps 专属） ====================
    private static final String TAG = "airplay_hw";
    // 40fps 固定帧间隔（25ms/帧）

    public static final long FIXED_40FPS_INTERVAL_US = 25_000L;
    // 解码线程优先级（提升硬解码性能）
    private static final int DECODE_THREAD_PRI = -8;
    /**
     * The EncodeThread that fills codec input runs at Android's background priority, while the
     * DecodeThread uses DECODE_THREAD_PRI. A lower niceness value gets more CPU, so draining
     * output is favored over feeding input.
     */
    private static final int ENCODE_THREAD_PRI = android.os.Process.THREAD_PRIORITY_BACKGROUND;

    // 1080p 码率
    private static final int VIDEO_BITRATE_1080P = 1382400;

    // 帧队列容量（单位：帧）
    private static final int FRAME_QUEUE_CAPACITY = 40;
    /**
     * Caps how many spare arrays obtainFrameBuffer can reuse; once the pool holds this many,
     * recycleFrameBuffer lets further arrays go to the garbage collector.
     */
    private static final int FRAME_BUFFER_POOL_MAX = 16;

    // 输入缓冲区优化：适配 1080p 帧大小，避免过小导致的 BufferOverflow
    private static final int DECODER_BUFFER_SIZE = 4 * 1024 * 1024;
    // 队列丢帧阈值：30帧以上（40帧容量）丢非关键帧
    private static final int FRAME_QUEUE_DROP_NORMAL_THRESHOLD = 30;
    /**
     * When a key frame arrives with at least this many frames queued,
     * trimQueuedFramesForIncomingKeyFrame removes queued non-key frames until the queue is down to
     * this size. putFrameToDecoder also requires this backlog before it triggers a codec rebuild.
     */
    private static final int FRAME_QUEUE_KEYFRAME_TRIM_TARGET = 18;
    /**
     * Arrays larger than this are never pooled, so frames above it always get a fresh allocation.
     */
    private static final int FRAME_BUFFER_POOL_LIMIT_BYTES = 160 * 1024;
    // 强制硬解码
    private static final boolean FORCE_HW_ACCEL = true;

    // dequeue 输入/输出缓冲区超时时间
    private static final long DEQUEUE_TIMEOUT_US = 10_000L;
    /**
     * Upper bound for the wait in joinCodecThread. play and the fault recovery path wait this long
     * per thread, whereas stop and the rotate rebuild use a fixed 300 ms.
     */
    private static final long CODEC_THREAD_JOIN_TIMEOUT_MS = 1000L;
    /**
     * How long the recovery thread sleeps before rebuilding the codec. During this time stop or
     * reset can cancel the rebuild through the lifecycle token.
     */
    private static final long CODEC_FAULT_RECOVERY_DELAY_MS = 800L;

    /**
     * Minimum spacing for the repeated BLACK_SCREEN_TRACE error logs and the A/V drift check log,
     * so a fault hit on every frame logs at most once per second.
     */
    private static final long ERROR_LOG_INTERVAL_MS = 1000L;
    /**
     * The same one-second throttle for the input, gate and jank trace logs. Each log keeps its own
     * last-log timestamp field.
     */
    private static final long TRACE_LOG_INTERVAL_MS = 1000L;
    private static final long TRACE_STALL_THRESHOLD_US = 1_000_000L;

    /**
     * Exact codec names, compared with equals. The RK and MTK names select reduced format
     * profiles, the RK name also allows the configure fallback, and the HISI name enables the
     * codec rebuild on rotation, on KitKat only.
     */
    private static final String RK_AVC_DECODER_NAME = "OMX.rk.video_decoder.avc";
    private static final String MTK_AVC_DECODER_NAME = "OMX.MTK.VIDEO.DECODER.AVC";
    private static final String HISI_AVC_DECODER_NAME = "OMX.hisi.video.decoder";
    private static final boolean ENABLE_STALL_FLUSH_RECOVERY = false;

    /**
     * Number of key frames kept for replay after a rebuild; when the cache is full, the oldest is
     * dropped first.
     */
    private static final int RECOVERY_KEY_FRAME_CACHE_MAX = 4;
    /**
     * An OMX.MS. decoder that has accepted at least 8 input frames but rendered nothing 1200 ms
     * after startup is rebuilt once by tryRecoverMsFirstFrameNoOutput.
     */
    private static final int MS_FIRST_FRAME_NO_OUTPUT_MIN_QUEUED = 8;
    private static final long MS_FIRST_FRAME_NO_OUTPUT_RECOVERY_MS = 1200L;
    /**
     * Input jank thresholds: a wall-clock gap above 120 ms between putEncodeFrame calls, or a raw
     * source timestamp gap above 120,000, is logged.
     */
    private static final long INPUT_WALL_GAP_WARN_MS = 120L;
    private static final long INPUT_PTS_GAP_WARN_US = 120_000L;
    /**
     * A gap above 120,000 us between two rendered releases is logged as render jank.
     */
    private static final long RENDER_GAP_JANK_WARN_US = 120_000L;
    /**
     * When receive fps exceeds render fps by 5 or more within a one-second window, an extra
     * fps_drop warning is logged.
     */
    private static final float FPS_DROP_WARN_THRESHOLD = 5f;
    /**
     * Hard A/V resync thresholds, all measured as video lag behind audio. At 450 ms or more a
     * resync fires at once; from 220 ms it must persist for 1200 ms first. Either kind is
     * suppressed within 4000 ms of the previous resync.
     */
    private static final long AV_HARD_RESYNC_IMMEDIATE_DRIFT_US = 450_000L;
    private static final long AV_HARD_RESYNC_DRIFT_US = 220_000L;
    private static final long AV_HARD_RESYNC_SUSTAIN_MS = 1200L;
    private static final long AV_HARD_RESYNC_COOLDOWN_MS = 4000L;
    // 最近一次送入解码器的 PTS，用于保证 PTS 单调递增
    private final AtomicLong lastQueuedPtsUs = new AtomicLong(-1);
    /**
     * Read once per output frame by evaluateHardAvResync; while it is null, the resync check never
     * triggers, even when enabled.
     */
    private volatile AudioClockProvider audioClockProvider;
    /**
     * Generation token. stop and reset increment it, and a recovery thread captures its value when
     * scheduled and abandons the rebuild if the value has changed by the time it runs.
     */
    private final AtomicLong codecLifecycle = new AtomicLong(0);
    // 源时间戳基线：将输入时间戳映射为从0开始的PTS
    private volatile long sourcePtsBaseUs = -1L;
    /**
     * Monotonic microseconds that correspond to normalized PTS 0 for paced rendering. It is set
     * from the first output frame computeRenderDelayMs sees, and is -1 while unset.
     */
    private volatile long renderClockBaseMonoUs = -1L;
    // 核心组件
    private MediaCodec mediaCodec;
    /**
     * Created in createDecoder and used by configure in start. The renderer replaces it with the
     * codec's output format when the format changes.
     */
    private MediaFormat mediaFormat;
    /**
     * Holds only a Surface that was valid when setSurface was called; start, rebuilds and every
     * frame check its validity again.
     */
    private Surface surface;

    // 线程
    private EncodeThread mEncodeThread;
    private DecodeThread mDecodeThread;
    /**
     * Run flag read by both worker loops and by putEncodeFrame. Clearing it ends the DecodeThread
     * after its current pass, and the EncodeThread leaves once it comes back from take and
     * rechecks the flag.
     */
    private final AtomicBoolean isPlaying = new AtomicBoolean(false);
    /**
     * Set by the first handleCodecFailure of a codec generation so that further failures schedule
     * no more recoveries. It is cleared by a successful rebuild or by start, stop, reset or
     * createDecoder.
     */
    private final AtomicBoolean codecFaulted = new AtomicBoolean(false);
    /**
     * True from scheduling until the recovery thread finishes. stop and reset clear it, and the
     * recovery thread checks it again before rebuilding.
     */
    private final AtomicBoolean codecRecovering = new AtomicBoolean(false);

    // 编码帧队列：传递原始帧给编码线程
    public BlockingQueue<EncodeFrame> frame_queue = new LinkedBlockingDeque<EncodeFrame>(FRAME_QUEUE_CAPACITY);

    // 监听器
    private EventListener eventListener;
    /**
     * Extra listeners notified together with eventListener when the output size changes.
     */
    private EventListener eventListener2;
    private EventListener eventListener3;
    private String tag;

    // 帧缓冲池与恢复用关键帧缓存
    private final ArrayDeque<byte[]> frameBufferPool = new ArrayDeque<>(FRAME_BUFFER_POOL_MAX);
    /**
     * Copies of the most recent key frames, guarded by synchronizing on the deque itself.
     * putEncodeFrame adds to it, replayRecoveryKeyFrames reads it after a rebuild, and rotation,
     * reset and stop clear it.
     */
    private final ArrayDeque<EncodeFrame> recoveryKeyFrameCache = new ArrayDeque<>(RECOVERY_KEY_FRAME_CACHE_MAX);
    // 帧序号
    private int frameSeq = 0;
    // 首帧是否已渲染（防重复）
    private boolean isFirstFrameRendered = false;
    /**
     * Set by any key frame, including IDR and random access pictures, not only by parameter sets.
     * It is cleared on start, flush, rebuild and rotation, and is reopened when cached key frames
     * are replayed.
     */
    private boolean hasReceivedSPSPPS = false; // 收到关键帧后才接受输入，避免黑屏
    // 解码器信息
    private String decoderMimeType = "unknown";
    /**
     * Name reported by the codec; every RK, MTK, MS and HISI check and the input flag choice
     * compare against this value.
     */
    private String decoderName = "unknown";
    private int decoderType = 0;
    private int decoderMode = 0;
    /**
     * Configured size. Every rebuild uses it, and onMirrorRotate may overwrite it.
     */
    private int decoderWidth = 0;
    private int decoderHeight = 0;
    private long lastRotateRebuildMs = 0L;
    // 是否按 PTS 节奏延迟渲染
    private volatile boolean syncVideoRenderToPts = false;
    /**
     * Counters for the trace logs. resetTraceCounters zeroes them on every start and rebuild, so
     * tryRecoverMsFirstFrameNoOutput sees only the current codec's counts.
     */
    private long traceInputOfferCount = 0;
    private long traceInputDropBeforeKeyCount = 0;
    private long traceInputQueueFullDropCount = 0;
    private long traceInputKeyFrameCount = 0;
    private long traceCodecQueueSuccessCount = 0;
    private long traceCodecQueueFailCount = 0;
    private long traceOutputReleaseCount = 0;
    private long traceOutputTryAgainCount = 0;
    private long traceLastInputLogMs = 0;
    private long traceLastOutputLogMs = 0;
    private long traceLastGateLogMs = 0;
    private long traceLastOutputReleaseUs = 0;
    private long traceLastRecoverMs = 0;
    /**
     * Limits the OMX.MS. no-output rebuild to one per codec setup; createDecoder, reset and the
     * rotate rebuild clear it, but fault recovery does not.
     */
    private boolean firstFrameRecoveryTriggered = false;
    /**
     * Last-log timestamps for the throttled error traces; 0 means never logged, so the first
     * occurrence always logs.
     */
    private long errorLastNoKeyInputMs = 0;
    private long errorLastRenderGateMs = 0;
    private long errorLastTryAgainMs = 0;
    private long errorLastSurfaceInvalidMs = 0;
    private long traceLastInputPtsUs = -1;
    private long traceLastInputWallMs = 0;
    private long traceLastInputGapWarnMs = 0;
    private long traceLastQueuePressureWarnMs = 0;
    private long traceLastRenderGapWarnMs = 0;
    /**
     * Number of consecutive frames whose input submission ran out of retries; any successful
     * submission zeroes it. A non-zero value lowers the input drop threshold, and reaching 12 may
     * trigger a rebuild.
     */
    private long consecutiveCodecQueueFailCount = 0;
    /**
     * Allows the fallback configure at most once until createDecoder or a rotate rebuild clears
     * it.
     */
    private boolean triedSafeConfigureFallback = false;
    /**
     * Guards the FPS window counters and the overlay string, which the input caller, the
     * DecodeThread and getLatestFpsOverlay touch from different threads.
     */
    private final Object fpsStatsLock = new Object();
    private long fpsWindowStartMs = 0;
    private long fpsRecvCount = 0;
    private long fpsDecodeCount = 0;
    private long fpsRenderCount = 0;
    private long fpsWindowMaxQueueSize = 0;
    private String latestFpsOverlay = "rec=0.0 dec=0.0";
    /**
     * Set by start and by each successful recovery; it times the first queued input and the first
     * rendered frame, and feeds the OMX.MS. no-output check. It is 0 before any start.
     */
    private long startupTraceStartMs = 0;
    private volatile boolean enableAudioVideoHardResync = false;
    /**
     * Time at which moderate lag was first seen; 0 means no sustain window is open.
     */
    private long avResyncPendingStartMs = 0;
    /**
     * Time of the last hard resync, used for the cooldown; 0 means none since the last start,
     * stop, reset or rebuild.
     */
    private long avResyncLastActionMs = 0;
    private long avResyncLastLogMs = 0;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * When enabled, the DecodeThread holds each output frame until its PTS is due against a
     * monotonic base taken from the first paced frame; see computeRenderDelayMs.
     */
    public void setSyncVideoRenderToPts(boolean syncVideoRenderToPts) {
        this.syncVideoRenderToPts = syncVideoRenderToPts;
        // 关闭 PTS 沿用延迟渲染后，清空时钟基线，避免旧基线污染下次开启。
        if (!syncVideoRenderToPts) {
            this.renderClockBaseMonoUs = -1L;
        }
    }

    public void setAudioClockProvider(AudioClockProvider provider) {
        this.audioClockProvider = provider;
    }

    /**
     * Any change also closes a pending sustain window, but the cooldown timestamp is kept.
     */
    public void setEnableAudioVideoHardResync(boolean enable) {
        this.enableAudioVideoHardResync = enable;
        resetAvResyncState();
    }

    public boolean isEnableAudioVideoHardResync() {
        return enableAudioVideoHardResync;
    }

    public boolean isSyncVideoRenderToPts() {
        return syncVideoRenderToPts;
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    public EventListener getEventListener() {
        return eventListener;
    }

    public void setEventListener2(EventListener eventListener2) {
        this.eventListener2 = eventListener2;
    }

    public void setEventListener3(EventListener eventListener3) {
        this.eventListener3 = eventListener3;
    }

    public MediaCodec getMediaCodec() {
        return mediaCodec;
    }

    public String getDecoderName() {
        return decoderName;
    }

    /**
     * Returns the receive and decode rates of the last completed one-second window, in the form
     * rec=40.0 dec=39.5. Both read 0.0 after start, stop or a rebuild.
     */
    public String getLatestFpsOverlay() {
        synchronized (fpsStatsLock) {
            return latestFpsOverlay;
        }
    }

    public boolean isSurfaceReady() {
        return surface != null && surface.isValid();
    }

    /**
     * Returns the codec to its uninitialized state and clears queued and per-stream state. On API
     * 21 and later the same MediaCodec instance is kept, so it must be configured again; on older
     * APIs the codec is released and mediaCodec becomes null. Incrementing codecLifecycle cancels
     * any recovery that is still sleeping. isPlaying and the worker threads are left as they are.
     */
    public void reset() {
        // 停止并重置MediaCodec
        if (mediaCodec != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // API 21+ 使用reset方法
                    mediaCodec.reset();
                } else {
                    // 旧版本需要先stop再释放
                    try {
                        mediaCodec.stop();
                    } catch (Exception e) {
                        PluginLogger.w(TAG, "MediaCodec stop before reset failed", e);
                    }
                    mediaCodec.release();
                    mediaCodec = null;
                }
            } catch (Throwable e) {
                PluginLogger.w(TAG, "MediaCodec reset failed", e);
            }
        }
        
        // 清理队列
        resetPlaybackClock();
        frame_queue.clear();
        synchronized (recoveryKeyFrameCache) {
            recoveryKeyFrameCache.clear();
        }
        // 重置帧计数和状态
        frameSeq = 0;
        codecLifecycle.incrementAndGet();
        isFirstFrameRendered = false;
        hasReceivedSPSPPS = false;
        codecFaulted.set(false);
        codecRecovering.set(false);
        firstFrameRecoveryTriggered = false;
        resetTraceCounters();
        avResyncLastActionMs = 0L;
        resetAvResyncState();
        
        // 重置网络相关状态
        resetNetworkStatus();
        
        PluginLogger.d(TAG, "Player reset complete, all state cleared");
    }

    /**
     * Creates a decoder but does not configure it: decoder 0 selects AVC and any other value
     * selects HEVC, and mode is only stored. The format profile is applied here, while configure,
     * surface binding and the codec start happen in start. Returns 0 on success and -1 when
     * createDecoderByType throws IOException. Later rebuilds reuse this size unless a rotation
     * changes it.
     */
    public synchronized int createDecoder(int decoder, int mode, int width, int height) {
        try {
            decoderType = decoder;
            decoderMode = mode;
            decoderWidth = width;
            decoderHeight = height;
            triedSafeConfigureFallback = false;
            firstFrameRecoveryTriggered = false;
            decoderMimeType = (decoder == 0) ? MediaFormat.MIMETYPE_VIDEO_AVC : MediaFormat.MIMETYPE_VIDEO_HEVC;
            mediaCodec = MediaCodec.createDecoderByType(decoderMimeType);
            String codecName = mediaCodec.getName();
            // A null codec name is stored as unknown, so later name comparisons and logs always
            // have a value.
            decoderName = codecName == null ? "unknown" : codecName;
            PluginLogger.e(TAG, "使用的解码器：" + codecName);

            mediaFormat = MediaFormat.createVideoFormat(decoderMimeType, width, height);
            applyDecoderFormatProfile(mediaFormat, codecName);

            PluginLogger.e(TAG,
                    "BLACK_SCREEN_TRACE createDecoder ready, decoder=" + decoderName
                            + ", mime=" + decoderMimeType
                            + ", size=" + decoderWidth + "x" + decoderHeight
                            + ", thread=" + Thread.currentThread().getName());

            // Clearing the fault flag lets the new codec's first failure schedule a recovery
            // again.
            codecFaulted.set(false);

            return 0;
        } catch (IOException e) {
            PluginLogger.e(TAG, "Create HW decoder failed", e);
            return -1;
        }
    }

    /**
     * Fills the decoder format according to the codec name. Compat mode (API 19 or older, or an
     * OMX.MS. name) and the MTK name get no size or rate hints, and the RK name gets only
     * KEY_MAX_INPUT_SIZE. Any other codec also gets bitrate, frame rate and I-frame interval, plus
     * zero B-frames and headers on sync frames on API 29 and later. KEY_PRIORITY 1 is set for all
     * codecs on API 23 and later, and KEY_LOW_LATENCY only for the full profile on API 30 and
     * later.
     */
    private void applyDecoderFormatProfile(MediaFormat format, String codecName) {
        boolean compatCodec = shouldUseCompatMode(codecName);
        boolean rkFormatCompat = isRkAvcDecoder(codecName);
        boolean mtkFormatCompat = isMtkAvcDecoder(codecName);
        if (!compatCodec && !mtkFormatCompat) {
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, DECODER_BUFFER_SIZE);
            if (!rkFormatCompat) {
                format.setInteger(MediaFormat.KEY_BIT_RATE, VIDEO_BITRATE_1080P);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    format.setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0);
                    format.setInteger(MediaFormat.KEY_PREPEND_HEADER_TO_SYNC_FRAMES, 1);
                }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            format.setInteger(MediaFormat.KEY_PRIORITY, 1);
        }

        // 兼容模式、RK、MTK 解码器不开启 low-latency。
        if (!compatCodec && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && !rkFormatCompat && !mtkFormatCompat) {
            format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
        }
    }

    private boolean shouldUseCompatMode(String codecName) {
        // KitKat 老设备/MS 解码器对复杂参数和激进配置敏感，统一走兼容配置更稳。
        boolean isMsCodec = codecName != null && codecName.startsWith("OMX.MS.");
        boolean isOldDevice = Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT;
        return isOldDevice || isMsCodec;
    }

    private boolean isRkAvcDecoder(String codecName) {
        return RK_AVC_DECODER_NAME.equals(codecName);
    }

    private boolean isMtkAvcDecoder(String codecName) {
        return MTK_AVC_DECODER_NAME.equals(codecName);
    }

    /**
     * Uses the same prefix test as shouldUseCompatMode, without the API level condition. It
     * selects zero input flags, allows the configure fallback and enables the no-output rebuild.
     */
    private boolean isMsAvcDecoder(String codecName) {
        return codecName != null && codecName.startsWith("OMX.MS.");
    }

    // 强制硬解码：忽略外部的格式参数修改
    public int setMediaFormatInteger(String key, int value) {
        // Always returns -1 and leaves mediaFormat untouched, so callers cannot change the profile
        // chosen in createDecoder.
        PluginLogger.w(TAG, "Force HW accel, ignore format change: " + key);
        return -1;
    }

    /**
     * A null or invalid surface is only logged, and any previously stored surface stays in use.
     * The codec is bound to the stored surface only at configure time, so calling this after start
     * does not redirect output; setOutputSurface does that.
     */
    public void setSurface(Surface surface) {
        if (surface != null && surface.isValid()) {
            this.surface = surface;
            PluginLogger.e(TAG,
                    "BLACK_SCREEN_TRACE setSurface success, surfaceHash=" + System.identityHashCode(surface)
                            + ", valid=" + surface.isValid()
                            + ", thread=" + Thread.currentThread().getName());
        } else {
            PluginLogger.e(TAG, "Invalid Surface");
        }
    }

    /**
     * Redirects the running codec's output to a new valid surface under the player lock, so it
     * cannot interleave with start, stop or a rebuild. The surface field is left unchanged, and
     * later rebuilds configure against that field.
     */
    public synchronized void setOutputSurface(Surface surface) {
        if (this.mediaCodec == null || surface == null || !surface.isValid()) return;
        mediaCodec.setOutputSurface(surface);
        PluginLogger.d(TAG, "Update output surface success");
    }

    /**
     * Acts only on KitKat with the HISI decoder name and returns at once otherwise. It closes the
     * key-frame gate and discards queued frames, cached key frames and the playback clock, so
     * nothing from before the rotation is replayed. If playback is running, it rebuilds the codec
     * at the new size and flushes the existing codec only when the rebuild returns false.
     */
    public synchronized void onMirrorRotate(int angle, int width, int height) {
        if (!shouldApplyRotateCodecCompat()) {
            return;
        }
        PluginLogger.i(TAG, "onMirrorRotate angle=" + angle + ", size=" + width + "x" + height);
        // Each non-positive dimension falls back to the current decoder dimension. The decoder
        // size is updated only when both resulting values are positive.
        int rotateWidth = width > 0 ? width : decoderWidth;
        int rotateHeight = height > 0 ? height : decoderHeight;
        if (rotateWidth > 0 && rotateHeight > 0) {
            decoderWidth = rotateWidth;
            decoderHeight = rotateHeight;
        }
        hasReceivedSPSPPS = false;
        frame_queue.clear();
        synchronized (recoveryKeyFrameCache) {
            recoveryKeyFrameCache.clear();
        }
        resetPlaybackClock();
        if (mediaCodec == null || !isPlaying.get()) {
            return;
        }
        resetAvResyncState();
        if (shouldApplyRotateCodecCompat()) {
            if (rebuildCodecForRotate(rotateWidth, rotateHeight)) {
                return;
            }
            PluginLogger.w(TAG, "onMirrorRotate rebuild failed, fallback to flush");
        }
        try {
            // A flush discards pending codec input and output without reconfiguring. Input stays
            // gated until the next key frame, because the gate was closed above.
            mediaCodec.flush();
            PluginLogger.i(TAG, "onMirrorRotate flush success");
        } catch (IllegalStateException ise) {
            PluginLogger.e(TAG, "onMirrorRotate flush failed: codec illegal state", ise);
            handleCodecFailure("onMirrorRotate");
        } catch (Exception e) {
            PluginLogger.e(TAG, "onMirrorRotate flush failed", e);
        }
    }

    public boolean shouldApplyRotateCodecCompat() {
        // 仅针对旧版 Android + Hisilicon 解码器做最小兼容，避免影响其他芯片/系统主路径。
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT
                && HISI_AVC_DECODER_NAME.equals(decoderName);
    }

    /**
     * Stops both worker threads, releases the codec, then builds, configures and starts a fresh
     * one at decoderWidth x decoderHeight with new worker threads. The width and height arguments
     * are only logged, because the caller has already copied them into the decoder size. Returns
     * false with no changes when the surface is invalid or the size is not positive. Returns false
     * after calling handleCodecFailure when creating or starting the new codec throws.
     */
    private boolean rebuildCodecForRotate(int width, int height) {
        if (surface == null || !surface.isValid()) {
            PluginLogger.w(TAG, "rebuildCodecForRotate skipped: invalid surface");
            return false;
        }
        if (decoderWidth <= 0 || decoderHeight <= 0) {
            PluginLogger.w(TAG, "rebuildCodecForRotate skipped: invalid decoder size "
                    + decoderWidth + "x" + decoderHeight);
            return false;
        }
        PluginLogger.w(TAG, "BLACK_SCREEN_TRACE rotate rebuild codec, requestSize="
                + width + "x" + height
                + ", configSize=" + decoderWidth + "x" + decoderHeight
                + ", decoder=" + decoderName
                + ", sdk=" + Build.VERSION.SDK_INT);

        triedSafeConfigureFallback = false;
        firstFrameRecoveryTriggered = false;
        // Clearing isPlaying and queuing a stop frame lets both loops end on their own. The
        // interrupts and 300 ms joins then wake any thread blocked in take or in a paced render
        // wait.
        isPlaying.set(false);
        stopRendering();

        EncodeFrame stopFrame = new EncodeFrame();
        stopFrame.length = -1;
        frame_queue.offer(stopFrame);

        if (mEncodeThread != null) {
            mEncodeThread.interrupt();
            try {
                mEncodeThread.join(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mEncodeThread = null;
        }
        if (mDecodeThread != null) {
            mDecodeThread.interrupt();
            try {
                mDecodeThread.join(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mDecodeThread = null;
        }

        // The old codec is released only after both threads have been joined or their 300 ms waits
        // have run out.
        releaseCodecQuietly();
        // Clearing after the joins also removes the stop frame if the EncodeThread never took it,
        // so the new EncodeThread does not exit on its first take.
        frame_queue.clear();

        try {
            mediaCodec = MediaCodec.createDecoderByType(decoderMimeType);
            decoderName = mediaCodec.getName();
            mediaFormat = MediaFormat.createVideoFormat(decoderMimeType, decoderWidth, decoderHeight);
            applyDecoderFormatProfile(mediaFormat, decoderName);
            mediaCodec.configure(mediaFormat, surface, null, 0);
            mediaCodec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            mediaCodec.start();

            codecFaulted.set(false);
            hasReceivedSPSPPS = false;
            resetPlaybackClock();
            isFirstFrameRendered = false;
            resetTraceCounters();
            resetFpsStats();
            avResyncLastActionMs = 0L;
            isPlaying.set(true);

            mEncodeThread = new EncodeThread("EncodeThread_AirPlay_40FPS");
            mDecodeThread = new DecodeThread("DecodeThread_AirPlay_40FPS");
            mEncodeThread.start();
            mDecodeThread.start();

            PluginLogger.w(TAG, "BLACK_SCREEN_TRACE rotate rebuild codec success, decoder="
                    + decoderName + ", size=" + decoderWidth + "x" + decoderHeight);
            return true;
        } catch (Exception e) {
            PluginLogger.e(TAG, "BLACK_SCREEN_TRACE rotate rebuild codec failed", e);
            handleCodecFailure("rotate_rebuild");
            return false;
        }
    }

    // 编码帧：放入队列
    public void putEncodeFrame(byte[] data, int offset, int frame_len, long pts) {
        // Frames are ignored while not playing, when the surface is missing or invalid, or for
        // null data, a negative offset or a non-positive length. The value of pts is treated as a
        // source timestamp in microseconds and is normalized when the frame is submitted to the
        // codec.
        if (!isPlaying.get() || frame_len <= 0 || data == null || offset < 0 || surface == null || !surface.isValid()) {
            return;
        }
        // Every accepted call counts toward the receive rate and the input gap check, even if the
        // frame is dropped further down.
        onFrameReceivedForFps();
        traceLogInputGapIfNeeded(pts);
        // 收到关键帧（SPS/PPS/IDR）后才开启输入门闩。
        Byte type = getNalUnitType(data, offset, frame_len);
        boolean hevc = MediaFormat.MIMETYPE_VIDEO_HEVC.equals(decoderMimeType);
        // In H.264, 7 is an SPS, 8 is a PPS and 5 is an IDR slice; in HEVC, 32 to 34 are the
        // VPS, SPS and PPS and 16 to 21 are random access pictures. All count as key frames and
        // open the input gate. A frame without a type is none of them.
        boolean isSpsPps = type != null && (hevc ? type >= 32 && type <= 34 : type == 7 || type == 8);
        boolean isKeyFrame = isSpsPps || type != null && (hevc ? type >= 16 && type <= 21 : type == 5);

        // Every key frame is copied into the recovery cache as well as queued. The cache keeps its
        // own arrays, so recycling queued frames never affects it.
        if (isKeyFrame) {
            hasReceivedSPSPPS = true;
            traceInputKeyFrameCount++;
            cacheRecoveryKeyFrame(data, offset, frame_len, pts, isSpsPps);
            PluginLogger.d(TAG, "Received key frame: " + (isSpsPps ? "SPS/PPS" : "IDR"));
        }

        // 未收到关键帧时不喂输入，避免解码器持续 tryAgain 导致画面卡死/黑屏。
        if (!hasReceivedSPSPPS) {
            traceInputDropBeforeKeyCount++;
            PluginLogger.d(TAG, "Dropping frame before receiving key frame: " + frameSeq);
            long nowMs = SystemClock.elapsedRealtime();
            if (errorLastNoKeyInputMs == 0 || nowMs - errorLastNoKeyInputMs >= ERROR_LOG_INTERVAL_MS) {
                errorLastNoKeyInputMs = nowMs;
                PluginLogger.e(TAG, "BLACK_SCREEN_TRACE input drop before key frame"
                        + ", frameSeq=" + frameSeq
                        + ", queueSize=" + frame_queue.size()
                        + ", codecQueued=" + traceCodecQueueSuccessCount
                        + ", codecQueueFail=" + traceCodecQueueFailCount
                        + ", surfaceValid=" + (surface != null && surface.isValid()));
            }
            return;
        }
        // 渲染卡顿时优先丢非关键流入帧，保留关键帧减少长时间卡黑。
        if (shouldDropIncomingFrameForPressure(isKeyFrame)) {
            traceInputQueueFullDropCount++;
            traceLogInputDropForPressure(frame_len, isKeyFrame);
            return;
        }
        // 新关键帧进入时，主动清理积压非关键帧，避免关键帧被排在旧帧后面导致长黑。
        if (isKeyFrame) {
            trimQueuedFramesForIncomingKeyFrame();
        }
        // The frame gets a pooled or new array at least frame_len long. length, not data.length,
        // marks where the payload ends, because pooled arrays can be larger.
        EncodeFrame frame = new EncodeFrame();
        frame.length = frame_len;
        frame.pts = pts;
        frame.no = frameSeq++;
        frame.isSPSPPS = isSpsPps;
        frame.isKeyFrame = isKeyFrame;
        frame.data = obtainFrameBuffer(frame_len);
        System.arraycopy(data, offset, frame.data, 0, frame_len);

        traceInputOfferCount++;
        // 队列满时阻塞等待空位
        try {
            // put blocks this caller while the queue holds 40 frames. If the caller is
            // interrupted, the frame is not queued and its array is not returned to the pool.
            frame_queue.put(frame);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            PluginLogger.w(TAG, "putEncodeFrame interrupted while waiting queue space");
        }
        // Queue depth is sampled after each successful put; the sample also feeds the peak depth
        // of the current FPS window.
        traceLogQueuePressureIfNeeded();
        traceLogInputStats("putEncodeFrame", frame);
    }

    /**
     * Key frames are never dropped here. A non-key frame is dropped at 30 or more queued frames,
     * or at 26 or more when the previous submission ran out of retries. For example, with 27
     * queued it is kept while consecutiveCodecQueueFailCount is 0 and dropped when it is 1 or
     * more.
     */
    private boolean shouldDropIncomingFrameForPressure(boolean isKeyFrame) {
        if (isKeyFrame) {
            return false;
        }
        int queueSize = frame_queue.size();
        // 队列接近满直接丢非关键帧。
        if (queueSize >= FRAME_QUEUE_CAPACITY - 1) {
            return true;
        }
        // 队列有较高积压时提前降载，避免流入线程持续抢占导致系统渲染卡顿。
        if (queueSize >= FRAME_QUEUE_DROP_NORMAL_THRESHOLD) {
            return true;
        }
        // 一旦解码提交开始出现失败，只要队列已有积压，就直接对非关键流入帧降载，
        // 避免继续把旧 GOP / 旧时间戳块持续灌入导致长时间黑屏。
        return consecutiveCodecQueueFailCount > 0 && queueSize >= (FRAME_QUEUE_DROP_NORMAL_THRESHOLD - 4);
    }

    /**
     * Runs only when at least 18 frames are queued. Starting from the oldest, it removes non-key
     * frames until 18 remain and skips stop frames and key frames; with 25 queued it removes the
     * seven oldest non-key frames. If there are too few non-key frames, the queue stays above 18.
     * Removing through the queue while iterating is allowed because LinkedBlockingDeque iterators
     * are weakly consistent.
     */
    private void trimQueuedFramesForIncomingKeyFrame() {
        if (frame_queue.size() < FRAME_QUEUE_KEYFRAME_TRIM_TARGET) {
            return;
        }
        int removed = 0;
        Iterator<EncodeFrame> iterator = frame_queue.iterator();
        // 仅丢弃非关键帧，保留队列中已存在的关键帧，避免把恢复锚点也一起清掉。
        while (iterator.hasNext() && frame_queue.size() > FRAME_QUEUE_KEYFRAME_TRIM_TARGET) {
            EncodeFrame queuedFrame = iterator.next();
            if (queuedFrame == null || queuedFrame.length == -1 || queuedFrame.isKeyFrame) {
                continue;
            }
            // Only a frame still in the queue is removed; one the encode thread took meanwhile is
            // left to it. Each removed frame returns its array to the pool and drops its
            // reference, so the encode thread never recycles the same array again.
            if (!frame_queue.remove(queuedFrame)) continue;
            recycleFrameBuffer(queuedFrame.data);
            queuedFrame.data = null;
            removed++;
            traceInputQueueFullDropCount++;
        }
        if (removed > 0) {
            PluginLogger.w(TAG, "BLACK_SCREEN_TRACE trim queued non-key frames for key frame"
                    + ", removed=" + removed
                    + ", queueSize=" + frame_queue.size()
                    + ", codecQueued=" + traceCodecQueueSuccessCount
                    + ", codecQueueFail=" + traceCodecQueueFailCount);
        }
    }

    /**
     * Shares traceLastQueuePressureWarnMs with traceLogQueuePressureIfNeeded, so drop warnings and
     * queue pressure warnings together log at most once per second.
     */
    private void traceLogInputDropForPressure(int frameLen, boolean isKeyFrame) {
        long nowMs = SystemClock.elapsedRealtime();
        if (traceLastQueuePressureWarnMs != 0
                && nowMs - traceLastQueuePressureWarnMs < ERROR_LOG_INTERVAL_MS) {
            return;
        }
        traceLastQueuePressureWarnMs = nowMs;
        PluginLogger.w(TAG, "BLACK_SCREEN_TRACE drop input on queue pressure"
                + ", keyFrame=" + isKeyFrame
                + ", frameLen=" + frameLen
                + ", queueSize=" + frame_queue.size()
                + ", codecQueued=" + traceCodecQueueSuccessCount
                + ", codecQueueFail=" + traceCodecQueueFailCount
                + ", consecutiveQueueFail=" + consecutiveCodecQueueFailCount);
    }

    /**
     * Clears the input PTS base, the last queued PTS and the render clock base together.
     * Afterwards the next queued frame gets PTS 0, and the next paced output frame renders without
     * delay.
     */
    private void resetPlaybackClock() {
        lastQueuedPtsUs.set(-1L);
        sourcePtsBaseUs = -1L;
        renderClockBaseMonoUs = -1L;
    }

    /**
     * Clears the sustain window and the drift log throttle but not avResyncLastActionMs, so the
     * cooldown survives; callers that end the cooldown zero that field separately.
     */
    private void resetAvResyncState() {
        avResyncPendingStartMs = 0L;
        avResyncLastLogMs = 0L;
    }

    /**
     * Maps source timestamps to codec PTS values that start at 0 and strictly increase. The first
     * positive input becomes the base, later inputs are offset from it and clamped at 0, and any
     * result not above the last queued PTS is bumped to that value plus 25,000. A non-positive
     * input gets last plus 25,000, or 0 when nothing has been queued yet. Example: inputs
     * 5,000,000, 5,040,000, 5,040,000 and 0 give 0, 40,000, 65,000 and 90,000.
     */
    private long normalizeInputPtsUs(long inputPtsUs) {
        if (inputPtsUs <= 0L) {
            long lastPtsUs = lastQueuedPtsUs.get();
            return lastPtsUs >= 0L ? lastPtsUs + FIXED_40FPS_INTERVAL_US : 0L;
        }
        if (sourcePtsBaseUs < 0L) {
            sourcePtsBaseUs = inputPtsUs;
        }
        long normalizedPtsUs = Math.max(0L, inputPtsUs - sourcePtsBaseUs);
        long lastPtsUs = lastQueuedPtsUs.get();
        if (lastPtsUs >= 0L && normalizedPtsUs <= lastPtsUs) {
            normalizedPtsUs = lastPtsUs + FIXED_40FPS_INTERVAL_US;
        }
        return normalizedPtsUs;
    }

    // 解析首个 NAL 单元类型（在前14字节内查找起始码）
    private Byte getNalUnitType(byte[] buffer, int offset, int length) {
        // Returns the type of the first NAL unit of the frame at offset. This is the low five bits
        // (bits 1 to 6 for HEVC) of the byte after the first 00 00 00 01 or 00 00 01 start code
        // found within the frame's first 14 bytes. Frames shorter than 5 bytes return null.
        // Examples for H.264: 00 00 00 01 67 gives 7, 00 00 01 65 gives 5, and 00 00 00 01 41
        // gives 1.
        if (buffer == null || length < 5) return null;
        // 快速扫描前14字节（兼容4字节起始码）
        int end = offset + length;
        // Only start codes that begin within the first 14 bytes count, and i ends on the byte
        // after the start code. A 5-byte frame with a 4-byte start code returns null, because at
        // least one byte must follow the header byte.
        int scanLen = Math.min(end, offset + 14);
        int i = offset;
        for (; i < scanLen; i++) {
            // 4字节起始码（0x00000001）
            if (i + 3 < end && buffer[i] == 0x00 && buffer[i + 1] == 0x00 && buffer[i + 2] == 0x00 && buffer[i + 3] == 0x01) {
                i += 4;
                break;
            }
            // 3字节起始码（0x000001）
            if (i + 2 < end && buffer[i] == 0x00 && buffer[i + 1] == 0x00 && buffer[i + 2] == 0x01) {
                i += 3;
                break;
            }
        }
        if (i >= end - 1) return null;
        // HEVC example: 00 00 00 01 40 01 gives (0x40 >> 1) & 0x3F = 32, while the same bytes read
        // as H.264 give 0x40 & 0x1F = 0.
        return MediaFormat.MIMETYPE_VIDEO_HEVC.equals(decoderMimeType) ? (byte) ((buffer[i] >> 1) & 0x3F) : (byte) (buffer[i] & 0x1F);
    }

    /**
     * Takes the first pooled array that is at least requiredLen long, starting with the most
     * recently recycled, and removes it from the pool; otherwise it allocates exactly requiredLen.
     * The for-each returns immediately after remove, so iteration never continues over the changed
     * deque.
     */
    private byte[] obtainFrameBuffer(int requiredLen) {
        synchronized (frameBufferPool) {
            for (byte[] cached : frameBufferPool) {
                if (cached.length >= requiredLen) {
                    frameBufferPool.remove(cached);
                    return cached;
                }
            }
        }
        return new byte[requiredLen];
    }

    /**
     * Stores an independent copy, never a pooled array, so the entry stays intact after the queued
     * frame's array is recycled. A slice that would run past the end of data is ignored. Sequence
     * number -1 marks cache entries, and replay assigns real ones.
     */
    private void cacheRecoveryKeyFrame(byte[] data, int offset, int frameLen, long pts, boolean isSpsPps) {
        if (data == null || frameLen <= 0 || offset < 0 || offset + frameLen > data.length) {
            return;
        }
        EncodeFrame keyFrame = new EncodeFrame();
        keyFrame.length = frameLen;
        keyFrame.pts = pts;
        keyFrame.no = -1L;
        keyFrame.isSPSPPS = isSpsPps;
        keyFrame.isKeyFrame = true;
        keyFrame.data = new byte[frameLen];
        System.arraycopy(data, offset, keyFrame.data, 0, frameLen);
        synchronized (recoveryKeyFrameCache) {
            while (recoveryKeyFrameCache.size() >= RECOVERY_KEY_FRAME_CACHE_MAX) {
                recoveryKeyFrameCache.pollFirst();
            }
            recoveryKeyFrameCache.offerLast(keyFrame);
        }
    }

    /**
     * Queues a fresh pooled copy of each cached key frame, oldest first, with new sequence numbers
     * and the original source PTS. It uses offer, so it never blocks, and a copy that does not fit
     * has its array returned to the pool. If at least one copy was queued, the input gate reopens,
     * so following non-key input is accepted without waiting for a new key frame. Returns the
     * number of frames queued.
     */
    private int replayRecoveryKeyFrames() {
        int replayCount = 0;
        synchronized (recoveryKeyFrameCache) {
            for (EncodeFrame cached : recoveryKeyFrameCache) {
                if (cached == null || cached.data == null || cached.length <= 0) {
                    continue;
                }
                EncodeFrame keyFrame = new EncodeFrame();
                keyFrame.length = cached.length;
                keyFrame.pts = cached.pts;
                keyFrame.no = frameSeq++;
                keyFrame.isSPSPPS = cached.isSPSPPS;
                keyFrame.isKeyFrame = cached.isKeyFrame;
                keyFrame.data = obtainFrameBuffer(cached.length);
                System.arraycopy(cached.data, 0, keyFrame.data, 0, cached.length);
                if (frame_queue.offer(keyFrame)) {
                    replayCount++;
                } else {
                    recycleFrameBuffer(keyFrame.data);
                }
            }
        }
        if (replayCount > 0) {
            hasReceivedSPSPPS = true;
        }
        return replayCount;
    }

    /**
     * Null arrays and arrays over 160 KiB are discarded. Accepted arrays go to the front of the
     * pool, so obtainFrameBuffer tries them first; once 16 arrays are pooled, further ones are
     * left to the garbage collector.
     */
    private void recycleFrameBuffer(byte[] data) {
        if (data == null || data.length > FRAME_BUFFER_POOL_LIMIT_BYTES) {
            return;
        }
        synchronized (frameBufferPool) {
            if (frameBufferPool.size() < FRAME_BUFFER_POOL_MAX) {
                frameBufferPool.offerFirst(data);
            }
        }
    }

    // 帧放入解码器：带重试的输入缓冲区提交
    void putFrameToDecoder(EncodeFrame frame) {
        if (frame == null || frame.data == null || frame.length <= 0 || mediaCodec == null) return;
        try {
            // 对关键帧/协议头适当增加尝试次数，给底层缓冲一点抖动恢复时间。
            boolean isHeaderFrame = frame.isSPSPPS || frame.length <= 64;
            int maxRetry = isHeaderFrame ? 20 : (frame.isKeyFrame ? 10 : 5);
            for (int retry = 0; retry < maxRetry; retry++) {
                int inputIndex = mediaCodec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
                if (inputIndex < 0) {
                    if (retry + 1 >= maxRetry) {
                        break;
                    }
                    // An interrupt during these sleeps, as from stop or a rebuild, is caught by
                    // the generic handler below and counted as a failed submission.
                    if (isHeaderFrame) {
                        Thread.sleep(4);
                    } else {
                        // 关键帧失败时补一个极短退避，给输入池恢复空槽的机会。
                        // 普通帧仍然保持 1ms，避免容易出现解码卡顿。
                        long retryDelayMs = frame.isKeyFrame ? 2L : 1L;
                        Thread.sleep(retryDelayMs);
                    }
                    continue;
                }
                ByteBuffer inputBuffer;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    inputBuffer = mediaCodec.getInputBuffer(inputIndex);
                } else {
                    inputBuffer = mediaCodec.getInputBuffers()[inputIndex];
                }

                if (inputBuffer == null) return;
                ((Buffer) inputBuffer).clear();

                // 缓冲区空间检查：丢弃超大帧
                if (inputBuffer.capacity() < frame.length) {
                    PluginLogger.w(TAG, "Input buffer too small, drop frame: " + frame.no
                            + ", size: " + frame.length + ", buffer: " + inputBuffer.capacity());
                    // The slot goes back to the codec empty, so no input buffer is lost.
                    mediaCodec.queueInputBuffer(inputIndex, 0, 0, 0, 0);
                    return;
                }

                inputBuffer.put(frame.data, 0, frame.length);

                // The PTS is normalized per submission, so frames dropped earlier never take up a
                // PTS slot.
                long ptsUs = normalizeInputPtsUs(frame.pts);
                // With the MTK or MS decoder name every frame, parameter sets included, is
                // submitted with flags 0. Other decoders mark SPS/PPS frames as
                // BUFFER_FLAG_CODEC_CONFIG. Key frames that are not parameter sets never get a
                // flag.
                int flags = (isMtkAvcDecoder(decoderName) || isMsAvcDecoder(decoderName))
                        ? 0
                        : (frame.isSPSPPS ? MediaCodec.BUFFER_FLAG_CODEC_CONFIG : 0);

                mediaCodec.queueInputBuffer(inputIndex, 0, frame.length, ptsUs, flags);
                lastQueuedPtsUs.set(ptsUs);
                traceCodecQueueSuccessCount++;
                consecutiveCodecQueueFailCount = 0;
                if (traceCodecQueueSuccessCount == 1) {
                    long costMs = startupTraceStartMs == 0 ? -1 : SystemClock.elapsedRealtime() - startupTraceStartMs;
                    PluginLogger.e(TAG, "BLACK_SCREEN_TRACE first queueInputBuffer success"
                            + ", costMs=" + costMs
                            + ", frameNo=" + frame.no
                            + ", frameLen=" + frame.length
                            + ", gate=" + hasReceivedSPSPPS);
                }
                if (frame.isKeyFrame) {
                    PluginLogger.i(TAG, "queueInputBuffer key frame success: no=" + frame.no + ", flag=" + flags
                            + ", size=" + frame.length + ", ptsUs=" + ptsUs + ", queueSize=" + frame_queue.size());
                }
                // 成功入队后直接返回，输出由解码线程消费
                return;
            }
            // 重试用尽仍未拿到输入缓冲区
            traceCodecQueueFailCount++;
            consecutiveCodecQueueFailCount++;
            PluginLogger.e(TAG, "BLACK_SCREEN_TRACE queueInputBuffer failed after retries"
                    + ", frameNo=" + frame.no
                    + ", keyFrame=" + frame.isKeyFrame
                    + ", frameLen=" + frame.length
                    + ", queueSize=" + frame_queue.size()
                    + ", hasReceivedSPSPPS=" + hasReceivedSPSPPS
                    + ", surfaceValid=" + (surface != null && surface.isValid())
                    + ", consecutiveFail=" + consecutiveCodecQueueFailCount);
            if (frame.isKeyFrame) {
                PluginLogger.e(TAG, "BLACK_SCREEN_TRACE key frame queue failed -> keep gate"
                        + ", frameNo=" + frame.no
                        + ", frameLen=" + frame.length
                        + ", queueSize=" + frame_queue.size());
            }
            // For example, the twelfth failed frame in a row triggers a rebuild only when 18 or
            // more frames are still waiting; otherwise the count keeps rising and the check
            // repeats on the next failure.
            if (consecutiveCodecQueueFailCount >= 12 && frame_queue.size() >= FRAME_QUEUE_KEYFRAME_TRIM_TARGET) {
                // 连续失败且流入线程又已经积压时，主动重建一次 codec，
                // 避免解码器进入持续 tryAgain、新旧帧一起堆积导致黑屏与旧画面重放。
                PluginLogger.e(TAG, "BLACK_SCREEN_TRACE queueInputBuffer fail threshold reached"
                        + ", consecutiveFail=" + consecutiveCodecQueueFailCount
                        + ", queueSize=" + frame_queue.size()
                        + ", codecQueued=" + traceCodecQueueSuccessCount
                        + ", outputReleased=" + traceOutputReleaseCount);
                handleCodecFailure("queueInputBuffer_backpressure");
            }
        } catch (IllegalStateException ise) {
            PluginLogger.e(TAG, "Put frame to decoder failed: codec illegal state", ise);
            handleCodecFailure("queueInputBuffer");
        } catch (BufferOverflowException boe) {
            PluginLogger.e(TAG, "Put frame to decoder failed: buffer overflow", boe);
            traceCodecQueueFailCount++;
        } catch (Exception e) {
            PluginLogger.e(TAG, "Put frame unknown error", e);
            traceCodecQueueFailCount++;
        }
    }

    // ==================== 核心启动/播放逻辑 ====================
    // 启动解码器并开启编码/解码线程
    public synchronized int start() {
        if (mediaCodec == null || mediaFormat == null) {
            PluginLogger.e(TAG, "Start failed: codec/format/surface not ready, codecNull=" + (mediaCodec == null)
                    + ", formatNull=" + (mediaFormat == null)
                    + ", surfaceNull=" + (surface == null)
                    + ", surfaceValid=" + (surface != null && surface.isValid())
                    + ", decoder=" + decoderName
                    + ", mime=" + decoderMimeType
                    + ", size=" + decoderWidth + "x" + decoderHeight
                    + ", thread=" + Thread.currentThread().getName());
            return -1;
        }
        if (isPlaying.get()) {
            PluginLogger.d(TAG, "Player already playing");
            return 0;
        }
        codecFaulted.set(false);
        codecRecovering.set(false);
        startupTraceStartMs = SystemClock.elapsedRealtime();
        PluginLogger.e(TAG, "BLACK_SCREEN_TRACE startup begin"
                + ", decoder=" + decoderName
                + ", mime=" + decoderMimeType
                + ", size=" + decoderWidth + "x" + decoderHeight
                + ", surfaceValid=" + (surface != null && surface.isValid()));

        try {
            mediaCodec.configure(mediaFormat, surface, null, 0);
            mediaCodec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            mediaCodec.start();

            // State is cleared after the codec has started and before isPlaying is set, so the
            // first frame putEncodeFrame accepts sees a closed gate and a fresh PTS base.
            resetPlaybackClock();
            frameSeq = 0;
            isFirstFrameRendered = false;
            hasReceivedSPSPPS = false;  // 重置SPS/PPS标志
            resetTraceCounters();
            resetFpsStats();
            avResyncLastActionMs = 0L;
            // isPlaying must be true before the threads start, because both loops exit at once
            // when it is false.
            isPlaying.set(true);

            mEncodeThread = new EncodeThread("EncodeThread_AirPlay_40FPS");
            mDecodeThread = new DecodeThread("DecodeThread_AirPlay_40FPS");
            mEncodeThread.start();
            mDecodeThread.start();
            PluginLogger.d(TAG, "1080P 40fps AirPlay player start success (self PTS)");

            PluginLogger.i(TAG, "start trace: codec=" + (mediaCodec == null ? "null" : mediaCodec.getName())
                    + ", mime=" + decoderMimeType
                    + ", timeoutUs=" + DEQUEUE_TIMEOUT_US
                    + ", frameIntervalUs=audio_master"
                    + ", syncVideoRenderToPts=" + syncVideoRenderToPts);

            return 0;
        } catch (IllegalStateException e) {
            PluginLogger.e(TAG, "Codec configure/start failed", e);
            if (isRkAvcDecoder(decoderName) || isMsAvcDecoder(decoderName)) {
                if (trySafeConfigureFallback(e)) {
                    return 0;
                }
            }
            return -1;
        }
    }

    /**
     * Releases the failed codec and builds a new one with only MIME type, size and, on API 23 and
     * later, KEY_PRIORITY, then runs the same startup steps as start. It runs at most once per
     * createDecoder or rotate rebuild, and is refused when the surface is invalid or the size is
     * not positive. Returns true once the codec is started and the threads are running.
     */
    private boolean trySafeConfigureFallback(Throwable firstError) {
        if (triedSafeConfigureFallback) {
            return false;
        }
        if (surface == null || !surface.isValid() || decoderWidth <= 0 || decoderHeight <= 0) {
            return false;
        }
        triedSafeConfigureFallback = true;
        PluginLogger.e(TAG, "BLACK_SCREEN_TRACE try safe configure fallback"
                + ", mime=" + decoderMimeType
                + ", size=" + decoderWidth + "x" + decoderHeight
                + ", cause=" + firstError.getClass().getSimpleName());
        try {
            releaseCodecQuietly();
            mediaCodec = MediaCodec.createDecoderByType(decoderMimeType);
            mediaFormat = MediaFormat.createVideoFormat(decoderMimeType, decoderWidth, decoderHeight);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mediaFormat.setInteger(MediaFormat.KEY_PRIORITY, 1);
            }
            mediaCodec.configure(mediaFormat, surface, null, 0);
            mediaCodec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            mediaCodec.start();

            resetPlaybackClock();
            frameSeq = 0;
            isFirstFrameRendered = false;
            hasReceivedSPSPPS = false;
            resetTraceCounters();
            isPlaying.set(true);

            mEncodeThread = new EncodeThread("EncodeThread_AirPlay_40FPS");
            mDecodeThread = new DecodeThread("DecodeThread_AirPlay_40FPS");
            mEncodeThread.start();
            mDecodeThread.start();
            PluginLogger.e(TAG, "BLACK_SCREEN_TRACE safe configure fallback success"
                    + ": codec=" + (mediaCodec == null ? "null" : mediaCodec.getName()));
            return true;
        } catch (Exception e) {
            PluginLogger.e(TAG, "BLACK_SCREEN_TRACE safe configure fallback failed", e);
            return false;
        }
    }

    /**
     * stop and release failures are swallowed separately, so release still runs after a failed
     * stop, and mediaCodec is null afterwards in every case.
     */
    private void releaseCodecQuietly() {
        if (mediaCodec == null) {
            return;
        }
        try {
            mediaCodec.stop();
        } catch (Exception ignore) {
        }
        try {
            mediaCodec.release();
        } catch (Exception ignore) {
        } finally {
            mediaCodec = null;
        }
    }

    /**
     * Ends playback and frees the codec and all buffers. It first increments codecLifecycle so a
     * sleeping recovery thread abandons its rebuild. It then queues a stop frame, interrupts and
     * joins each worker for up to 300 ms, releases the codec, wakes any render wait and clears the
     * frame queue, key-frame cache and buffer pool. The decoder settings remain, but with the
     * codec gone, start returns -1 until createDecoder runs again.
     */
    public synchronized void stop() {
        PluginLogger.d(TAG, "Stopping 1080P 40fps AirPlay player...");
        codecLifecycle.incrementAndGet();
        
        // 已停止且解码器已释放时直接返回
        if (!isPlaying.compareAndSet(true, false) && mediaCodec == null) {
            PluginLogger.d(TAG, "Player already stopped and codec released");
            codecRecovering.set(false);
            return;
        }
        codecFaulted.set(false);
        codecRecovering.set(false);

        // The stop frame wakes an EncodeThread blocked in take. offer is used because the queue
        // may be full, in which case the interrupt below ends the thread instead.
        EncodeFrame stopFrame = new EncodeFrame();
        stopFrame.length = -1;
        frame_queue.offer(stopFrame);

        if (mEncodeThread != null) {
            mEncodeThread.interrupt();
            try {
                mEncodeThread.join(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mEncodeThread = null;
        }
        if (mDecodeThread != null) {
            mDecodeThread.interrupt();
            try {
                mDecodeThread.join(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mDecodeThread = null;
        }

        // 确保mediaCodec最终被释放
        if (mediaCodec != null) {
            try {
                mediaCodec.stop();
                mediaCodec.release();
            } catch (Exception e) {
                PluginLogger.e(TAG, "Release codec failed", e);
            } finally {
                mediaCodec = null; // 确保总是设置为null
            }
        }
        // Wakes a DecodeThread that is still waiting in a paced render, for the case where its
        // join ran out of time.
        stopRendering();

        // 清理队列和重置状态
        frame_queue.clear();
        synchronized (recoveryKeyFrameCache) {
            recoveryKeyFrameCache.clear();
        }
        synchronized (frameBufferPool) {
            frameBufferPool.clear();
        }
        resetPlaybackClock();
        frameSeq = 0;
        avResyncLastActionMs = 0L;
        PluginLogger.d(TAG, "1080P 40fps AirPlay player stop success, all resource released");
        traceLogSummary("stop");
        resetFpsStats();
    }

    /**
     * Ends the paused threads and starts new ones on the current codec without configuring or
     * flushing it.
     */
    public void play() {
        // Returns at once if already playing. Otherwise the old threads are interrupted and joined
        // for up to one second each. This matters for the EncodeThread, which after pause can stay
        // blocked in take, because putEncodeFrame accepts nothing while paused.
        if (isPlaying.get()) return;
        joinCodecThread(mEncodeThread);
        joinCodecThread(mDecodeThread);
        isPlaying.set(true);
        mEncodeThread = new EncodeThread("EncodeThread_AirPlay_40FPS");
        mDecodeThread = new DecodeThread("DecodeThread_AirPlay_40FPS");
        mEncodeThread.start();
        mDecodeThread.start();
        PluginLogger.d(TAG, "Player resume playing");
    }

    /**
     * Only clears the run flag. The DecodeThread leaves after its current pass, and the
     * EncodeThread leaves at its next loop check or stays in take on an empty queue until play or
     * stop interrupts it. The codec keeps its state, and incoming frames are ignored meanwhile.
     */
    public void pause() {
        isPlaying.set(false);
        PluginLogger.d(TAG, "Player paused");
    }

    /**
     * Wakes any thread waiting on renderLock so a paced render wait ends early; it changes no
     * other state.
     */
    public void stopRendering() {
        synchronized (renderLock) {
            renderLock.notifyAll();
        }
    }

    // ==================== 核心线程：编码+解码 ====================

    // 复用 BufferInfo：避免高频对象分配导致 GC 卡顿
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    // 渲染锁：按 PTS 延迟渲染时用于等待，停止时可唤醒
    private final Object renderLock = new Object();

    // 渲染帧到屏幕：仅处理解码输出释放与渲染同步，不负责入队
    void renderFrameToScreen() {
        // One pass of the DecodeThread: waits up to 10 ms for an output buffer, then renders it,
        // drops it or handles a format change. No output is drained while the key-frame gate is
        // closed. Nothing is done while paused, without a codec, or without a valid surface; in
        // those cases the pass returns, and the DecodeThread calls it again while isPlaying holds.
        if (!isPlaying.get() || surface == null || !surface.isValid() || mediaCodec == null) return;
        try {
            if (!hasReceivedSPSPPS) {
                // 未收到关键帧前不消费输出，避免无效 dequeue 空转。
                traceLogGateState("render_wait_keyframe");
                long nowMs = SystemClock.elapsedRealtime();
                if (errorLastRenderGateMs == 0 || nowMs - errorLastRenderGateMs >= ERROR_LOG_INTERVAL_MS) {
                    errorLastRenderGateMs = nowMs;
                    PluginLogger.e(TAG, "BLACK_SCREEN_TRACE render blocked by key-frame gate"
                            + ", queueSize=" + frame_queue.size()
                            + ", inputOffer=" + traceInputOfferCount
                            + ", inputKey=" + traceInputKeyFrameCount
                            + ", dropBeforeKey=" + traceInputDropBeforeKeyCount
                            + ", codecQueued=" + traceCodecQueueSuccessCount
                            + ", codecQueueFail=" + traceCodecQueueFailCount);
                }
                return;
            }
            // dequeueOutputBuffer 等待解码输出
            int outputIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, DEQUEUE_TIMEOUT_US);

            if (outputIndex >= 0) {
                // The frame counts as decoded before any drop, so the FPS decode rate includes
                // frames later discarded for an invalid surface or a resync.
                onFrameDecodedForFps();
                // 检查Surface有效性
                if (!surface.isValid()) {
                    long nowMs = SystemClock.elapsedRealtime();
                    if (errorLastSurfaceInvalidMs == 0 || nowMs - errorLastSurfaceInvalidMs >= ERROR_LOG_INTERVAL_MS) {
                        errorLastSurfaceInvalidMs = nowMs;
                        PluginLogger.e(TAG, "BLACK_SCREEN_TRACE surface invalid during rendering"
                                + ", queueSize=" + frame_queue.size()
                                + ", codecQueued=" + traceCodecQueueSuccessCount
                                + ", outputReleased=" + traceOutputReleaseCount);
                    }
                    releaseOutputBufferInternal(outputIndex, false);
                    return;
                }

                long renderDelayMs = 0L;
                if (syncVideoRenderToPts) {
                    // 按 PTS 计算等待时间，到点后再释放并渲染。
                    renderDelayMs = computeRenderDelayMs(bufferInfo.presentationTimeUs);
                }

                // Waiting on renderLock instead of sleeping lets stopRendering end the wait early;
                // the frame is then released as usual below.
                if (renderDelayMs > 0L) {
                    synchronized (renderLock) {
                        renderLock.wait(renderDelayMs);
                    }
                    // 从等待中恢复后再次检查状态
                    if (!surface.isValid()) {
                        long nowMs = SystemClock.elapsedRealtime();
                        if (errorLastSurfaceInvalidMs == 0 || nowMs - errorLastSurfaceInvalidMs >= ERROR_LOG_INTERVAL_MS) {
                            errorLastSurfaceInvalidMs = nowMs;
                            PluginLogger.e(TAG, "BLACK_SCREEN_TRACE surface invalid after wait"
                                    + ", queueSize=" + frame_queue.size()
                                    + ", codecQueued=" + traceCodecQueueSuccessCount
                                    + ", outputReleased=" + traceOutputReleaseCount);
                        }
                        releaseOutputBufferInternal(outputIndex, false);
                        return;
                    }
                }

                // The resync check runs after pacing, so lag is measured at the moment the frame
                // would be shown.
                HardResyncDecision resyncDecision = evaluateHardAvResync(bufferInfo.presentationTimeUs);
                if (resyncDecision.shouldResync) {
                    // 高漂移时直接丢弃该帧并重建视频解码状态，避免“音频先跑长，视频后追赶”。
                    releaseOutputBufferInternal(outputIndex, false);
                    performHardAvResync(resyncDecision);
                    return;
                }

                // 释放输出并渲染到 Surface
                releaseOutputBuffer(outputIndex);
                // 首帧渲染标记（用于日志统计）
                if (!isFirstFrameRendered) {
                    isFirstFrameRendered = true;
                    PluginLogger.d(TAG, "First frame rendered successfully");
                    long costMs = startupTraceStartMs == 0 ? -1 : SystemClock.elapsedRealtime() - startupTraceStartMs;
                    PluginLogger.e(TAG, "BLACK_SCREEN_TRACE first frame rendered"
                            + ", costMs=" + costMs
                            + ", ptsUs=" + bufferInfo.presentationTimeUs
                            + ", codecQueued=" + traceCodecQueueSuccessCount
                            + ", outputReleased=" + traceOutputReleaseCount);
                    PluginLogger.i(TAG, "first frame rendered: ptsUs=" + bufferInfo.presentationTimeUs
                            + ", queueSize=" + frame_queue.size()
                            + ", codecQueued=" + traceCodecQueueSuccessCount
                            + ", mime=" + decoderMimeType);
                }
                traceLogOutputStats("release");

            } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // 格式变更：更新尺寸并通知UI（触发缩放）
                mediaFormat = mediaCodec.getOutputFormat();
                int width = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
                int height = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
                ThreadUtils.runOnUiThread(() -> {
                    if (eventListener != null) eventListener.onSizeChanged(width, height);
                    if (eventListener2 != null) eventListener2.onSizeChanged(width, height);
                    if (eventListener3 != null) eventListener3.onSizeChanged(width, height);
                    PluginLogger.d(TAG, "Video size changed: " + width + "x" + height);
                });
                PluginLogger.i(TAG, "output format changed: " + width + "x" + height);

            } else if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // 超时：本轮无帧输出
                traceOutputTryAgainCount++;
                traceLogOutputStats("try_again");
                long nowMs = SystemClock.elapsedRealtime();
                if (errorLastTryAgainMs == 0 || nowMs - errorLastTryAgainMs >= ERROR_LOG_INTERVAL_MS) {
                    errorLastTryAgainMs = nowMs;
                }
                // This check runs only on an empty poll, because the case it handles produces no
                // output buffers at all.
                tryRecoverMsFirstFrameNoOutput();
                traceLogRenderStallIfNeeded();

            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            synchronized (renderLock) {
                renderLock.notifyAll();
            }
        } catch (IllegalStateException ise) {
            // 编解码异常：标记fault状态并调度解码器重建
            PluginLogger.e(TAG, "Render failed: codec illegal state", ise);
            handleCodecFailure("dequeueOutputBuffer");
        } catch (Exception e) {
            PluginLogger.e(TAG, "Render unknown error", e);
        }
    }

    private void releaseOutputBuffer(int outputIndex) {
        releaseOutputBufferInternal(outputIndex, true);
    }

    /**
     * renderToSurface = true 时普通帧会直接送显；音视频硬同步等场景可传 false，仅 release 不渲染，
     * 避免「先显示旧帧」。
     */
    private void releaseOutputBufferInternal(int outputIndex, boolean renderToSurface) {
        // Reads the end-of-stream flag from the shared bufferInfo, which must still describe
        // outputIndex, so this must run before the next dequeueOutputBuffer. An EOS buffer is
        // never rendered and pauses the player, which ends the DecodeThread loop. Only rendered
        // frames count toward the FPS render rate and the render gap trace, which is measured in
        // monotonic microseconds.
        if (mediaCodec == null || outputIndex < 0) {
            return;
        }
        boolean eos = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        try {
            mediaCodec.releaseOutputBuffer(outputIndex, renderToSurface && !eos);
        } catch (IllegalStateException e) {
            PluginLogger.e(TAG, "releaseOutputBuffer failed: codec illegal state", e);
            handleCodecFailure("releaseOutputBuffer");
            return;
        }
        if (renderToSurface && !eos) {
            traceOutputReleaseCount++;
            long nowUs = SystemClock.elapsedRealtimeNanos() / 1_000L;
            if (traceLastOutputReleaseUs > 0L) {
                traceLogRenderGapIfNeeded(nowUs - traceLastOutputReleaseUs);
            }
            traceLastOutputReleaseUs = nowUs;
            onFrameRenderedForFps();
        }
        if (eos) {
            PluginLogger.d(TAG, "End of video stream, stop rendering");
            traceLogSummary("eos");
            pause();
        }
    }

    /**
     * Handles the first fatal error of each codec generation. It stops both loops, drops queued
     * frames, queues a stop frame so the EncodeThread leaves take, and schedules a delayed rebuild
     * tagged with the current lifecycle token. Later calls return at once until a successful
     * rebuild, start, stop, reset or createDecoder clears codecFaulted.
     */
    private void handleCodecFailure(String stage) {
        if (!codecFaulted.compareAndSet(false, true)) {
            return;
        }
        PluginLogger.e(TAG, "Codec enters fault state at " + stage + ", schedule codec recovery");
        isPlaying.set(false);
        stopRendering();
        frame_queue.clear();
        EncodeFrame stopFrame = new EncodeFrame();
        stopFrame.length = -1;
        frame_queue.offer(stopFrame);
        scheduleCodecRecovery(stage, codecLifecycle.get());
    }

    /**
     * While codecRecovering is set, another request is only logged. The thread is a daemon, so it
     * does not keep the process alive.
     */
    private void scheduleCodecRecovery(String stage, long lifecycle) {
        if (!codecRecovering.compareAndSet(false, true)) {
            PluginLogger.w(TAG, "Codec recovery already running, stage=" + stage);
            return;
        }
        Thread recoveryThread = new Thread(() -> recoverCodecAfterFault(stage, lifecycle), "AirPlayCodecRecovery");
        recoveryThread.setDaemon(true);
        recoveryThread.start();
    }

    private void recoverCodecAfterFault(String stage, long lifecycle) {
        // After an 800 ms pause, rebuilds the codec from the stored MIME type, size and surface,
        // replays cached key frames and restarts the worker threads. The rebuild is abandoned if
        // stop or reset ran in the meantime. It is skipped with codecFaulted still set when the
        // surface is invalid or the size is unknown, so no further recovery is scheduled until
        // start, stop, reset or createDecoder clears the flag. If the rebuild throws, playback
        // stays off and faulted.
        PluginLogger.e(TAG, "BLACK_SCREEN_TRACE codec recovery delay, stage=" + stage
                + ", delayMs=" + CODEC_FAULT_RECOVERY_DELAY_MS
                + ", decoder=" + decoderName);
        try {
            Thread.sleep(CODEC_FAULT_RECOVERY_DELAY_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            codecRecovering.set(false);
            return;
        }

        // This runs under the player's monitor, the same lock held by createDecoder, start, stop,
        // setOutputSurface and onMirrorRotate, so none of those interleave with the rebuild.
        // reset() does not take this lock; the token check below covers it.
        synchronized (this) {
            try {
                if (codecLifecycle.get() != lifecycle || !codecRecovering.get()) {
                    PluginLogger.w(TAG, "BLACK_SCREEN_TRACE codec recovery canceled"
                            + ", stage=" + stage
                            + ", token=" + lifecycle
                            + ", currentToken=" + codecLifecycle.get());
                    return;
                }
                if (surface == null || !surface.isValid() || decoderWidth <= 0 || decoderHeight <= 0) {
                    PluginLogger.e(TAG, "BLACK_SCREEN_TRACE codec recovery skipped"
                            + ", stage=" + stage
                            + ", surfaceValid=" + (surface != null && surface.isValid())
                            + ", size=" + decoderWidth + "x" + decoderHeight);
                    return;
                }

                // The old threads, already told to stop by handleCodecFailure, are interrupted and
                // joined before the codec is released.
                joinCodecThread(mEncodeThread);
                joinCodecThread(mDecodeThread);
                mEncodeThread = null;
                mDecodeThread = null;

                releaseCodecQuietly();
                // Clearing removes the stop frame left by handleCodecFailure, which would
                // otherwise end the new EncodeThread on its first take.
                frame_queue.clear();
                resetPlaybackClock();
                frameSeq = 0;
                hasReceivedSPSPPS = false;
                isFirstFrameRendered = false;
                resetTraceCounters();
                resetFpsStats();
                avResyncLastActionMs = 0L;
                resetAvResyncState();

                mediaCodec = MediaCodec.createDecoderByType(decoderMimeType);
                decoderName = mediaCodec.getName() == null ? "unknown" : mediaCodec.getName();
                mediaFormat = MediaFormat.createVideoFormat(decoderMimeType, decoderWidth, decoderHeight);
                applyDecoderFormatProfile(mediaFormat, decoderName);
                mediaCodec.configure(mediaFormat, surface, null, 0);
                mediaCodec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                mediaCodec.start();

                codecFaulted.set(false);
                isPlaying.set(true);
                startupTraceStartMs = SystemClock.elapsedRealtime();

                // Replay runs after the codec has started and before the threads start. The cached
                // key frames are therefore the first input the new EncodeThread submits, and the
                // gate they reopen lets live non-key frames through at once.
                int replayCount = replayRecoveryKeyFrames();
                mEncodeThread = new EncodeThread("EncodeThread_AirPlay_40FPS");
                mDecodeThread = new DecodeThread("DecodeThread_AirPlay_40FPS");
                mEncodeThread.start();
                mDecodeThread.start();

                PluginLogger.e(TAG, "BLACK_SCREEN_TRACE codec recovery success"
                        + ", stage=" + stage
                        + ", decoder=" + decoderName
                        + ", size=" + decoderWidth + "x" + decoderHeight
                        + ", replayKeyFrames=" + replayCount);
            } catch (Exception e) {
                PluginLogger.e(TAG, "BLACK_SCREEN_TRACE codec recovery failed"
                        + ", stage=" + stage
                        + ", decoder=" + decoderName, e);
                codecFaulted.set(true);
                isPlaying.set(false);
            } finally {
                codecRecovering.set(false);
            }
        }
    }

    /**
     * Interrupts the thread and waits up to one second; a thread still alive after the wait is
     * only logged. The current thread is skipped so it never waits on itself.
     */
    private void joinCodecThread(Thread thread) {
        if (thread == null || thread == Thread.currentThread()) {
            return;
        }
        thread.interrupt();
        try {
            thread.join(CODEC_THREAD_JOIN_TIMEOUT_MS);
            if (thread.isAlive()) {
                PluginLogger.w(TAG, "Codec thread still alive after join: " + thread.getName());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void resetNetworkStatus() {
        PluginLogger.d(TAG, "Network status reset");
    }

    /**
     * Decides, per output frame, whether video lags audio enough to flush. It returns none and
     * closes any sustain window when the feature is off, no frame has been rendered yet, there is
     * no audio clock, either PTS is not positive, or the lag is under 220 ms. Lag of 450 ms or
     * more triggers at once, while lag from 220 to 450 ms must last 1200 ms. Both are blocked for
     * 4000 ms after the last resync, and video ahead of audio is never acted on here.
     */
    private HardResyncDecision evaluateHardAvResync(long videoPtsUs) {
        if (!enableAudioVideoHardResync || !isFirstFrameRendered) {
            resetAvResyncState();
            return HardResyncDecision.none();
        }
        AudioClockProvider provider = audioClockProvider;
        if (provider == null || videoPtsUs <= 0L) {
            resetAvResyncState();
            return HardResyncDecision.none();
        }
        long audioPtsUs = provider.getCurrentAudioPtsUs();
        if (audioPtsUs <= 0L) {
            resetAvResyncState();
            return HardResyncDecision.none();
        }

        // driftUs is negative when video lags, so the logs show lag as a negative drift; the
        // decisions use videoLagUs.
        long driftUs = videoPtsUs - audioPtsUs;
        // 仅处理“视频太旧”场景，视频超前音频由渲染等待逻辑处理。
        long videoLagUs = audioPtsUs - videoPtsUs;
        if (videoLagUs < AV_HARD_RESYNC_DRIFT_US) {
            resetAvResyncState();
            return HardResyncDecision.none();
        }

        long nowMs = SystemClock.elapsedRealtime();
        if (avResyncLastLogMs == 0L || nowMs - avResyncLastLogMs >= ERROR_LOG_INTERVAL_MS) {
            avResyncLastLogMs = nowMs;
            PluginLogger.w(TAG, "airplay_hw check driftMs=" + (driftUs / 1000)
                    + ", audioPtsMs=" + (audioPtsUs / 1000)
                    + ", videoPtsMs=" + (videoPtsUs / 1000)
                    + ", queueSize=" + frame_queue.size()
                    + ", codecQueued=" + traceCodecQueueSuccessCount
                    + ", outputReleased=" + traceOutputReleaseCount);
        }

        boolean cooldownActive = avResyncLastActionMs != 0L
                && nowMs - avResyncLastActionMs < AV_HARD_RESYNC_COOLDOWN_MS;
        long sinceLastActionMs = avResyncLastActionMs == 0L ? Long.MAX_VALUE : nowMs - avResyncLastActionMs;
        // Example: audio at 10,000,000 and video at 9,700,000 give a lag of 300,000, which opens a
        // sustain window. If frames keep lagging by 220,000 or more for the next 1,200 ms, the
        // sustained trigger fires.
        if (videoLagUs >= AV_HARD_RESYNC_IMMEDIATE_DRIFT_US) {
            if (cooldownActive) {
                PluginLogger.w(TAG, "airplay_hw immediate skipped by cooldown"
                        + " driftMs=" + (driftUs / 1000)
                        + ", cooldownLeftMs=" + (AV_HARD_RESYNC_COOLDOWN_MS - sinceLastActionMs));
                return HardResyncDecision.none();
            }
            return HardResyncDecision.trigger("immediate", driftUs, audioPtsUs, videoPtsUs);
        }

        // 持续高漂移：先记锚点，等待 1.2s 确认（避免单次抖动误判）。
        if (avResyncPendingStartMs == 0L) {
            avResyncPendingStartMs = nowMs;
            return HardResyncDecision.none();
        }

        long pendingMs = nowMs - avResyncPendingStartMs;
        if (pendingMs < AV_HARD_RESYNC_SUSTAIN_MS) {
            return HardResyncDecision.none();
        }

        if (cooldownActive) {
            PluginLogger.w(TAG, "airplay_hw sustained skipped by cooldown"
                    + " driftMs=" + (driftUs / 1000)
                    + ", pendingMs=" + pendingMs
                    + ", cooldownLeftMs=" + (AV_HARD_RESYNC_COOLDOWN_MS - sinceLastActionMs));
            return HardResyncDecision.none();
        }
        return HardResyncDecision.trigger("sustained", driftUs, audioPtsUs, videoPtsUs);
    }

    /**
     * Flushes the codec, discarding all pending input and output, then closes the key-frame gate
     * and drops queued frames and the playback clock. Rendering therefore restarts at the next key
     * frame with a new PTS base. The cooldown starts even when the flush fails, and an
     * IllegalStateException from the flush goes to fault recovery. Nothing happens while paused or
     * without a codec.
     */
    private void performHardAvResync(HardResyncDecision decision) {
        if (mediaCodec == null || !isPlaying.get()) {
            return;
        }
        long nowMs = SystemClock.elapsedRealtime();
        avResyncLastActionMs = nowMs;
        resetAvResyncState();
        PluginLogger.w(TAG, "airplay_hw trigger reason=" + decision.reason
                + ", driftMs=" + (decision.driftUs / 1000)
                + ", audioPtsMs=" + (decision.audioPtsUs / 1000)
                + ", videoPtsMs=" + (decision.videoPtsUs / 1000)
                + ", queueSize=" + frame_queue.size()
                + ", codecQueued=" + traceCodecQueueSuccessCount
                + ", outputReleased=" + traceOutputReleaseCount);

        try {
            // 只重置视频解码器状态，给下一段持续流一个干净起点。
            mediaCodec.flush();
            hasReceivedSPSPPS = false;
            frame_queue.clear();
            resetPlaybackClock();
            traceLastOutputReleaseUs = 0L;
            PluginLogger.w(TAG, "airplay_hw success reason=" + decision.reason
                    + ", queueSize=" + frame_queue.size());
        } catch (IllegalStateException e) {
            PluginLogger.e(TAG, "airplay_hw flush failed: codec illegal state", e);
            handleCodecFailure("av_resync_" + decision.reason);
        } catch (Exception e) {
            PluginLogger.e(TAG, "airplay_hw flush failed", e);
        }
    }

    /**
     * Also zeroes consecutiveCodecQueueFailCount, so a new codec generation starts with the normal
     * input drop thresholds.
     */
    private void resetTraceCounters() {
        traceInputOfferCount = 0;
        traceInputDropBeforeKeyCount = 0;
        traceInputQueueFullDropCount = 0;
        traceInputKeyFrameCount = 0;
        traceCodecQueueSuccessCount = 0;
        traceCodecQueueFailCount = 0;
        traceOutputReleaseCount = 0;
        traceOutputTryAgainCount = 0;
        traceLastInputLogMs = 0;
        traceLastOutputLogMs = 0;
        traceLastGateLogMs = 0;
        traceLastOutputReleaseUs = 0;
        traceLastRecoverMs = 0;
        traceLastInputPtsUs = -1;
        traceLastInputWallMs = 0;
        traceLastInputGapWarnMs = 0;
        traceLastQueuePressureWarnMs = 0;
        traceLastRenderGapWarnMs = 0;
        consecutiveCodecQueueFailCount = 0;
    }

    /**
     * Rebuilds an OMX.MS. decoder when, 1200 ms or more after startup, it has accepted 8 or more
     * input frames with the gate open but rendered none. Every guard must pass, including playing,
     * no recovery under way and a valid surface. Example: 10 frames submitted and 1300 ms elapsed
     * with zero rendered frames triggers it, while 1100 ms does not.
     */
    private void tryRecoverMsFirstFrameNoOutput() {
        if (!isMsAvcDecoder(decoderName)
                || firstFrameRecoveryTriggered
                || isFirstFrameRendered
                || !isPlaying.get()
                || codecFaulted.get()
                || codecRecovering.get()
                || !hasReceivedSPSPPS
                || traceOutputReleaseCount > 0
                || traceCodecQueueSuccessCount < MS_FIRST_FRAME_NO_OUTPUT_MIN_QUEUED
                || startupTraceStartMs <= 0
                || surface == null
                || !surface.isValid()) {
            return;
        }
        long nowMs = SystemClock.elapsedRealtime();
        long costMs = nowMs - startupTraceStartMs;
        if (costMs < MS_FIRST_FRAME_NO_OUTPUT_RECOVERY_MS) {
            return;
        }
        firstFrameRecoveryTriggered = true;
        PluginLogger.e(TAG, "BLACK_SCREEN_TRACE MS first frame no output -> rebuild codec"
                + ", costMs=" + costMs
                + ", decoder=" + decoderName
                + ", codecQueued=" + traceCodecQueueSuccessCount
                + ", codecQueueFail=" + traceCodecQueueFailCount
                + ", outputReleased=" + traceOutputReleaseCount
                + ", outputTryAgain=" + traceOutputTryAgainCount
                + ", queueSize=" + frame_queue.size()
                + ", gate=" + hasReceivedSPSPPS);
        handleCodecFailure("ms_first_frame_no_output");
    }

    private void traceLogInputStats(String stage, EncodeFrame frame) {
        long nowMs = SystemClock.elapsedRealtime();
        if (traceLastInputLogMs != 0 && nowMs - traceLastInputLogMs < TRACE_LOG_INTERVAL_MS) {
            return;
        }
        traceLastInputLogMs = nowMs;
        PluginLogger.i(TAG, "input[" + stage + "] offer=" + traceInputOfferCount
                + ", key=" + traceInputKeyFrameCount
                + ", dropBeforeKey=" + traceInputDropBeforeKeyCount
                + ", dropQueueFull=" + traceInputQueueFullDropCount
                + ", frameNo=" + (frame == null ? -1 : frame.no)
                + ", frameLen=" + (frame == null ? -1 : frame.length)
                + ", gate=" + hasReceivedSPSPPS
                + ", queueSize=" + frame_queue.size()
                + ", queueCap=" + FRAME_QUEUE_CAPACITY
                + ", codecQueued=" + traceCodecQueueSuccessCount
                + ", codecQueueFail=" + traceCodecQueueFailCount);
    }

    private void traceLogOutputStats(String stage) {
        long nowMs = SystemClock.elapsedRealtime();
        if (traceLastOutputLogMs != 0 && nowMs - traceLastOutputLogMs < TRACE_LOG_INTERVAL_MS) {
            return;
        }
        traceLastOutputLogMs = nowMs;
    }

    private void traceLogGateState(String stage) {
        long nowMs = SystemClock.elapsedRealtime();
        if (traceLastGateLogMs != 0 && nowMs - traceLastGateLogMs < TRACE_LOG_INTERVAL_MS) {
            return;
        }
        traceLastGateLogMs = nowMs;
        PluginLogger.i(TAG, "gate[" + stage + "] gate=" + hasReceivedSPSPPS
                + ", firstFrame=" + isFirstFrameRendered
                + ", keyCount=" + traceInputKeyFrameCount
                + ", dropBeforeKey=" + traceInputDropBeforeKeyCount
                + ", queueSize=" + frame_queue.size());
    }

    private void traceLogRenderStallIfNeeded() {
    }

    private void tryRecoverFromStall() {
        if (mediaCodec == null || !isPlaying.get()) {
            return;
        }
        long nowMs = SystemClock.elapsedRealtime();
        if (nowMs - traceLastRecoverMs < TRACE_LOG_INTERVAL_MS) {
            return;
        }
        if (frame_queue.isEmpty()) {
            return;
        }
        traceLastRecoverMs = nowMs;
        try {
            PluginLogger.w(TAG, "stall detected -> flush codec for recovery");
            mediaCodec.flush();
            hasReceivedSPSPPS = false;
            frame_queue.clear();
            resetPlaybackClock();
            traceLastOutputReleaseUs = 0;
        } catch (IllegalStateException ise) {
            PluginLogger.e(TAG, "codec flush failed while recovering stall", ise);
            handleCodecFailure("flush_recover");
        } catch (Exception e) {
            PluginLogger.e(TAG, "unknown error while recovering stall", e);
        }
    }

    private void traceLogSummary(String stage) {
        PluginLogger.i(TAG, "summary[" + stage + "] inputOffer=" + traceInputOfferCount
                + ", inputKey=" + traceInputKeyFrameCount
                + ", dropBeforeKey=" + traceInputDropBeforeKeyCount
                + ", dropQueueFull=" + traceInputQueueFullDropCount
                + ", codecQueued=" + traceCodecQueueSuccessCount
                + ", codecQueueFail=" + traceCodecQueueFailCount
                + ", outputReleased=" + traceOutputReleaseCount
                + ", outputTryAgain=" + traceOutputTryAgainCount
                + ", maxQueueInWindow=" + fpsWindowMaxQueueSize
                + ", firstFrame=" + isFirstFrameRendered
                + ", gate=" + hasReceivedSPSPPS);
    }

    /**
     * Returns how many milliseconds to hold an output frame so that PTS advance in step with the
     * monotonic clock. The first call after a clock reset anchors the base so that this frame is
     * due now; for example, PTS 40,000 at now 10,040,000 gives a base of 10,000,000. With that
     * base, PTS 50,000 at now 10,020,000 gives 30 ms, and at now 10,048,500 the 1,500 us left give
     * 0. Other delays are truncated to whole milliseconds with a minimum of 1, and late frames get
     * 0.
     */
    private long computeRenderDelayMs(long ptsUs) {
        long renderPtsUs = Math.max(0L, ptsUs);
        long nowUs = SystemClock.elapsedRealtimeNanos() / 1_000L;
        if (renderClockBaseMonoUs < 0L) {
            renderClockBaseMonoUs = nowUs - renderPtsUs;
            return 0L;
        }
        long scheduledUs = renderClockBaseMonoUs + renderPtsUs;
        long delayUs = scheduledUs - nowUs;
        if (delayUs <= 2_000L) { // 小于等于2ms直接送显，避免额外 wait 开销
            return 0L;
        }
        return Math.max(1L, delayUs / 1_000L);
    }

    /**
     * Tracks gaps in arrival time and in raw source timestamps before normalization. A
     * non-positive PTS leaves the previous timestamp in place and disables the PTS gap for that
     * frame. Example: a frame arriving 150 ms after the previous one logs a wall gap even if its
     * timestamp advanced only 25,000; warnings are limited to one per second.
     */
    private void traceLogInputGapIfNeeded(long ptsUs) {
        long nowMs = SystemClock.elapsedRealtime();
        long wallGapMs = traceLastInputWallMs <= 0L ? -1L : (nowMs - traceLastInputWallMs);
        long ptsGapUs = (traceLastInputPtsUs <= 0L || ptsUs <= 0L) ? -1L : (ptsUs - traceLastInputPtsUs);
        traceLastInputWallMs = nowMs;
        if (ptsUs > 0L) {
            traceLastInputPtsUs = ptsUs;
        }
        boolean wallAbnormal = wallGapMs > INPUT_WALL_GAP_WARN_MS;
        boolean ptsAbnormal = ptsGapUs > INPUT_PTS_GAP_WARN_US;
        if (!wallAbnormal && !ptsAbnormal) {
            return;
        }
        if (traceLastInputGapWarnMs != 0 && nowMs - traceLastInputGapWarnMs < TRACE_LOG_INTERVAL_MS) {
            return;
        }
        traceLastInputGapWarnMs = nowMs;
        PluginLogger.w(TAG, "jank[input_gap] wallGapMs=" + wallGapMs
                + ", ptsGapUs=" + ptsGapUs
                + ", queueSize=" + frame_queue.size()
                + ", inputOffer=" + traceInputOfferCount
                + ", codecQueued=" + traceCodecQueueSuccessCount
                + ", outputReleased=" + traceOutputReleaseCount);
    }

    /**
     * Records the peak queue depth of the window for the FPS log, then warns at 34 or more queued
     * frames, at most once per second, sharing its throttle with the drop warning.
     */
    private void traceLogQueuePressureIfNeeded() {
        int queueSize = frame_queue.size();
        synchronized (fpsStatsLock) {
            if (queueSize > fpsWindowMaxQueueSize) {
                fpsWindowMaxQueueSize = queueSize;
            }
        }
        // 队列持续高位意味着“接收快于渲染”，先给卡顿预警。
        int warnThreshold = FRAME_QUEUE_CAPACITY - 6;
        if (queueSize < warnThreshold) {
            return;
        }
        long nowMs = SystemClock.elapsedRealtime();
        if (traceLastQueuePressureWarnMs != 0 && nowMs - traceLastQueuePressureWarnMs < TRACE_LOG_INTERVAL_MS) {
            return;
        }
        traceLastQueuePressureWarnMs = nowMs;
        PluginLogger.w(TAG, "jank[queue_pressure] queueSize=" + queueSize + "/" + FRAME_QUEUE_CAPACITY
                + ", inputOffer=" + traceInputOfferCount
                + ", codecQueued=" + traceCodecQueueSuccessCount
                + ", codecQueueFail=" + traceCodecQueueFailCount
                + ", outputReleased=" + traceOutputReleaseCount
                + ", outputTryAgain=" + traceOutputTryAgainCount);
    }

    private void traceLogRenderGapIfNeeded(long releaseGapUs) {
        if (releaseGapUs <= RENDER_GAP_JANK_WARN_US) {
            return;
        }
        long nowMs = SystemClock.elapsedRealtime();
        if (traceLastRenderGapWarnMs != 0 && nowMs - traceLastRenderGapWarnMs < TRACE_LOG_INTERVAL_MS) {
            return;
        }
        traceLastRenderGapWarnMs = nowMs;
        PluginLogger.w(TAG, "jank[render_gap] gapUs=" + releaseGapUs
                + ", queueSize=" + frame_queue.size()
                + ", inputOffer=" + traceInputOfferCount
                + ", codecQueued=" + traceCodecQueueSuccessCount
                + ", codecQueueFail=" + traceCodecQueueFailCount
                + ", outputReleased=" + traceOutputReleaseCount
                + ", outputTryAgain=" + traceOutputTryAgainCount);
    }

    /**
     * Like the decode and render hooks, counts under fpsStatsLock and may close the current
     * one-second window.
     */
    private void onFrameReceivedForFps() {
        synchronized (fpsStatsLock) {
            fpsRecvCount++;
            logFrameFpsIfNeededLocked();
        }
    }

    private void onFrameDecodedForFps() {
        synchronized (fpsStatsLock) {
            // 统计渲染线程从解码器取到的输出帧数（解码输出吞吐）。
            fpsDecodeCount++;
            logFrameFpsIfNeededLocked();
        }
    }

    private void onFrameRenderedForFps() {
        synchronized (fpsStatsLock) {
            fpsRenderCount++;
            logFrameFpsIfNeededLocked();
        }
    }

    /**
     * Must be called with fpsStatsLock held. The first event only opens the window; once 1000 ms
     * or more have passed, rates are computed over the actual elapsed time and the counters
     * restart. Example: a 1,250 ms window with 50 received, 45 decoded and 44 rendered gives 40.0,
     * 36.0 and 35.2 fps. Since 40 exceeds 36 + 3, the bottleneck reads decode_stage, and the 4.8
     * fps receive-to-render gap stays under the 5 fps warning.
     */
    private void logFrameFpsIfNeededLocked() {
        long nowMs = SystemClock.elapsedRealtime();
        if (fpsWindowStartMs == 0) {
            fpsWindowStartMs = nowMs;
            return;
        }
        long deltaMs = nowMs - fpsWindowStartMs;
        if (deltaMs < 1000) {
            return;
        }
        float seconds = deltaMs / 1000f;
        // 三段聚合输出：recv(App) / dec(Codec) / rdr(Surface) 任一阶段下降即可立即看到。
        float recvFps = fpsRecvCount / seconds;
        float decFps = fpsDecodeCount / seconds;
        float rdrFps = fpsRenderCount / seconds;
        // 帧缺口：recv-dec 表示疑似解码阶段丢帧，dec-rdr 表示渲染消费慢于解码。
        long recvDecodeGap = Math.max(0L, fpsRecvCount - fpsDecodeCount);
        long decodeRenderGap = Math.max(0L, fpsDecodeCount - fpsRenderCount);
        // recv - render 帧率差，用于一眼识别丢帧区间。
        float recvRenderFpsGap = recvFps - rdrFps;
        // 瓶颈标注：先看接收是否不够，再看解码是否落后于接收，再看渲染是否落后于解码。
        String bottleneck;
        if (recvFps < 25f) {
            // 输入源本身供帧不足（接收帧率过低）。
            bottleneck = "upstream_input";
        } else if (recvFps > decFps + 3f) {
            // 接收到解码已明显有 gap，说明 codec 没跟上接收节奏。
            bottleneck = "decode_stage";
        } else if (decFps > rdrFps + 3f) {
            // 解码 <-> 渲染有 gap，说明 Surface 消费受限。
            bottleneck = "render_stage";
        } else {
            bottleneck = "none_or_minor";
        }

        // 每秒输出一条总日志（便于关联 queue 与输出计数）。
        PluginLogger.e(TAG, "FPS_1S_AVG recv=" + String.format(Locale.US, "%.1f", recvFps)
                + ", decode=" + String.format(Locale.US, "%.1f", decFps)
                + ", render=" + String.format(Locale.US, "%.1f", rdrFps)
                + ", recvDecodeGapCnt=" + recvDecodeGap
                + ", decodeRenderGapCnt=" + decodeRenderGap
                + ", recvRenderFpsGap=" + String.format(Locale.US, "%.1f", recvRenderFpsGap)
                + ", likelyBottleneck=" + bottleneck
                + ", windowMs=" + deltaMs
                + ", queueSize=" + frame_queue.size()
                + ", maxQueueInWindow=" + fpsWindowMaxQueueSize
                + ", firstFrame=" + isFirstFrameRendered
                + ", gate=" + hasReceivedSPSPPS);

        // 若接收-渲染差值很大，额外告警。
        if (recvRenderFpsGap >= FPS_DROP_WARN_THRESHOLD) {
            PluginLogger.w(TAG, "jank[fps_drop] recv=" + String.format(Locale.US, "%.1f", recvFps)
                    + ", decode=" + String.format(Locale.US, "%.1f", decFps)
                    + ", render=" + String.format(Locale.US, "%.1f", rdrFps)
                    + ", recvDecodeGapCnt=" + recvDecodeGap
                    + ", decodeRenderGapCnt=" + decodeRenderGap
                    + ", maxQueueInWindow=" + fpsWindowMaxQueueSize
                    + ", likelyBottleneck=" + bottleneck);
        }

        // The overlay string changes only here and in resetFpsStats, so getLatestFpsOverlay shows
        // the last closed window until the next one closes.
        latestFpsOverlay = "rec=" + String.format(Locale.US, "%.1f", recvFps)
                + " dec=" + String.format(Locale.US, "%.1f", decFps);

        fpsWindowStartMs = nowMs;
        fpsRecvCount = 0;
        fpsDecodeCount = 0;
        fpsRenderCount = 0;
        // The peak depth of the new window starts from the current depth rather than 0.
        fpsWindowMaxQueueSize = frame_queue.size();
    }

    private void resetFpsStats() {
        synchronized (fpsStatsLock) {
            fpsWindowStartMs = 0;
            fpsRecvCount = 0;
            fpsDecodeCount = 0;
            fpsRenderCount = 0;
            fpsWindowMaxQueueSize = 0;
            latestFpsOverlay = "rec=0.0 dec=0.0";
        }
    }

    // 编码帧数据（length == -1 表示停止帧）
    private static class EncodeFrame {
        /**
         * May be longer than length when taken from the pool. It is set to null once recycled, so
         * the same array is never pooled twice.
         */
        public byte[] data;
        public int length;
        /**
         * Source timestamp as passed to putEncodeFrame; it is normalized only at submission.
         */
        public long pts;
        /**
         * Sequence number from frameSeq, or -1 for recovery cache entries.
         */
        public long no;
        /**
         * Set for parameter sets only (SPS/PPS, or VPS/SPS/PPS for HEVC); these may be flagged as
         * codec config at submission.
         */
        public boolean isSPSPPS;
        public boolean isKeyFrame;
    }

    /**
     * Immutable result of evaluateHardAvResync. none() carries no action, while trigger() carries
     * the reason and the PTS values that performHardAvResync logs.
     */
    private static final class HardResyncDecision {
        final boolean shouldResync;
        final String reason;
        final long driftUs;
        final long audioPtsUs;
        final long videoPtsUs;

        private HardResyncDecision(boolean shouldResync, String reason, long driftUs, long audioPtsUs, long videoPtsUs) {
            this.shouldResync = shouldResync;
            this.reason = reason;
            this.driftUs = driftUs;
            this.audioPtsUs = audioPtsUs;
            this.videoPtsUs = videoPtsUs;
        }

        static HardResyncDecision none() {
            return new HardResyncDecision(false, "", 0L, 0L, 0L);
        }

        static HardResyncDecision trigger(String reason, long driftUs, long audioPtsUs, long videoPtsUs) {
            return new HardResyncDecision(true, reason, driftUs, audioPtsUs, videoPtsUs);
        }
    }

    /**
     * Drains codec output for as long as isPlaying holds, calling renderFrameToScreen in a loop;
     * input is left entirely to the EncodeThread.
     */
    private class DecodeThread extends Thread {
        public DecodeThread(String name) {
            super(name);
            setDaemon(false);
        }

        @Override
        public void run() {
            // setThreadPriority without a thread id applies to the calling thread, which here is
            // this worker.
            android.os.Process.setThreadPriority(DECODE_THREAD_PRI);

            while (isPlaying.get()) {
                // 解码线程只消费解码输出并渲染，输入由编码线程负责，
                // 避免输入与输出互相等待导致的卡顿。
                renderFrameToScreen();
            }

            PluginLogger.d(TAG, "DecodeThread exit, 40fps rendering stopped");
        }
    }

    /**
     * Despite its name, this thread fills codec input. It takes frames off frame_queue in order
     * and submits each one through putFrameToDecoder, exiting on a stop frame, on an interrupt, or
     * when isPlaying is false at the top of the loop.
     */
    private class EncodeThread extends Thread {
        public EncodeThread(String name) {
            super(name);
            setDaemon(false);
        }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(ENCODE_THREAD_PRI);
            try {
                while (isPlaying.get()) {
                    // take blocks while the queue is empty; an interrupt from stop, play or a
                    // rebuild ends the thread through the catch below.
                    EncodeFrame frame = frame_queue.take();
                    if (frame.length == -1) {
                        PluginLogger.d(TAG, "EncodeThread receive stop frame, exit");
                        return;
                    }
                    // 只负责往 codec 输入侧喂帧，渲染侧负责消费输出并按 PTS 释放。
                    try {
                        putFrameToDecoder(frame);
                    } finally {
                        // 帧处理完后回收，实现缓冲池循环利用（减少GC）
                        recycleFrameBuffer(frame.data);
                        frame.data = null; // 防止重复回收
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                PluginLogger.d(TAG, "EncodeThread interrupted, exit");
            } catch (Exception e) {
                PluginLogger.e(TAG, "EncodeThread error", e);
            }
        }
    }
}
