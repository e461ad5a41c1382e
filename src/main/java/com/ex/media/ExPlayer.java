/*
 * Represents one casting session. The constructor turns a client protocol string into a
 * MODEL_TYPE_ code and gives the object a random string id, while the numeric id passed in is kept
 * as playId. The object carries playback and audio-format state that callers set and read. It also
 * holds an EventListener hook for audio, mirror, HDMI and video playback events, and helpers that
 * dump raw H.264 bytes to external storage under video/<playId>.h264. stop hands the session to
 * ExPlayerManager.
 */
package com.ex.media;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

/**
 * 播放器播放类型
 */
public class ExPlayer {
    /**
     * These are the codes stored in model, and 9 is not among them. The constructor never yields
     * MODEL_TYPE_DLNA; only setModel can store it.
     */
    public static final int MODEL_TYPE_AIRPLAY = 1;  //AIRPLAY镜像
    public static final int MODEL_TYPE_MIRACAST = 2;  // MIRACAST镜像
    public static final int MODEL_TYPE_DLNA = 3;  //DLNA镜像
    public static final int MODEL_TYPE_USB_IOS = 4;  //iphone USB镜像
    public static final int MODEL_TYPE_USB_ANDROID = 5;  //android USB镜像
    public static final int MODEL_TYPE_AIRPLAY_URL = 6;  // AIRPLAY视频音频模式
    public static final int MODEL_TYPE_DLNA_URL = 7;   //dlna视频音频模式
    public static final int MODEL_TYPE_RTSP = 8;
    public static final int MODEL_TYPE_AIRPLAY_AUDIO = 10;   // airplay音频模式
    public static final int MODEL_TYPE_DLNA_PHOTO = 11;  // DLNA推送图片
    public static final int MODEL_TYPE_MIRACAST_PC = 12;  // MIRACAST PC镜像
    public static final int MODEL_TYPE_USB_DISPLAY_PC = 13;
    public static final int MODEL_TYPE_HDMI_IN = 14;
    public static final int MODEL_TYPE_DLNA_MUSIC = 15;

    /**
     * Audio-format defaults that stay in place until the setters replace them.
     */
    int bitsdep = 2;
    int channels = 12;
    int sampleRate = 44100;

    /**
     * Position and duration start at 0 and playStatus at -1. They change only through their
     * setters.
     */
    Integer currentPosition = 0;
    int duration = 0;
    int playStatus = -1;
    String agent = "";
    private String deviceName;
    /**
     * False until the first writedata2file call. The first write therefore truncates any old dump
     * for this playId, and later writes append.
     */
    protected boolean append=false;

    protected EventListener onEventListener;

    protected int model;

    /**
     * 32 hex characters: a random UUID with its dashes stripped. It is unique per object and
     * unrelated to playId.
     */
    public String id;

    /**
     * The int given to the constructor. It names the dump file.
     */
    protected int playId;

    protected String playIp;

    private boolean isCreated=false;
    protected boolean isPlayingAudio=false;
    protected boolean isDrop=false;

    /**
     * printFps keeps its one-second window start and its call count in these two fields.
     */
    private long startTime;

    private int videoTime;


    /**
     * The int parameter goes to playId, not to the String field id. The protocol must be non-null.
     * Checks run in order: exact "miracast"; then whether the string contains iPhone, iPad or Mac
     * anywhere; then the remaining exact names. Anything else leaves model at 0, which matches no
     * constant. For example, "iPhone12,1" becomes 1, and "miracast_pc" fails the first test and
     * becomes 12. The constructor also creates the video directory.
     */
    public ExPlayer(int id, String playIp, String protocol) {
        this.playIp = playIp;
        this.id = UUID.randomUUID().toString().replace("-", "");
        this.createDir();
        int model = 0;
        if (protocol.equals("miracast")) {
            model = MODEL_TYPE_MIRACAST;
        } else if (protocol.contains("iPhone") || protocol.contains("iPad") || protocol.contains("Mac")) {
            model = MODEL_TYPE_AIRPLAY;
        } else if (protocol.equals("usb_ios")) {
            model = MODEL_TYPE_USB_IOS;
        } else if (protocol.equals("usb_android")) {
            model = MODEL_TYPE_USB_ANDROID;
        } else if (protocol.equals("android")) {
            model = MODEL_TYPE_RTSP;
        } else if (protocol.equals("miracast_pc")) {
            model = MODEL_TYPE_MIRACAST_PC;
        } else if (protocol.equals("usb_display_pc")) {
            model = MODEL_TYPE_USB_DISPLAY_PC;
        } else if (protocol.equals("hdmi_in")) {
            model = MODEL_TYPE_HDMI_IN;
        } else if (protocol.equals("model_type_dlna_photo")) {
            model = MODEL_TYPE_DLNA_PHOTO;
        } else if (protocol.equals("model_type_dlna_music")) {
            model = MODEL_TYPE_DLNA_MUSIC;
        } else if (protocol.equals("model_type_dlna_url")) {
            model = MODEL_TYPE_DLNA_URL;
        } else if (protocol.equals("model_type_airplay_url")) {
            model = MODEL_TYPE_AIRPLAY_URL;
        } else if (protocol.equals("model_type_airplay_audio")) {
            model = MODEL_TYPE_AIRPLAY_AUDIO;
        }
        this.model = model;
        this.playId = id;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getBitsdep() {
        return bitsdep;
    }

    public void setBitsdep(int bitsdep) {
        this.bitsdep = bitsdep;
    }

    public int getChannels() {
        return channels;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void createDir(){
        // The result of mkdirs is ignored. If the directory cannot be made, later writes fail
        // inside writedata2file and only print a stack trace.
        String file_h264 = (Environment.getExternalStorageDirectory()+"/video");
        File dirFile = new File(file_h264);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
    }

    public void deleFile(){
        // Removes this session's dump file. If append is already true, the next write still opens
        // in append mode, which simply creates a new file.
        String h264_path = (Environment.getExternalStorageDirectory()+"/video/"+playId+".h264");
        File hfile= new File(h264_path);
        if(hfile.exists()){
            hfile.delete();
        }
    }

    /**
     * Opens the file, writes the first length bytes of nals, flushes and closes it on every call,
     * and logs the path at error level each time. Any exception, including a length larger than
     * the array, is caught and printed. append becomes true even after a failed first call.
     */
    public void writedata2file(byte[] nals, int length){

        try {
            String h264_path = (Environment.getExternalStorageDirectory()+"/video/"+playId+".h264");
            Log.e("h264","h264 file ="+h264_path);
            File h264f= new File(h264_path);
            //创建输出流
            FileOutputStream hfos=new FileOutputStream(h264f,append);
            try {
                hfos.write(nals, 0, length);
                hfos.flush();
            } finally {
                hfos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        append=true;
    }

    public void setOnEventListener(EventListener onEventListener) {
        this.onEventListener = onEventListener;
    }

    public int getPlayId() {
        return playId;
    }

    public String getPlayIp() {
        return playIp;
    }

    public int getModel() {
        return model;
    }

    public void setModel(int model) {
        this.model = model;
    }

    public Integer getCurrentPosition() {
        return currentPosition;
    }
    public void setCurrentPosition(Integer currentPosition) {
        this.currentPosition = currentPosition;
    }
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getAgent() {
        return agent;
    }

    public void setAgent(String agent) {
        this.agent = agent;
    }

    public int getPlayStatus() {
        return playStatus;
    }

    public void setPlayStatus(int playStatus) {

        this.playStatus = playStatus;
    }

    public EventListener getOnEventListener() {
        return onEventListener;
    }

    @Override
    public String toString() {
        return "ExPlayer{" +
                "id='" + id + '\'' +
                ", onEventListener=" + onEventListener +
                ", playId=" + playId +
                ", playIp='" + playIp + '\'' +
                ", append=" + append +
                ", isPlayingAudio=" + isPlayingAudio+
                ", isDrop=" + isDrop +
                ", startTime=" + startTime +
                ", videoTime=" + videoTime +
                '}';
    }

    public boolean isCreated() {
        return isCreated;
    }

    public void setCreated(boolean created) {
        Log.e("xia","create::"+created);
        isCreated = created;
    }


    public void stop() {
        // Passes this object to ExPlayerManager; no field here is changed.
        ExPlayerManager.stopExPlayer(this);
    }

    public boolean isPlayingAudio() {
        return isPlayingAudio;
    }

    public void setPlayingAudio(boolean playingAudio) {
        isPlayingAudio = playingAudio;
    }

    public boolean isDrop() {
        return isDrop;
    }

    public void setDrop(boolean drop) {
        isDrop = drop;
    }

    /**
     * Counts calls within a one-second window. The first call only sets startTime. Each call
     * within 1000 ms of the window start increments videoTime. The first call after more than 1000
     * ms resets the count to 0 and opens a new window. For example, calls at 0, 300, 600 and 1200
     * ms leave videoTime at 0, 1, 2, then 0. The count is exposed only through toString.
     */
    public void printFps(){
        long now = System.currentTimeMillis();
        if (startTime==0) {
            startTime = now;return;
        }
        long elapsed = now - startTime;
        if (elapsed > 1000) {
            videoTime = 0;
            startTime = now;
        } else {
            videoTime++;
        }
    }

    /**
     * Empty marker type. ExPlayerController.SessionHandler extends it with the handle and probe
     * callbacks.
     */
    public interface SessionListener {
    }

    /**
     * Passed whole to AirplayService.init. Fields the caller does not set keep the Java defaults
     * of null or 0.
     */
    public static class InitParameter {
        public String friendly_name;			/**< 设备名称 */
        public String password;					/**< 播放密码，可为空 */
        public String device_id;				/**< 设备id，可以为空，默认使用MAC地址替代 */
        public int framerate;					/**< 帧率 >*/
        public int airplay_flags;				/**<airplay 特殊控制*/
        public int republish_mode;				/**<republish 模式*/
        public int log_level;					/**<native层日志级别 */
        public int resolution_type;				/**<分辨率类型 */
        public int no_url_type;					/**<airplay no url and stop play 的使用*/
        public int white_list_mode;				/**<设置白名单模式*/
        public int use_oboe;                    //是否用oboe，只针对android
        public int     is_debug;                             //是否开启调试
    }

     /**
     * 基于Player的事件
     */
    public interface EventListener {
        int onConnectAudioPlayer(ExPlayer ExPlayerAgent, String url, String cookie, String user_agent);

        int onStartAudioPlayer(ExPlayer ExPlayerAgent, String url, String cookie, String user_agent);

        void onStopAudioPlayer(ExPlayer player);

        void onDisconnectAudioPlayer(ExPlayer ExPlayerAgent);

        void onNotifyAudioCodecInfo(ExPlayer player, int sample_rate, int channel_count, int bit_depth);

        int onAudioData(ExPlayer player, byte[] audio_buffer, int length, long ntp_time);

        //mirror
        int onStartMirrorPlayer(ExPlayer player, String urlStr, String userName, String passwd, int width, int height, int flags);

        int onMirrorVideoData(ExPlayer player, byte[] index, int length, long pts, int width, int height, int frameType);

        void onStopMirrorPlayer(ExPlayer player);

        void onNotifyMirrorAudioCodecInfo(ExPlayer player, int sample_rate, int channel_count, int bit_depth);

        int onMirrorAudioData(ExPlayer player, byte[] audio_buffer, int length, long ntp_time);

        void onRotateMirrorVideo(ExPlayer player, int width, int height, int flags);

        //hdmi
        int onStartHdmiInPlayer(ExPlayer player, String urlStr, String userName, String passwd, int width, int height, int flags);

        //video
        int onStartVideoPlayback(ExPlayer player, String url, String cookie, String user_agent);

        void onResumeVideoPlayback(ExPlayer player);

        void onPauseVideoPlayback(ExPlayer player);

        void onStopVideoPlayback(ExPlayer player);

        void onSetVolume(ExPlayer player, int vol);

        int onGetVolume(ExPlayer player);

        int onGetVideoPlayerStatus(ExPlayer player);

        int onGetVideoPositionMSec(ExPlayer player);

        int onGetVideoDurationMSec(ExPlayer player);

        void onSeekVideoBySec(ExPlayer player, long pos_sec);

        void onSetSpeedPlayback(ExPlayer player, float rate);

        void onRefreshTrackInfo(ExPlayer player, String title, String artist, String album);

        void onRefreshCoverArtFromBuffer(ExPlayer player, byte[] cover_buffer, int length);

        void onUpdateResolution(ExPlayer player, int width, int height);

        void onUpdateCursorPosition(ExPlayer player, int x, int y);

        void onError(ExPlayer ExPlayerAgent, int error);
    }
}
