/*
 * Coordinates the AirPlay and DLNA receivers for an app. It loads their native libraries, starts
 * each service, and records in per-service flags whether it is running, so renaming, IP filtering
 * and stopping reach only active services. Both services share one session handler, which hands
 * new players to the screen listener and answers capability probes with the frame rate and
 * resolution type given to initAirplay. The device id in ExPlayerManager is set by whichever
 * service starts successfully first, falling back to the Android id. A Java copy of the allowed
 * IPs is kept only after enableIPFilter(1) has created it.
 */
package com.ex.controller;

import android.content.Context;
import android.util.Log;

import com.ex.airplay.AirplayService;
import com.ex.dlna.DlnaService;
import com.ex.media.ExPlayer;
import com.ex.media.ExPlayerManager;
import com.ex.media.PlayerManager;
import com.ex.utils.ProtocolUtils;
import com.ex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ExPlayerController {
    protected Context context;
    private ErrorListener initErrorListener;
    private ScreenListener screenListener;
    private ViewReadyListener viewReadyListener;

    /**
     * isInitDlna and isInitAirplay are true only between a start that returned 0 and the matching
     * stop. The other methods check them before calling into a native service.
     */
    private boolean isInitDlna;
    private boolean isInitAirplay;
    private boolean isInitRtsp;
    private boolean isInitMiracast;

    private int abortTime;

    private String deviceName;
    private String mac;
    private int isDebug;
    /**
     * Handed to the native side through onProbePlayerAbility. Both stay 0 until initAirplay stores
     * the caller's values, so a DLNA-only setup probes as 0 and 0.
     */
    private int frameRate = 0;
    private int resolutionType = 0;

    public Context getContext() {
        return context;
    }

    public interface ErrorListener {
        void dlnaInitError(int result);

        void airplayInitError(int result);
    }

    public interface ScreenListener {
        void onScreenPlayId(ExPlayer player);

    }

    public interface ViewReadyListener {
        void onViewReady();
    }

    /**
     * What ExPlayerManager casts its session listener to: handle opens a player's session,
     * onProbePlayerAbility fills the frame rate and resolution type.
     */
    public interface SessionHandler extends ExPlayer.SessionListener {
        void handle(ExPlayer player);

        void onProbePlayerAbility(int[] info);
    }

    private SoLoaderAdapter soLoaderAdapter;

    /**
     * 设置soloader适配器
     * @param adapter
     */
    public void setSoLoaderAdapter(SoLoaderAdapter adapter) {
        // Must be set before initAirplay or initDlna to matter. Once it is set, each init loads
        // only its own library through it and skips loadLibrariesOnce.
        this.soLoaderAdapter = adapter;
    }

    /**
     * 加载新的so
     */
    public interface SoLoaderAdapter {
        /**
         * Receives the bare library name, "airplay" or "exdlna", in the form System.loadLibrary
         * takes.
         */
        void loadSo(String libName);
    }


    /**
     * Airplay、DLNA更新设备名称
     *
     * @param name
     */
    public void setDeviceName(String name) {
        republish(name);
    }

    /**
     * Airplay 更新密码
     *
     * @param password
     */
    public void setPassword(String password) {
        // Unlike the other AirPlay setters here, this one is not gated on isInitAirplay.
        PlayerManager.getInstance().setAirPlayPassword(password);
    }


    /**
     * Passes the same mode to each running service. Only a DLNA failure is reported, and it goes
     * through dlnaInitError even though DLNA already started.
     */
    public void enableIPFilter(int mode) {
        if (isInitAirplay) {
            AirplayService.setWhiteListMode(mode);
        }
        if (isInitDlna) {
            int result = DlnaService.EnableIPFilter(mode);
            if (result != 0 && initErrorListener != null) {
                initErrorListener.dlnaInitError(result);
            }
        }

        // Only mode 1 starts recording allowed IPs, and each call with 1 drops any list kept so
        // far. The DLNA version is updated only while DLNA runs.
        if (1 == mode) {
            if (isInitDlna) DlnaService.UpdateVersion();
            ipList = new ArrayList<String>();
        }
    }

    /**
     * 重置设备名字
     *
     * @param name
     */
    public void republish(String name) {
        // The name is stored even when neither service is running.
        deviceName = name;
        if (isInitAirplay) {
            PlayerManager.getInstance().setAirPlayDeviceName(name);
        }
        if (isInitDlna) {
            DlnaService.Republish(name);
        }
    }

    /**
     * 释放接收器
     *
     * @param context
     */
    public void unInit(Context context) {
        // Stops each running service and clears its flag. A second call does nothing, and either
        // service can be started again afterwards.
        if (isInitDlna) {
            DlnaService.StopDlnaService();
            isInitDlna = false;
        }
        if (isInitAirplay) {
            PlayerManager.getInstance().unInitAirPlay();
            isInitAirplay = false;
        }
    }


    /**
     * Null until enableIPFilter(1) is called. After that it holds the IPs added since that call,
     * in insertion order and with duplicates. getIpList returns this live list, not a copy.
     */
    List<String> ipList = null;

    /**
     * 只允许IP源
     *
     * @param ip
     */
    public void addAllowedIP(String ip) {
        if (isInitAirplay) {
            // The native AirPlay whitelist takes the address as the long produced by
            // Utils.ipv4ToHex, while DLNA takes the string.
            AirplayService.setWhiteList(Utils.ipv4ToHex(ip));
        }
        if (isInitDlna) {
            DlnaService.AddAllowIp(ip);
        }
        // Recorded even when no service is running, as long as mode 1 has created the list.
        if (ipList != null) {
            ipList.add(ip);
        }
    }

    /**
     * 移除IP
     *
     * @param ip
     */
    public void removeAllowedIP(String ip) {
        if (isInitAirplay) {

            // The native results here are only logged and never reach the error listener.
            int result = AirplayService.removeWhiteList(Utils.ipv4ToHex(ip));
            Log.d("controller", "airplay remove ip::" + result);

        }
        if (isInitDlna) {
            int result = DlnaService.RemoveAllowIp(ip);
            Log.d("controller", "dlna remove ip::" + result);
        }
        // List.remove(Object) drops only the first matching entry, so an IP added twice needs two
        // removals.
        if (ipList != null)
            ipList.remove(ip);
    }

    public List<String> getIpList() {
        return ipList;
    }


    /**
     * 是否打开播放SDK的日志
     *
     * @param isDebug
     */
    public void exPlayerEnableDebugger(boolean isDebug) {
        ExPlayerManager.setisDebug(isDebug);
    }

    /**
     * Shared by both services. initAirplay always installs it, while initDlna installs it only if
     * no listener is registered yet.
     */
    private ExPlayer.SessionListener sessionListener = new SessionHandler() {
        public void handle(ExPlayer player) {
            //do sth. init your display view
            if (screenListener != null) {
                // A player is marked created only when a screen listener is there to receive it;
                // without one it stays uncreated.
                player.setCreated(true);
                screenListener.onScreenPlayId(player);
            }
        }

        public void onProbePlayerAbility(int[] info) {
            // Writes into the caller's array, which needs at least two slots.
            info[0] = frameRate;
            info[1] = resolutionType;
        }
    };

    /**
     * 设置视频屏幕
     *
     * @param screenListener
     */
    public void setScreenListener(ScreenListener screenListener) {
        this.screenListener = screenListener;

    }

    /**
     * Airplay初始化
     *
     * @param context
     * @param mac
     * @param name
     * @param useOboe
     * @param frameRate
     * @param resolutionType
     * @param password
     * @param isDebug
     */
    public void initAirplay(Context context, final String mac, String name, int useOboe, int frameRate, int resolutionType, String password, int isDebug) {
        if (soLoaderAdapter != null) {
            // 有自定义库加载器，使用自己的so加载器加载库
            soLoaderAdapter.loadSo("airplay");
        } else {
            // 没有自定义库加载器，使用内建的
            loadLibrariesOnce();
        }
        // Init airplay
        this.context = context;
        this.frameRate = frameRate;
        this.resolutionType = resolutionType;
        this.mac = mac;
        this.deviceName = name;

        // Flags, republish mode, log level and no-url type are fixed here. white_list_mode is left
        // at 0. Only name, id, frame rate, resolution, password, oboe and debug come from the
        // caller.
        ExPlayer.InitParameter initParameter = new ExPlayer.InitParameter();
        initParameter.friendly_name = name;
        initParameter.device_id = mac;
        initParameter.framerate = frameRate;
        initParameter.resolution_type = resolutionType;
        initParameter.password = password;
        initParameter.airplay_flags = 2;
        initParameter.republish_mode = 3;
        initParameter.log_level = 4;
        initParameter.no_url_type = 5;
        initParameter.use_oboe = useOboe;
        initParameter.is_debug = isDebug;
        int result = PlayerManager.getInstance().initAirPlay(initParameter);

        // Installed whether or not init succeeded.
        PlayerManager.getInstance().setAirPlayerSessionListener(sessionListener);
        if (result != 0) {
            if (initErrorListener != null)
                initErrorListener.airplayInitError(result);
            isInitAirplay = false;
        } else {
            isInitAirplay = true;
            // A null or empty mac falls back to the Android id. ExPlayerManager only takes it if
            // it holds no id yet, so if DLNA started first its id is kept.
            String realMac = mac;
            if (mac == null || mac.isEmpty()) {
                realMac = ProtocolUtils.getAndroidId(context);
            }
            if (ExPlayerManager.getMac() == null || ExPlayerManager.getMac().isEmpty()) {
                ExPlayerManager.setMac(realMac);
            }
        }

    }

    /**
     * 初始化DLNA
     *
     * @param context
     * @param friendlyName
     * @param manufacturer
     * @param uuid
     * @param password
     * @param pollTime
     * @param stopTimeOut
     * @param isDebug
     */
    public void initDlna(Context context, String friendlyName, String manufacturer, String uuid, String password, int pollTime, int stopTimeOut, int isDebug) {
        if (soLoaderAdapter != null) {
            // 有自定义库加载器，使用自己的so加载器加载库
            soLoaderAdapter.loadSo("exdlna");
        } else {
            // 没有自定义库加载器，使用内建的
            loadLibrariesOnce();
        }
        // Init dlna
        this.context = context;
        abortTime = pollTime;
        this.isDebug = isDebug;
        // Any nonzero start result is reported as -1, so the native code is not passed on.
        if (DlnaService.StartDlnaService(friendlyName, manufacturer, password, ProtocolUtils.getAndroidId(context), uuid, pollTime, isDebug) != 0) {
            if (null != initErrorListener) {
                initErrorListener.dlnaInitError(-1);
            }
            isInitDlna = false;

        } else {
            isInitDlna = true;
            // Keeps a listener already installed by initAirplay, which is this same object.
            if (null == ExPlayerManager.getOnSessionListener()) {
                ExPlayerManager.setSessionListener(sessionListener);
            }
            // The uuid plays the role of the mac here, with the same Android-id fallback and
            // first-one-wins rule as in initAirplay.
            String realMac = uuid;
            if (uuid == null || uuid.isEmpty()) {
                realMac = ProtocolUtils.getAndroidId(context);
            }
            if (ExPlayerManager.getMac() == null || ExPlayerManager.getMac().isEmpty()) {
                ExPlayerManager.setMac(realMac);
            }

            // stopTimeOut goes only to ExPlayerManager, not to the native start call.
            ExPlayerManager.setDlnaStoppedCount(stopTimeOut);
        }
    }

    // Miracast support
    public void initMiracast(String name, int isDebug) {

        isInitMiracast = true;
    }

    public void onViewReady() {
        // Forwards the call on the caller's thread. setViewReadyListener must have been called
        // first, because there is no null check.
        viewReadyListener.onViewReady();
    }

    private boolean mIsLibLoaded;
    public void loadLibrariesOnce() {
        // Synchronized so that concurrent inits load the libraries only once per controller. Both
        // libraries are loaded together, so either service can start afterwards. PlayerManager
        // keeps its own separate flag.
        synchronized (this) {
            if (!mIsLibLoaded) {
                System.loadLibrary("airplay");
                System.loadLibrary("exdlna");
                mIsLibLoaded = true;
            }
        }
    }

    public void setErrorListener(final ErrorListener errorListener) {
        this.initErrorListener = errorListener;
    }


    public void setViewReadyListener(ViewReadyListener viewReadyListener) {
        this.viewReadyListener = viewReadyListener;
    }

    public void kickOut(final Integer playerId) {
        // Stops the player by id through ExPlayerManager rather than through
        // AirplayService.kickOut or DlnaService.KickOut.
        ExPlayerManager.stopExPlayer(playerId);
    }

    public void stopAirplayService() {
        // Matches the AirPlay half of unInit, and does nothing when AirPlay is not running.
        if (isInitAirplay) {
            PlayerManager.getInstance().unInitAirPlay();
            isInitAirplay = false;
        }
    }

    public void StopDlnaService() {

        // Matches the DLNA half of unInit. The flag is cleared whatever StopDlnaService returns.
        if (isInitDlna) {
            DlnaService.StopDlnaService();
            isInitDlna = false;
        }
    }
}
