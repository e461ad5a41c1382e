/*
 * Plays raw PCM audio by queuing copied chunks in a bounded queue that a dedicated high-priority
 * thread drains into a streaming AudioTrack. start() tears down any previous thread and starts a
 * new one. putEncodeFrame enqueues from the caller's thread and drops the oldest entries when the
 * queue is full. stop() sends an exit event, interrupts the thread and waits for it. play/pause
 * only decide whether dequeued chunks are written or discarded. After each write with a positive
 * pts the thread records the chunk's start and end pts and when it was written, which
 * getEstimatedCurrentPlaybackPtsUs uses to estimate the position being heard.
 */
package ixvatra.plugin.dlna.yr.ariplay.view.player;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

import ixvatra.plugin.dlna.general.internal.dradelor.sdk.supoort.plugin.hlog.PluginLogger;
import ixvatra.plugin.dlna.yr.utils.LowEndDeviceUtils;

public final class AudioPlayer {
    private static final String TAG = "airplay_hw";
    private static final String DIAG = "[diag]";
    private static final long DIAG_LOG_INTERVAL_MS = 2000L;////日志戳的时间间隔

    /**
     * Current consumer thread; null means not started. Replaced on each start() and cleared by
     * stop().
     */
    private AudioEventExecutor audioEventExecutor;
    /**
     * Format the audio thread reads when it builds its AudioTrack, so changes through
     * setMediaFormat take effect at the next start(); computeAudioDurationUs reads them on every
     * write.
     */
    private int sampleRate = 44100;
    private int channels = AudioFormat.CHANNEL_IN_STEREO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * When false, the audio thread still takes chunks from the queue but throws them away instead
     * of writing them, so paused audio is not held for later.
     */
    private volatile boolean playing;
    private final int OP_AUDIO = 1;
    private final int OP_EXIT = 2;
    private Context mContext;

    /**
     * Diagnostic counters, volatile because caller threads and the audio thread share them: chunks
     * received, audio chunks dropped from a full queue, and chunks passed to AudioTrack.write
     * (counted even when the write returns an error).
     */
    private volatile long audioInputCount = 0L;
    private volatile long audioQueueDropCount = 0L;
    private volatile long audioWriteCount = 0L;


    private volatile long lastAudioInMs = 0L;//最近一次收到音频输入的时间戳，用于写日志
    private volatile long lastAudioWriteMs = 0L;
    /**
     * Separate throttle stamps for input-side and thread-side logs, so each log kind is limited to
     * one per DIAG_LOG_INTERVAL_MS independently of the other.
     */
    private volatile long lastAudioInLogMs = 0L;
    private volatile long lastAudioRunLogMs = 0L;//日志戳的上次run，用于写日志
    /**
     * Start and end pts in microseconds of the last written chunk with a known pts, and the
     * monotonic time in microseconds when its write returned; -1 means unknown, as after stop().
     */
    private volatile long lastWrittenAudioStartPtsUs = -1L;
    private volatile long lastWrittenAudioEndPtsUs = -1L;
    private volatile long lastWrittenAudioEndMonoUs = -1L;

    public boolean isStarted() {
        return audioEventExecutor != null;
    }

    public AudioPlayer(Context context) {
        this.mContext = context;
    }


    /**
     * Milliseconds since a SystemClock.elapsedRealtime stamp, or -1 when the stamp was never set.
     */
    private long elapsedSince(long tsMs) {
        if (tsMs <= 0) {
            return -1L;
        }
        return SystemClock.elapsedRealtime() - tsMs;
    }

    /**
     * 按时间间隔输出音频输入的诊断日志
     */
    private void logAudioInputIfNeeded(String reason, int queueSize, int queueCapacity) {
        // The throttle stamp starts at 0 and elapsedRealtime counts from boot, so the first call
        // logs.
        long nowMs = SystemClock.elapsedRealtime();
        if (nowMs - lastAudioInLogMs < DIAG_LOG_INTERVAL_MS) {
            return;
        }
        lastAudioInLogMs = nowMs;
        PluginLogger.i(TAG, DIAG + " input reason=" + reason +
                " in=" + audioInputCount +
                " write=" + audioWriteCount +
                " qSize=" + queueSize + "/" + queueCapacity +
                " qDrop=" + audioQueueDropCount +
                " inAgo=" + elapsedSince(lastAudioInMs) + "ms" +
                " writeAgo=" + elapsedSince(lastAudioWriteMs) + "ms" +
                " playing=" + playing +
                " started=" + isStarted());
    }

    private void logAudioRunIfNeeded(String reason, int queueSize, int queueCapacity) {
        long nowMs = SystemClock.elapsedRealtime();
        if (nowMs - lastAudioRunLogMs < DIAG_LOG_INTERVAL_MS) {
            return;
        }
        lastAudioRunLogMs = nowMs;
        PluginLogger.i(TAG, DIAG + " run reason=" + reason +
                " in=" + audioInputCount +
                " write=" + audioWriteCount +
                " qSize=" + queueSize + "/" + queueCapacity +
                " qDrop=" + audioQueueDropCount +
                " inAgo=" + elapsedSince(lastAudioInMs) + "ms" +
                " writeAgo=" + elapsedSince(lastAudioWriteMs) + "ms" +
                " playing=" + playing +
                " started=" + isStarted());
    }



    /**
     * Only stores the values; always returns true without checking them.
     */
    public boolean setMediaFormat(int sampleRate, int channels, int audioFormat) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.audioFormat = audioFormat;
        return true;
    }
    public boolean start() {
        // Stopping first ensures only one consumer thread and AudioTrack exist at a time.
        stop();

        audioEventExecutor = new AudioEventExecutor("audioTrack");
        audioEventExecutor.start();
        play();
        PluginLogger.i(TAG, DIAG + " start sampleRate=" + sampleRate +
                " channels=" + channels +
                " format=" + audioFormat);
        return true;
    }

    public void play() {
        playing = true;
    }

    public void pause() {
        playing = false;
    }

    /**
     * stopThread blocks for up to one second; resetting the pts stamps makes
     * getEstimatedCurrentPlaybackPtsUs return -1 until a new chunk is written.
     */
    public void stop() {
        if (audioEventExecutor != null) {
            audioEventExecutor.stopThread();
            audioEventExecutor = null;
        }

        pause();
        lastWrittenAudioStartPtsUs = -1L;
        lastWrittenAudioEndPtsUs = -1L;
        lastWrittenAudioEndMonoUs = -1L;
        PluginLogger.i(TAG, DIAG + " stop in=" + audioInputCount +
                " write=" + audioWriteCount +
                " qDrop=" + audioQueueDropCount);
    }

    /**
     * Reads the three stamps once into locals and assumes the last written chunk plays in real
     * time from the moment its write returned. With start 1,000,000, end 1,023,219 and 10,000 us
     * elapsed it returns 1,010,000; after 50,000 us it stops at the end pts 1,023,219. Returns -1
     * when no chunk with a known pts has been written since the last stop().
     */
    public long getEstimatedCurrentPlaybackPtsUs() {//获取播放出去的音频的时间戳
        long startPtsUs = lastWrittenAudioStartPtsUs;
        long endPtsUs = lastWrittenAudioEndPtsUs;
        long writtenAtUs = lastWrittenAudioEndMonoUs;
        if (startPtsUs < 0L || endPtsUs < 0L || writtenAtUs < 0L) {
            return -1L;
        }

        long elapsedUs = (SystemClock.elapsedRealtimeNanos() / 1000L) - writtenAtUs;
        if (elapsedUs < 0L) {
            elapsedUs = 0L;
        }
        long estimatedPtsUs = startPtsUs + elapsedUs;
        if (estimatedPtsUs > endPtsUs) {
            estimatedPtsUs = endPtsUs;
        }
        return Math.max(0L, estimatedPtsUs);
    }

    /**
     * The chunk is copied when the event is built, so the caller may reuse data after this
     * returns.
     */
    public void putEncodeFrame(byte[] data, int offset, int size, long pts) {


        // 这行放在判空之前，这样即使被拒绝，统计还是加上了
        audioInputCount++;
        lastAudioInMs = SystemClock.elapsedRealtime(); // 更新心跳

        // Read into a local so a concurrent stop() clearing the field cannot cause a null
        // dereference between the check and the calls.
        AudioEventExecutor executor = audioEventExecutor;
        if (executor != null) {
            executor.putEvent(new AudioEvent(OP_AUDIO, data, offset, size, pts));
            logAudioInputIfNeeded("enqueue", executor.getQueueSize(), executor.getQueueCapacity());
        } else {
            logAudioInputIfNeeded("executor_null", 0, 0);
        }
    }


    /**
     * Consumer thread that creates, feeds and releases the AudioTrack itself, so the track is used
     * only from this thread.
     */
    private class AudioEventExecutor extends Thread {
        private LinkedBlockingQueue<AudioEvent> eventQueue;
        private volatile boolean isRunning = true;

        /**
         * Queue bound; a different bound is chosen on devices LowEndDeviceUtils reports as
         * low-end.
         */
        private final int eventQueueCapacity = LowEndDeviceUtils.isLowEndDevice(mContext) ? 69 : 30;

        public AudioEventExecutor(String name) {
            super(name);
            this.eventQueue = new LinkedBlockingQueue<>(eventQueueCapacity);
        }

        /**
         * Never blocks the producer: when the queue is full it polls and discards the oldest
         * entries until the new event fits, so the newest audio is kept.
         */
        public void putEvent(AudioEvent event) {
            if(event == null || eventQueue == null) return;

            // 1. 优先尝试直接放入
            if (eventQueue.offer(event)) {
                return;
            }

            // 2. 队列满时，使用 while 循环强制丢弃旧数据，腾出空间
            while (!eventQueue.offer(event)) {
                AudioEvent dropped = eventQueue.poll();
                // 如果 poll 返回 null，说明队列刚被消费者取空了，那就可以 break
                if (dropped == null) {
                    break;
                }
                // Only dropped audio chunks count toward audioQueueDropCount.
                if (dropped.getOp() == OP_AUDIO) {
                    audioQueueDropCount++;
                }
            }
            logAudioInputIfNeeded("queue_full_drop_oldest", eventQueue.size(), eventQueueCapacity);
        }
        public int getQueueSize() {
            return eventQueue != null ? eventQueue.size() : 0;
        }

        public int getQueueCapacity() {
            return eventQueueCapacity;
        }

        /**
         * Maps the channel mask to a channel count: the two named constants directly, any other
         * mask by its number of set bits, one per channel position (a stereo output mask has two).
         */
        private int resolveChannelCount() {
            if (channels == AudioFormat.CHANNEL_OUT_MONO) {
                return 1;
            }
            if (channels == AudioFormat.CHANNEL_IN_STEREO) {
                return 2;
            }
            return Integer.bitCount(channels);
        }

        /**
         * 8-bit PCM is 1 byte, float is 4, and anything else, including 16-bit, is treated as 2.
         */
        private int resolveBytesPerSample() {
            if (audioFormat == AudioFormat.ENCODING_PCM_8BIT) {
                return 1;
            }
            if (audioFormat == AudioFormat.ENCODING_PCM_FLOAT) {
                return 4;
            }
            return 2;
        }

        /**
         * Duration of a PCM chunk from its byte size: 16-bit stereo at 44100 Hz makes 4-byte
         * frames, so 4096 bytes are 1024 frames and 1024 * 1,000,000 / 44100 = 23219 us after
         * integer division; a trailing partial frame is ignored and a non-positive sampleRate
         * gives 0.
         */
        private long computeAudioDurationUs(int size) {
            int effectiveChannels = Math.max(1, resolveChannelCount());
            int bytesPerSample = Math.max(1, resolveBytesPerSample());
            int bytesPerFrame = effectiveChannels * bytesPerSample;
            if (bytesPerFrame <= 0 || sampleRate <= 0) {
                return 0L;
            }
            long frames = Math.max(0L, size / bytesPerFrame);
            return frames * 1000000L / sampleRate;
        }


        @Override
        public void run() {
            // 提高线程优先级，避免被低优先级任务饿死
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            AudioTrack audioTrack = null;

            try {
                PluginLogger.i(TAG, "sampleRate:" + sampleRate);
                PluginLogger.i(TAG, "channels:" + channels);
                PluginLogger.i(TAG, "audioFormat:" + audioFormat);
                // 获取最小缓冲区大小
                int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channels, audioFormat);
                PluginLogger.i(TAG, "minBufferSize=" + minBufferSize);

                // API 26+ builds the track with media attributes and low-latency mode; older
                // versions use the stream-type constructor. Both use the minimum buffer size.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    audioTrack = new AudioTrack.Builder()
                            .setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                                    .build())
                            .setAudioFormat(new AudioFormat.Builder()
                                    .setEncoding(audioFormat)
                                    .setSampleRate(sampleRate)
                                    .setChannelMask(channels)
                                    .build())
                            .setTransferMode(AudioTrack.MODE_STREAM)
                            .setBufferSizeInBytes(minBufferSize)
                            // API 26+ 设置低延迟模式
                            .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                            .build();
                } else {
                    audioTrack = new AudioTrack(
                            AudioManager.STREAM_MUSIC,
                            sampleRate,
                            channels,
                            audioFormat,
                            minBufferSize,
                            AudioTrack.MODE_STREAM);
                }

                // 启动播放
                audioTrack.play();

                // Ends when stopThread clears isRunning and interrupts take(), or when an OP_EXIT
                // event is dequeued.
                while (isRunning) {
                    // 阻塞获取事件，安全中断
                    AudioEvent event = eventQueue.take();
                    if (event == null) continue;

                    if (event.getOp() == OP_AUDIO) {
                        if (playing) {
                            // 零拷贝写入
                            ByteBuffer buffer = ByteBuffer.wrap(event.getData());
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                // The event's array was allocated with exactly size bytes, so its
                                // capacity is the chunk length; WRITE_BLOCKING waits until
                                // AudioTrack has accepted all of it, which paces the loop to
                                // playback.
                                int ret = audioTrack.write(buffer, buffer.capacity(), AudioTrack.WRITE_BLOCKING);
                                if (ret < 0) {
                                    PluginLogger.w(TAG, DIAG + " write fail(ret=" + ret + ") pts=" + event.pts + " size=" + event.getSize());
                                }
                            } else {
                                int ret = audioTrack.write(event.getData(), 0, event.getSize());
                                if (ret < 0) {
                                    PluginLogger.w(TAG, DIAG + " write fail(ret=" + ret + ") size=" + event.getSize());
                                }
                            }
                            audioWriteCount++;
                            lastAudioWriteMs = SystemClock.elapsedRealtime();
                            // A pts of 0 or less is treated as unknown and leaves the previous
                            // estimate stamps unchanged.
                            long startPtsUs = event.pts > 0L ? event.pts : -1L;
                            long endPtsUs = startPtsUs >= 0L ? (startPtsUs + computeAudioDurationUs(event.getSize())) : -1L;
                            if (startPtsUs >= 0L && endPtsUs >= 0L) {
                                lastWrittenAudioStartPtsUs = startPtsUs;
                                lastWrittenAudioEndPtsUs = endPtsUs;
                                // The three stamps are set together right after the write returns;
                                // this monotonic time is where the playback estimate starts
                                // counting.
                                lastWrittenAudioEndMonoUs = SystemClock.elapsedRealtimeNanos() / 1000L;
                            }
                            logAudioRunIfNeeded("write_ok", eventQueue.size(), eventQueueCapacity);
                        }
                    } else if (event.getOp() == OP_EXIT) {
                        logAudioRunIfNeeded("op_exit", eventQueue.size(), eventQueueCapacity);
                        break;
                    }
                }
                // Leftover chunks are discarded; the next start() builds a new executor and queue.
                eventQueue.clear();

            } catch (InterruptedException e) {
                // Restores the interrupt flag, then falls through to finally so the track is still
                // released.
                Thread.currentThread().interrupt();
                PluginLogger.i(TAG, "AudioEventExecutor interrupted, exit");
            } catch (Exception e) {
                // Any other failure, such as AudioTrack construction rejecting the format, ends
                // the thread after logging; finally releases the track if one was built.
                PluginLogger.e(TAG, "Exception in AudioEventExecutor: " + e.getMessage(), e);
            } finally {
                // 彻底释放资源
                if (audioTrack != null) {
                    // stop throws on a track that never initialized; it is still released.
                    try {
                        audioTrack.stop();
                    } catch (IllegalStateException e) {
                        PluginLogger.w(TAG, "AudioTrack stop failed", e);
                    }
                    audioTrack.release();
                }
            }
        }

        /**
         * Queues OP_EXIT, clears isRunning and interrupts take(); if a blocking write is in
         * progress, the loop ends once it returns. join waits at most one second, so the caller
         * can return before the track is released.
         */
        public void stopThread() {
            putEvent(new AudioEvent(OP_EXIT));
            isRunning = false;
            interrupt(); // 中断循环中的 take()
            try {
                join(1000); // 等待线程结束
            } catch (InterruptedException e) {
                PluginLogger.e(TAG, "Interrupted while stopping thread: " + e.getMessage());
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * One queue entry: an audio chunk with its own copy of the bytes and its pts in microseconds,
     * or a control event with null data and size 0.
     */
    static class AudioEvent {
        private final byte[] data;
        private final int size;
        private final long pts;
        private final int op;

        public AudioEvent(int op, byte[] data, int offset, int size, long pts) {
            this.op = op;
            // Copying keeps the queued chunk unchanged if the caller reuses its buffer; arraycopy
            // throws if offset plus size runs past the end of data.
            this.data = new byte[size];
            this.size = size;
            this.pts = pts;
            System.arraycopy(data, offset, this.data, 0, size);
        }

        public AudioEvent(int op) {
            this.op = op;
            this.data = null;
            this.size = 0;
            this.pts = 0;
        }

        public int getOp() {
            return op;
        }

        public byte[] getData() {
            return data;
        }

        public int getSize() {
            return size;
        }
    }
}
