package ixvatra.plugin.dlna.yr;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ex.controller.ExPlayerController;
import com.ex.media.ExPlayer;
import com.sunrain.toolkit.bolts.tasks.Task;
import com.sunrain.toolkit.bolts.tasks.TaskCompletionSource;
import com.sunrain.toolkit.utils.ThreadUtils;
import com.sunrain.toolkit.utils.ToastUtils;
import com.sunrain.toolkit.utils.Utils;

import dradelor.sdk.core.InitConfig;
import dradelor.sdk.plugin.R;
import dradelor.sdk.support.EsException;
import dradelor.sdk.support.ISoManager;
import dradelor.sdk.support.airplay.EsAirPlayViewManager;
import dradelor.sdk.support.core.EsProxy;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

import ixvatra.plugin.dlna.general.internal.dradelor.sdk.supoort.plugin.hlog.PluginLogger;
import ixvatra.plugin.dlna.general.internal.dradelor.sdk.support.track.plugin.EsDlnaClickEvent;
import ixvatra.plugin.dlna.general.internal.dradelor.sdk.support.track.plugin.EsDlnaExceptionEvent;
import ixvatra.plugin.dlna.yr.ariplay.view.AirPlayLoadView;
import ixvatra.plugin.dlna.yr.ariplay.view.AudioVideoView;
import ixvatra.plugin.dlna.yr.ariplay.view.ExVideoView;
import ixvatra.plugin.dlna.yr.ariplay.view.MirrorVideoView;
import ixvatra.plugin.dlna.yr.ariplay.view.VideoItemView;
import ixvatra.plugin.dlna.yr.ariplay.view.VideoViewGroup;
import ixvatra.plugin.dlna.yr.callback.EsCastEventCallback;
import ixvatra.plugin.dlna.yr.utils.EsAppSoPreferenceUtils;
import ixvatra.plugin.dlna.yr.utils.FileKVStore;
import ixvatra.plugin.dlna.yr.utils.GatewayUtils;
import ixvatra.plugin.dlna.yr.utils.LowEndDeviceUtils;
import ixvatra.plugin.dlna.yr.utils.NetworkMonitor;
import ixvatra.plugin.dlna.yr.utils.StartMultiScreenLockObject;
import ixvatra.plugin.dlna.yr.utils.TimeUtils;

/**
 * Every listener, handler, receiver and map below is an instance field, so two DlnaManager objects
 * would register separate receivers and hold separate player state. startDlna brings the receiver
 * up, and the remaining methods run from it or from the callbacks it installs.
 */
public class DlnaManager {

    /**
     * Package name handed to prepareSoFiles in createSoLoaderAdapter; startDlna goes on only after
     * that preparation reports success within its wait.
     */
    public static final String SO_PACKAGE_NAME = "ixvatra.so.dlna";

    private static final String TAG = "- DLNA -";

    private Application mApplication;
    /**
     * Fixed at construction and copied onto each MirrorVideoView created in onAirPlayCreate; the
     * no-argument and single-argument constructors pass false.
     */
    private final boolean mirrorDecoderInfoOverlayVisible;
    /**
     * Passed unchanged to setEnableAudioVideoHardResync on every mirror view; audio-only sessions
     * do not receive it.
     */
    private static final boolean ENABLE_AUDIO_VIDEO_HARD_RESYNC = true;

    private static final String AIRPLAY_HW_TAG = "airplay_hw";
    private static final String AIRPLAY_SURFACEVIEW_MANUFACTURER_SHARP = "SHARP";
    private static final String AIRPLAY_SURFACEVIEW_MODEL_R11A = "R11A";
    private static final String AIRPLAY_RENDER_PREFS = "airplay_render_prefs";
    private static final String KEY_AIRPLAY_RENDER_TYPE = "airplay_render_type";
    /**
     * Period of the Wi-Fi band label refresh. startWifiBandRefresh updates once right away and
     * then every 5000 ms, so while the AirPlay screen is resumed the label changes at 0 s, 5 s, 10
     * s and so on.
     */
    private static final long WIFI_BAND_REFRESH_INTERVAL_MS = 5000L;
    private static final String WIFI_WARNING_MESSAGE = "当前网络频段2.4GHz，镜像可能卡顿";
    private static final long WIFI_WARNING_DURATION_MS = 5000L;
    /**
     * Values held by activeSection in bindAirPlayRotateButton and passed as the section argument
     * of switchAirPlaySettingsSection. DPAD up or down toggles between the two, and any value
     * other than 0 is treated as the rotate section.
     */
    private static final int AIRPLAY_SETTINGS_SECTION_RENDER = 0;
    private static final int AIRPLAY_SETTINGS_SECTION_ROTATE = 1;
    private static final long AIRPLAY_SETTINGS_SWITCH_ANIM_MS = 180L;
    /**
     * Delay before the settings panel hides itself. resetAirPlaySettingsAutoHide restarts it on
     * each fresh key press while the panel is open, and opening the render confirm dialog cancels
     * it until the dialog is answered.
     */
    private static final long AIRPLAY_SETTINGS_AUTO_HIDE_DELAY_MS = 5000L;
    /**
     * Assigned only in onAirPlayCreate from the inflated layout, so it is null until the first
     * AirPlay screen opens. ensureCastEventCallbackInitialized and URL sessions in handlerMirror
     * pass whatever value it holds at that moment.
     */
    private VideoViewGroup vv;
    /**
     * Video views of the current AirPlay screen, keyed by playId. The same map object is handed to
     * EsCastEventCallback when it is created, and the Wi-Fi band methods lock on it while
     * iterating its values.
     */
    private final HashMap<Integer, ExVideoView> videoViews = new HashMap<>();
    private ExPlayerController controller;
    private EsCastEventCallback esCastEventCallback;
    private NetworkMonitor networkMonitor;
    private String currentIpAddress;
    private boolean isLowEndDevice;

    /**
     * Guards retryAirplayAndDlnaInit: it becomes true once a retry has been scheduled, after which
     * further AirPlay init failures only show a toast.
     */
    private boolean airplayAndDlnaInitRetried = false;
    // 当前投屏的播放器及其 playId
    HashMap<String, ExPlayer> mOldPlayers = new HashMap<>();
    /**
     * Both maps use a fixed key ("player" and "id"), so each holds at most one entry: the player
     * accepted last by closeAllPlayer and its playId. onAirPlayDestroy clears them.
     */
    HashMap<String, Integer> mOldPlayerId = new HashMap<>();
    /**
     * Bound to the main looper, so the refresh runnable and the view updates it makes run on the
     * UI thread whichever thread calls start or stop.
     */
    private final Handler wifiBandRefreshHandler = new Handler(Looper.getMainLooper());
    private boolean wifiBandRefreshRunning = false;
    /**
     * True once the 2.4 GHz warning has been shown for the current unbroken run of 2.4 GHz
     * readings; reset when a reading leaves that band and on each startWifiBandRefresh.
     */
    private boolean wifiBandWarningShownForCurrent24G = false;
    /**
     * Self-rescheduling task: each run updates the label and posts itself again, and the
     * running-flag check ends the chain after stopWifiBandRefresh clears the flag.
     */
    private final Runnable wifiBandRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (!wifiBandRefreshRunning) {
                return;
            }
            updateWifiBandDisplay();
            wifiBandRefreshHandler.postDelayed(this, WIFI_BAND_REFRESH_INTERVAL_MS);
        }
    };

    /**
     * dlnaEnabled and airplayEnabled keep the flags of the last initDlnaAndAirplay call. The
     * network-change re-init, the delayed retry and republishCurrentDeviceName therefore repeat
     * the caller's choice instead of enabling both.
     */
    private boolean dlnaEnabled = true;

    private boolean airplayEnabled = true;

    private static final String DLNA_NAME = "dlna_name";
    /**
     * Local broadcast action whose JSON "data" extra carries the whitelist commands parsed by
     * handleDlnaReceiver.
     */
    private static final String ACTION_HANDLE_DLNA = "handleDlna";

    /**
     * Uses App.getApp() as the application; startDlna also re-reads it if the stored value is
     * null.
     */
    public DlnaManager() {
        this(App.getApp(), false);
    }

    public DlnaManager(Application application) {
        this(application, false);
    }

    /**
     * mApplication is read by startDlna and by getCurrentWifiBandText; most other calls go through
     * App.getApp() directly.
     */
    public DlnaManager(Application application, boolean mirrorDecoderInfoOverlayVisible) {
        this.mApplication = application;
        this.mirrorDecoderInfoOverlayVisible = mirrorDecoderInfoOverlayVisible;
    }

    /**
     * Chooses the compatibility (SurfaceView) renderer for one manufacturer/model pair named in
     * the constants, compared case-insensitively after trimming, or when LowEndDeviceUtils reports
     * SurfaceView use. Null Build fields become empty strings, so a missing model never matches
     * the pair. Hardware and board are only logged.
     */
    private boolean shouldUseSurfaceViewForAirPlay() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
        String model = Build.MODEL == null ? "" : Build.MODEL.trim();
        String hardware = Build.HARDWARE == null ? "" : Build.HARDWARE.trim();
        String board = Build.BOARD == null ? "" : Build.BOARD.trim();
        boolean forceByKnownModel =
                AIRPLAY_SURFACEVIEW_MANUFACTURER_SHARP.equalsIgnoreCase(manufacturer)
                        && AIRPLAY_SURFACEVIEW_MODEL_R11A.equalsIgnoreCase(model);
        boolean useSurfaceView = forceByKnownModel || LowEndDeviceUtils.isUseSurfaceView();
        PluginLogger.i(
                AIRPLAY_HW_TAG,
                "airplay render view select, manufacturer=" + manufacturer
                        + ", model=" + model
                        + ", hardware=" + hardware
                        + ", board=" + board
                        + ", forceByKnownModel=" + forceByKnownModel
                        + ", useSurfaceView=" + useSurfaceView
        );
        return useSurfaceView;
    }

    // 渲染类型：0 为兼容模式（SurfaceView），1 为标准模式
    private int getPreferredAirPlayRenderType() {
        int savedRenderType = App.getApp()
                .getSharedPreferences(AIRPLAY_RENDER_PREFS, Context.MODE_PRIVATE)
                .getInt(KEY_AIRPLAY_RENDER_TYPE, -1);
        return savedRenderType == 0
                || savedRenderType == 1
                ? savedRenderType
                : (shouldUseSurfaceViewForAirPlay()
                ? 0
                : 1);
    }

    /**
     * Values other than 0 and 1 are ignored, which keeps the store within the range
     * getPreferredAirPlayRenderType accepts. apply() writes to disk asynchronously, but the
     * in-memory preferences already hold the new value for the next read.
     */
    private void persistPreferredAirPlayRenderType(int renderType) {
        if (renderType == 0
                || renderType == 1) {
            App.getApp()
                    .getSharedPreferences(AIRPLAY_RENDER_PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putInt(KEY_AIRPLAY_RENDER_TYPE, renderType)
                    .apply();
        }
    }

    /**
     * Any value other than 0 yields the standard-mode label, matching the 0/1 convention of the
     * render type.
     */
    private String buildAirPlayRenderOptionText(int renderType) {
        return renderType == 0 ? "兼容模式" : "标准模式";
    }

    /**
     * Message for the confirm dialog when the user picks a different render mode. The new mode
     * takes effect only for the next mirror view, which is why submitting stops the current
     * session.
     */
    private String buildAirPlayRenderConfirmText(int renderType) {
        return "切换为" + buildAirPlayRenderOptionText(renderType) + "后，需要重新投屏";
    }

    /**
     * Shown instead of the render confirm text when a non-zero angle is picked while the mirror
     * view cannot rotate; confirming it switches to standard mode (render type 1).
     */
    private String buildAirPlayRotateRenderGuideText() {
        return "当前为兼容模式，不支持旋转。\n切换到标准模式并重新投屏后可调整角度";
    }

    /**
     * Reports 0 when there is no view or the view cannot rotate, so in compatibility mode the 0°
     * option is the one marked selected and focused.
     */
    private int getDisplayedAirPlayRotationAngle(MirrorVideoView mirrorVideoView) {
        return mirrorVideoView != null && mirrorVideoView.supportsAirPlayDisplayRotation()
                ? mirrorVideoView.getAirPlayDisplayRotationAngle()
                : 0;
    }

    /**
     * Enables both protocols.
     */
    public void startDlna() {
        startDlna(true, true);
    }

    /**
     * Order matters. The native libraries must be ready before any controller exists. The callback
     * and listeners are installed before init, so init errors reach airplayInitError. Receivers
     * and the network monitor come last, so their callbacks find a controller already set. Calling
     * this again builds a new controller, re-registers the receivers and registers the existing
     * NetworkMonitor again.
     */
    public void startDlna(boolean enableDlna, boolean enableAirplay){
        if (mApplication == null){
            mApplication = App.getApp();
        }

        isLowEndDevice = LowEndDeviceUtils.isLowEndDevice(mApplication);
        // May block the calling thread for up to 30 seconds. It returns null on timeout or on a
        // preparation error, and in that case nothing below runs and no receiver is registered.
        ExPlayerController.SoLoaderAdapter loaderAdapter = createSoLoaderAdapter();
        if (loaderAdapter == null) {
            PluginLogger.e(TAG, "create loader adapter error");
            return;
        }

        // The adapter is set before any listener or init call reaches the new controller.
        controller = new ExPlayerController();
        controller.setSoLoaderAdapter(loaderAdapter);
        ensureCastEventCallbackInitialized();
        initListener(controller);

        // The retry flag is cleared here and on a network change, not in initDlnaAndAirplay, which
        // the retry itself calls: each start retries a failed AirPlay init once.
        airplayAndDlnaInitRetried = false;
        initDlnaAndAirplay(enableDlna, enableAirplay);
        // With both protocols disabled, no local receiver is registered, so whitelist commands,
        // name updates and player-state broadcasts go unhandled; the network monitor is still
        // registered.
        if(enableDlna || enableAirplay){
            registerDlnaPlayerStateReceiver();
        }
        registerNetworkMonitor();
    }

    /**
     * Shared by startDlna, the network-change handler and the delayed retry. Example:
     * startDlna(false, true) still runs initDlna and initAirplay, then handleHotelWhiteList, and
     * last disableDlnaDiscoveryOnly turns the DLNA IP filter on.
     */
    private void initDlnaAndAirplay(boolean enableDlna, boolean enableAirplay) {
        dlnaEnabled = enableDlna;
        airplayEnabled = enableAirplay;

        // Brings the controller back to an uninitialized state, so a retry or an address change
        // starts both protocols again from there.
        controller.unInit(App.getApp());

        // DLNA init runs even when enableDlna is false; DLNA is disabled afterwards through the IP
        // filter rather than by skipping init.
        initDlna();

        if (enableAirplay) {
            initAirplay();
        }

        // Runs before disableDlnaDiscoveryOnly, so the channel-based filter setting is applied
        // first and, for a disabled DLNA, the reflective EnableIPFilter(1) call comes last.
        handleHotelWhiteList();

        if (!enableDlna) {
            disableDlnaDiscoveryOnly();
        }

        // Sent on every init, including retries and address-change re-inits, so the count is per
        // initialization rather than per startDlna.
        uploadClickTrack(CAST_SDK_INIT);

        PluginLogger.i(TAG, "initDlnaAndAirplay: dlna=" + enableDlna + ", airplay=" + enableAirplay);
    }

    private void initDlna() {
        PluginLogger.i("plugin_dlna", "init dlna");
        // initAirplay reads the same "dlna_config" preferences, so both protocols advertise one
        // persistent id.
        SharedPreferences sp = App.getApp().getSharedPreferences("dlna_config", Context.MODE_PRIVATE);
        String deviceId = getDeviceId(sp);
        String deviceName = resolveCurrentDeviceName();
        // The UDP name is published before controller init, so the extension provider carries the
        // same name the DLNA service is given.
        trySetUdpNameProviderCompat(deviceName);

        // abortTime is 200 for one specific channel, compared in lower case, and 0 for every other
        // channel.
        int abortTime = InitConfig.getDefault().getChannel().toLowerCase(Locale.ROOT).equals("dbsamsumg") ? 200 : 0;
        // The last argument turns native logging on only when the file-backed switch read by
        // isLoggerOpen is true.
        controller.initDlna(App.getApp(),
                "Sample Vendor Inc",
                "https://vendor.example/",
                deviceId,
                deviceName,
                abortTime,
                1,
                isLoggerOpen() ? 1 : 0
        );
    }

    private void initAirplay() {
        PluginLogger.i("plugin_dlna", "init airplay");
        SharedPreferences sp = App.getApp().getSharedPreferences("dlna_config", Context.MODE_PRIVATE);
        String deviceId = getDeviceId(sp);
        String deviceName = resolveCurrentDeviceName();

        // Uses the same persistent id and resolved name as initDlna. The other numeric arguments
        // are fixed, and the last one follows the same logging switch.
        controller.initAirplay(App.getApp(), deviceId, deviceName, 0, 30, 0, "", isLoggerOpen() ? 1 : 0);
    }

    /**
     * Calls the static EnableIPFilter(1) on the DLNA service class by reflection. If the class or
     * method is absent or the call throws, the failure is logged and init continues with DLNA as
     * initDlna left it.
     */
    private void disableDlnaDiscoveryOnly() {
        try {
            Class<?> dlnaServiceClass = Class.forName("com.ex.dlna.DlnaService");
            Method enableIPFilter = dlnaServiceClass.getMethod("EnableIPFilter", int.class);
            enableIPFilter.invoke(null, 1);
            PluginLogger.i(TAG, "disableDlnaDiscoveryOnly: DLNA IP filter enabled via reflection");
        } catch (Throwable t) {
            PluginLogger.e(TAG, "disableDlnaDiscoveryOnly failed: " + t.getMessage());
        }
    }

    /**
     * Creates a fresh FileKVStore and reads the switch on every call, so a changed stored value
     * affects the next init without a restart; an absent key means false.
     */
    private boolean isLoggerOpen() {
        FileKVStore fileKVStore = new FileKVStore(App.getApp(), "log_file_kv_store.properties");
        boolean result = fileKVStore.getBoolean(KEY_IS_LOGGER_OPEN, false);
        PluginLogger.i("--==>","dlna日志开关 is :" + result);
        return result;
    }


    /**
     * A channel whose lower-cased name starts with "private" enables both the controller's IP
     * filter and the UDP server's IP whitelist; every other channel disables both. The UDP call is
     * skipped with a log line when the host has no UDP server.
     */
    private void handleHotelWhiteList() {
        String channel = InitConfig.getDefault().getChannel();
        if (channel.toLowerCase().startsWith("private")) {
            controller.enableIPFilter(1);
            invokeUdpWhitelistMethodCompat("enableIPWhitelist", new Class[]{boolean.class}, true);
        } else {
            controller.enableIPFilter(0);
            invokeUdpWhitelistMethodCompat("enableIPWhitelist", new Class[]{boolean.class}, false);
        }

    }

    private static final String ACTION_UPDATE_DEVICE_NAME = "ACTION_UPDATE_DEVICE_NAME";

    /**
     * Forwards each ACTION_DLNA_PLAYER_STATE broadcast to the shared callback; a broadcast
     * arriving while the callback is null is dropped.
     */
    private final BroadcastReceiver dlnaPlayerStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (esCastEventCallback != null) {
                esCastEventCallback.handlerDlnaPlayerStatus(intent);
            }
        }

    };

    /**
     * Expects a "data" extra holding JSON with an "action" field plus "status" (boolean) or "ip"
     * (string). Each command updates the controller first and then repeats the change on the UDP
     * server by reflection. A missing or malformed extra ends in the outer catch. A failure while
     * running a command, such as a missing field, ends in the inner one. Unknown actions do
     * nothing.
     */
    private final BroadcastReceiver handleDlnaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("data");
            try {
                JSONObject obj = new JSONObject(message);
                String action = obj.getString("action");
                try {
                    switch (action) {
                        case "enableWhiteList":
                            controller.enableIPFilter(obj.getBoolean("status") ? 1 : 0);
                            invokeUdpWhitelistMethodCompat("enableIPWhitelist", new Class[]{boolean.class}, obj.getBoolean("status"));
                            break;
                        case "addIpToWhiteList": {
                            controller.addAllowedIP(obj.getString("ip"));
                            // This result comes only from the UDP server and is true only when its
                            // addAllowedIP returns Boolean true. It is logged and has no effect on
                            // the controller call above.
                            boolean isAllowed = invokeUdpWhitelistBooleanMethodCompat("addAllowedIP", obj.getString("ip"));
                            PluginLogger.i("--==>", "白名单添加是否成功 is : " + isAllowed);
                            break;
                        }
                        case "removeIpFromWhiteList":
                            controller.removeAllowedIP(obj.getString("ip"));
                            invokeUdpWhitelistMethodCompat("removeAllowedIP", new Class[]{String.class}, obj.getString("ip"));
                            break;
                        default:
                            break;
                    }
                } catch (Throwable t) {
                    PluginLogger.w(TAG, "udp whitelist invoke failed.", t);
                }
            } catch (Exception e) {
                PluginLogger.i("--==>", "数据解析异常handleDlnaReceiver is", e);
            }
        }
    };

    /**
     * All three receivers go through LocalBroadcastManager, so only broadcasts sent through the
     * same in-process manager reach them, not system-wide broadcasts.
     */
    private void registerDlnaPlayerStateReceiver() {
        PluginLogger.i(TAG, "注册广播 is：registerDlnaPlayerStateReceiver");
        // Unregistering first keeps a repeated call from registering a receiver twice.
        LocalBroadcastManager.getInstance(App.getApp()).unregisterReceiver(dlnaPlayerStateReceiver);
        LocalBroadcastManager.getInstance(App.getApp()).unregisterReceiver(updateDeviceNameReceiver);
        LocalBroadcastManager.getInstance(App.getApp()).unregisterReceiver(handleDlnaReceiver);
        LocalBroadcastManager.getInstance(App.getApp()).registerReceiver(dlnaPlayerStateReceiver, new IntentFilter("ACTION_DLNA_PLAYER_STATE"));
        LocalBroadcastManager.getInstance(App.getApp()).registerReceiver(updateDeviceNameReceiver, new IntentFilter(ACTION_UPDATE_DEVICE_NAME));
        LocalBroadcastManager.getInstance(App.getApp()).registerReceiver(handleDlnaReceiver, new IntentFilter(ACTION_HANDLE_DLNA));
    }

    private void registerNetworkMonitor() {
        // The value stored here is the "_" plus last-IP-segment suffix from getDeviceNameSuffix.
        // Only a change in that suffix while connected triggers a full re-init.
        currentIpAddress = getDeviceNameSuffix();
        // The monitor and its callback are created once per instance; later startDlna calls reuse
        // them and only call register() again. The callback reads controller and the enabled flags
        // when it fires, so it acts on the newest controller.
        if (networkMonitor == null) {
            networkMonitor = new NetworkMonitor(App.getApp(), (isConnected, isWifi) -> {
                PluginLogger.i(TAG, "network changed, isConnected=" + isConnected + ", isWifi=" + isWifi + ", thread=" + Thread.currentThread().getName());
                // Disconnects are ignored; only a connected event whose suffix differs triggers a
                // re-init. Example: with "_23" stored and a new address yielding "_47", the stored
                // suffix is updated first and both protocols are re-initialized with the
                // remembered flags. A reconnect on the same address does nothing.
                if (isConnected) {
                    if(!currentIpAddress.equals(getDeviceNameSuffix())){
                        currentIpAddress = getDeviceNameSuffix();
                        controller.unInit(App.getApp());
                        airplayAndDlnaInitRetried = false;
                        initDlnaAndAirplay(dlnaEnabled, airplayEnabled);
                    }
                }
            });
        }
        networkMonitor.register();
    }

    /**
     * Reacts to ACTION_UPDATE_DEVICE_NAME by re-reading the stored name; the intent itself carries
     * no name.
     */
    private final BroadcastReceiver updateDeviceNameReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            republishCurrentDeviceName();
        }
    };

    /**
     * Reached from the update-name broadcast. The name is resolved from the store each time,
     * pushed to InitConfig and the UDP provider, and then republished by the controller.
     */
    private void republishCurrentDeviceName() {
        if (controller == null) {
            PluginLogger.w(TAG, " skip republish: controller is null");
            return;
        }
        String deviceName = resolveCurrentDeviceName();
        PluginLogger.i(TAG, " republish deviceName: " + deviceName);
        trySetUdpNameProviderCompat(deviceName);
        controller.republish(deviceName);
        // The IP filter and UDP whitelist are re-applied from the channel after every republish,
        // and, as in initDlnaAndAirplay, a disabled DLNA is filtered again afterwards.
        handleHotelWhiteList();
        if (!dlnaEnabled) {
            disableDlnaDiscoveryOnly();
        }
    }

    /**
     * Example: a stored "  Den  " yields "Den", while an absent or all-space value yields the
     * fixed prefix joined to getDeviceNameSuffix's result.
     */
    private String resolveCurrentDeviceName() {
        FileKVStore kvStore = new FileKVStore(App.getApp(), "dlna_name_kv_store");
        String dlnaName = kvStore.getString(DLNA_NAME, "");
        // A blank or whitespace-only stored name falls back to the fixed prefix followed by
        // getDeviceNameSuffix's "_" suffix. A stored name is used trimmed.
        return dlnaName.trim().isEmpty() ? "示例电视" + getDeviceNameSuffix() : dlnaName.trim();
    }

    /**
     * InitConfig receives the name before any reflection, so it is updated even when the host has
     * no UDP server. When the server exists, a new provider capturing this name is installed
     * through setExtendParamsProvider on each call, which is how republishing changes the
     * advertised UDP name.
     */
    private void trySetUdpNameProviderCompat(String udpName) {
        InitConfig.getDefault().setDeviceName(udpName);
        try {
            Object udpServer = getUdpServerCompat();
            if (udpServer == null) {
                PluginLogger.w(TAG, "EsUdpServer unavailable in current host, skip udp_name extension.");
                return;
            }
            Class<?> providerClass = Class.forName("dradelor.sdk.core.udp.UdpExtendParamsProvider");
            // The provider interface is looked up by name and implemented with a dynamic proxy, so
            // this class needs no compile-time reference to it. Object methods get identity-based
            // answers; every other interface method, whatever its name or arguments, returns a new
            // JSONObject.
            Object provider = Proxy.newProxyInstance(
                    providerClass.getClassLoader(),
                    new Class[]{providerClass},
                    (proxy, method, args) -> {
                        String name = method.getName();
                        if ("toString".equals(name)) {
                            return "DlnaUdpExtendParamsProviderProxy";
                        }
                        if ("hashCode".equals(name)) {
                            return System.identityHashCode(proxy);
                        }
                        if ("equals".equals(name)) {
                            // A proxy equals only itself, which is consistent with the
                            // identityHashCode answer above.
                            return args != null && args.length > 0 && proxy == args[0];
                        }
                        // The object holds only "udp_name". If put fails, the empty object is
                        // still returned, so callers of the provider receive a JSONObject in every
                        // case.
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("udp_name", udpName);
                        } catch (Exception e) {
                            PluginLogger.i(TAG, "udp jsonObject error: ", e);
                        }
                        return jsonObject;
                    }
            );
            // Matched by the exact provider interface type; a server class without this method
            // lands in the NoSuchMethodException branch, and the name extension is skipped.
            Method method = udpServer.getClass().getMethod("setExtendParamsProvider", providerClass);
            method.invoke(udpServer, provider);
        } catch (NoSuchMethodException | ClassNotFoundException e) {
            PluginLogger.w(TAG, "setExtendParamsProvider unavailable in current host, skip udp_name extension.");
        } catch (Throwable t) {
            PluginLogger.w(TAG, "setExtendParamsProvider invoke failed.", t);
        }
    }

    /**
     * Returns the server from its static get(), or null when the class is missing or the call
     * fails; callers treat null as a reason to skip. The server is looked up on each call, not
     * cached.
     */
    private Object getUdpServerCompat() {
        try {
            Class<?> udpServerClass = Class.forName("dradelor.sdk.core.udp.EsUdpServer");
            Method getMethod = udpServerClass.getMethod("get");
            return getMethod.invoke(null);
        } catch (ClassNotFoundException e) {
            PluginLogger.w(TAG, "EsUdpServer class unavailable in current host, skip.");
        } catch (Throwable t) {
            PluginLogger.w(TAG, "Get EsUdpServer failed.", t);
        }
        return null;
    }

    /**
     * Reflective call by name and exact parameter types, with the result discarded. Every
     * Throwable is logged and swallowed, so whitelist commands do not throw into their caller.
     */
    private void invokeUdpWhitelistMethodCompat(String method, Class<?>[] paramTypes, Object... args) {
        try {
            Object udpServer = getUdpServerCompat();
            if (udpServer == null) {
                return;
            }
            Method targetMethod = udpServer.getClass().getMethod(method, paramTypes);
            targetMethod.invoke(udpServer, args);
        } catch (NoSuchMethodException e) {
            PluginLogger.w(TAG, method + " unavailable in current host, skip.");
        } catch (Throwable t) {
            PluginLogger.w(TAG, method + " invoke failed.", t);
        }
    }

    /**
     * Returns true only when the server exists, exposes method(String) and that method returns
     * Boolean true; null, non-Boolean results and every failure give false.
     */
    private boolean invokeUdpWhitelistBooleanMethodCompat(String method, String ip) {
        try {
            Object udpServer = getUdpServerCompat();
            if (udpServer == null) {
                return false;
            }
            Method targetMethod = udpServer.getClass().getMethod(method, String.class);
            Object result = targetMethod.invoke(udpServer, ip);
            return result instanceof Boolean && (Boolean) result;
        } catch (NoSuchMethodException e) {
            PluginLogger.w(TAG, method + " unavailable in current host, skip.");
        } catch (Throwable t) {
            PluginLogger.w(TAG, method + " invoke failed.", t);
        }
        return false;
    }

    /**
     * Installs three listeners; the screen listener is where every cast request enters this class.
     */
    private void initListener(ExPlayerController controller){
        // onViewReady 回调
        controller.setViewReadyListener(() -> PluginLogger.i(TAG, "onViewReady"));

        //投屏请求回调
        controller.setScreenListener((exPlayer) -> {
            PluginLogger.d(TAG, "PlayId -> " + exPlayer.getPlayId() + " Model -> " + exPlayer.getModel());
            if (!closeAllPlayer(exPlayer)) {
                PluginLogger.i(TAG, "screen request rejected, keep current player. playId=" + exPlayer.getPlayId() + ", model=" + exPlayer.getModel());
                return;
            }
            if (esCastEventCallback != null) {
                esCastEventCallback.resetPlayState();
            }
            try {
                // Pauses the request thread for half a second between closeAllPlayer stopping the
                // old player and the new session starting; an interrupt is logged and the request
                // continues.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                PluginLogger.i(TAG, "initListener is : ", e);
            }
            handlerMirror(exPlayer);
        });

        // Only AirPlay failures are retried; both kinds are reported with the status as page id.
        controller.setErrorListener(new ExPlayerController.ErrorListener() {
            @Override
            public void airplayInitError(int status) {
                PluginLogger.e(TAG, "airplayInitError: " + status);
                retryAirplayAndDlnaInit(status);
                uploadExceptionTrack(AIRPLAY_ERROR, "airplay初始化失败", status);
            }

            @Override
            public void dlnaInitError(int status) {
                PluginLogger.e(TAG, "dlnaInitError: " + status);
                // dlna 初始化失败不重试
                uploadExceptionTrack(DLNA_ERROR, "dlna初始化失败", status);
            }
        });
    }

    /**
     * synchronized, so concurrent error callbacks cannot both see the flag as false. The first
     * failure schedules one re-init of both protocols 4000 ms later on the UI thread; a further
     * failure while the flag is set shows a toast and gives up. Example: fail, retry, fail again
     * ends in the toast; an address change in between clears the flag and allows another retry.
     */
    private synchronized void retryAirplayAndDlnaInit(int status) {
        if (airplayAndDlnaInitRetried) {
            PluginLogger.w(TAG, "airplay and dlna init retry skipped, already retried. status=" + status);
            ToastUtils.showShort("airplay服务不可用");
            return;
        }
        airplayAndDlnaInitRetried = true;
        PluginLogger.w(TAG, "airplay and dlna init retry once. status=" + status);
        ThreadUtils.runOnUiThreadDelayed(() -> initDlnaAndAirplay(dlnaEnabled, airplayEnabled), 4000);
    }


    //停止旧播放器，返回 false 表示拒绝本次投屏请求
    private boolean closeAllPlayer(ExPlayer player) {
        // Decides whether a new request may proceed and stops the players it replaces. Traces: an
        // old DLNA video with playId 5 and a new one with playId 7 stops the old player, while the
        // same playId 5 keeps it. An old mirror with a new DLNA photo stops the mirror. An old
        // AirPlay URL with a new AirPlay URL records the new one without stopping the old.
        if (!mOldPlayers.isEmpty()) {
            ExPlayer old = mOldPlayers.get("player");
            // A stored null player is treated as no session: both maps are emptied, so the checks
            // below are skipped.
            if (old == null) {
                mOldPlayers.clear();
                mOldPlayerId.clear();
            } else {

                //镜像状态下再次请求镜像，弹Toast提示并拒绝
                if (isMirrorModel(player.getModel()) && isMirrorModel(old.getModel())) {
                    ToastUtils.showShort("请先关闭投屏后重试");
                    player.stop();
                    return false;
                }
            }
        }

        // Reached only with a non-null old player, since the null case emptied the maps above.
        // Models not listed in the switch stop nothing but still become the current player below.
        if (!mOldPlayers.isEmpty()) {
            ExPlayer old = mOldPlayers.get("player");
            switch (player.getModel()) {
                // A new mirror or mirror-audio request stops the old player whatever its model.
                case ExPlayer.MODEL_TYPE_AIRPLAY:
                case ExPlayer.MODEL_TYPE_AIRPLAY_AUDIO:
                    old.stop();
                    break;
                case ExPlayer.MODEL_TYPE_AIRPLAY_URL:
                case ExPlayer.MODEL_TYPE_DLNA_URL:
                case ExPlayer.MODEL_TYPE_DLNA_PHOTO:
                case ExPlayer.MODEL_TYPE_DLNA_MUSIC:
                    // 无论任何情况下镜像一定会停止
                    if (isMirrorModel(old.getModel())) {
                        old.stop();
                    }
                    if (player.getModel() == ExPlayer.MODEL_TYPE_AIRPLAY_URL && old.getModel() == ExPlayer.MODEL_TYPE_AIRPLAY_URL) {
                        mOldPlayers.put("player", player);
                        mOldPlayerId.put("id", player.getPlayId());
                        break;
                    }
                    //如果vid不同就销毁
                    if (mOldPlayerId.get("id") != player.getPlayId()) {
                        old.stop();
                    }
                    break;
            }
        }

        // Recorded for every accepted request, including the AirPlay URL case that already stored
        // it above.
        mOldPlayers.put("player", player);
        mOldPlayerId.put("id", player.getPlayId());
        PluginLogger.i(TAG, "mPlayers is :" + mOldPlayers);
        return true;
    }

    // 1：苹果镜像，10：苹果镜像-音频
    private boolean isMirrorModel(int model) {
        return model == ExPlayer.MODEL_TYPE_AIRPLAY || model == ExPlayer.MODEL_TYPE_AIRPLAY_AUDIO;
    }

    /**
     * Posted to the UI thread by handlerMirror ahead of the activity launch, so the lifecycle
     * listener is in place when that activity reports onAirPlayCreate. The listener captures
     * exPlayer, so each mirror request installs a new listener bound to its own player.
     */
    private void setAirPlayViewListener(ExPlayer exPlayer) {
        exPlayer.setOnEventListener(esCastEventCallback);
        EsAirPlayViewManager.get().setAirPlayLifeCycleListener(new EsAirPlayViewManager.OnAirPlayListener() {
            // Elapsed-realtime start of the current screen, set at the end of onAirPlayCreate and
            // zeroed on stop and destroy; 0 means there is no valid start.
            private long airPlayStartTimeElapsed;

            @Override
            public void onAirPlayCreate(Context context) {
                // Prefers the SDK's add-view hook. If that throws, the layout is inflated and set
                // as the content view directly, and if that also fails the activity is finished
                // and setup stops.
                try {
                    EsAirPlayViewManager.get().getAddViewListener().addView(R.layout.activity_airplay);
                } catch (Throwable t) {
                    PluginLogger.e(TAG, "addView error, try inflate manually", t);
                    try {
                        View contentView = LayoutInflater.from(App.getApp()).inflate(R.layout.activity_airplay, null);
                        ((Activity) context).setContentView(contentView);
                    } catch (Throwable ex) {
                        PluginLogger.e(TAG, "manual inflate error", ex);
                        if (context instanceof Activity) {
                            ((Activity) context).finish();
                        }
                        return;
                    }
                }
                // These lookups need the layout to contain these ids; the loading box found here
                // is hidden later by the bindSession callback.
                LinearLayout llLoadViewBox = ((Activity) context).findViewById(R.id.llLoadViewBox);
                AirPlayLoadView loadView = ((Activity) context).findViewById(R.id.loadView);
                loadView.start();

                // The player group is sized to the display's real size in pixels, which includes
                // system decoration areas, with 10 pixels taken off the height. Example: a
                // 1920×1080 display gives 1920×1070.
                vv = ((Activity) context).findViewById(R.id.vv_player);
                WindowManager windowManager = (WindowManager) App.getApp().getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                Point outPoint = new Point();
                display.getRealSize(outPoint);
                int width = outPoint.x;
                int height = outPoint.y;
                vv.setSize(width, height-10);
                vv.setItemNum(1);

                //镜像内容
                if (exPlayer.getModel() == ExPlayer.MODEL_TYPE_AIRPLAY) {
                    // The mirror view uses playId as both its tag and its player id. Its render
                    // type comes from the saved preference or the device default read at this
                    // moment, and the settings panel is bound to it. A render mode saved later
                    // applies to the next mirror view, not to this one.
                    MirrorVideoView mirrorVideoView = new MirrorVideoView(context);
                    mirrorVideoView.setTag(exPlayer.getPlayId());
                    mirrorVideoView.setPlayerId(exPlayer.getPlayId());
                    mirrorVideoView.setViewModel(exPlayer.getModel());
                    mirrorVideoView.setDecoderInfoOverlayVisible(mirrorDecoderInfoOverlayVisible);
                    vv.addView(mirrorVideoView);
                    mirrorVideoView.setRenderView(getPreferredAirPlayRenderType());
                    mirrorVideoView.setSyncVideoRenderToPts(false);
                    mirrorVideoView.setEnableAudioVideoHardResync(ENABLE_AUDIO_VIDEO_HARD_RESYNC);
                    videoViews.put(exPlayer.getPlayId(), mirrorVideoView);
                    bindAirPlayRotateButton((Activity) context, mirrorVideoView);
                }

                // 纯音频使用
                if (exPlayer.getModel() == ExPlayer.MODEL_TYPE_AIRPLAY_AUDIO) {
                    AudioVideoView audioVideoView = new AudioVideoView(context);
                    audioVideoView.setPlayerId(exPlayer.getPlayId());
                    audioVideoView.setTag(exPlayer.getPlayId());
                    audioVideoView.setViewModel(exPlayer.getModel());
                    vv.addView(audioVideoView);
                    videoViews.put(exPlayer.getPlayId(), audioVideoView);
                }

                // The callback is created at most once and is rebound here with the player, the
                // action that hides the loading box, a listener with empty methods and the vv just
                // found.
                ensureCastEventCallbackInitialized();
                esCastEventCallback.bindSession(exPlayer, () -> llLoadViewBox.setVisibility(View.GONE), createNoOpExitDlnaListener(), vv);

                // Unmutes the item whose player id matches this request. Every child of vv must be
                // a VideoItemView for the cast below.
                for (int i = 0; i < vv.getChildCount(); i++) {
                    VideoItemView itemView = (VideoItemView) vv.getChildAt(i);
                    if (itemView.getExVideoView() != null) {
                        if (itemView.getExVideoView().getPlayerId() == exPlayer.getPlayId()) {
                            //Mute为true代表不播放声音
                            itemView.getExVideoView().setMute(false);
                        }
                    }
                }

                //关闭本地文件
                Intent intent = new Intent("com.jalrevio.intent.action.ES-XY-CLOSE-MYFILES");
                // Sent as an application-wide (not local) broadcast carrying only an action, so
                // any receiver registered for that action can react.
                App.getApp().sendBroadcast(intent);

                //airplay 起播埋点
                uploadExceptionTrack(AIRPLAY_PLAY_PAGE, "airplay镜像数", exPlayer.getModel());

                // Set last, after setup succeeded; an early return above leaves it at 0, which
                // onAirPlayStop treats as invalid. The model is passed as page id to the track
                // above, so getNameWithModel labels it by session type.
                airPlayStartTimeElapsed = SystemClock.elapsedRealtime();
            }

            @Override
            public void onAirPlayRestart(Context context) {

            }

            @Override
            public void onAirPlayStart(Context context) {

            }

            @Override
            public void onAirPlayResume(Context context) {
                // awake() is called on the same lock object that handlerMirror waits on with
                // waitForRun, once the AirPlay screen resumes.
                StartMultiScreenLockObject.getInstance().awake();
                startWifiBandRefresh();
            }

            @Override
            public void onAirPlayPause(Context context) {
                // The refresh runs only while the screen is resumed; pause, stop and destroy each
                // cancel it.
                stopWifiBandRefresh();
            }

            @Override
            public void onAirPlayStop(Context context) {
                stopWifiBandRefresh();

                // A duration is reported only when a start was recorded. Example: a start at
                // 100000 ms elapsed and a stop at 225000 ms gives 125000 ms, which
                // TimeUtils.formatMinutesSeconds turns into the reported text. Zeroing the start
                // afterwards keeps a second stop from reporting again.
                if (airPlayStartTimeElapsed > 0) {
                long useAirplayMillis = SystemClock.elapsedRealtime() - airPlayStartTimeElapsed;
                String useAirplayTime = TimeUtils.formatMinutesSeconds(0, useAirplayMillis);
                PluginLogger.i(TAG, "useAirplayTime is : " + useAirplayTime);
                uploadExceptionTrack(MIRROR_CAST_TIME, "镜像时长", exPlayer.getModel(), useAirplayTime);

                    } else {
                        PluginLogger.w(TAG, "skip mirror duration upload: invalid start time");
                    }

                airPlayStartTimeElapsed = 0;

                // The callback exists by this point, because both startDlna and onAirPlayCreate
                // create it before a stop can arrive.
                esCastEventCallback.stopAirPlay();
                ((Activity) context).finish();
            }

            @Override
            public void onAirPlayDestroy(Context context) {
                // Clearing the player maps means the next request is not compared with this ended
                // session, so closeAllPlayer will not refuse a new mirror.
                stopWifiBandRefresh();

                airPlayStartTimeElapsed =0;
                mOldPlayers.clear();
                mOldPlayerId.clear();
            }
        });
    }

    /**
     * Builds the settings panel for one mirror view and wires remote-key handling. State shared by
     * the lambdas lives in one-element arrays, because captured locals must be effectively final.
     * pendingRenderType holds the render type awaiting confirmation (-1 for none), activeSection
     * the highlighted section, and pendingFocusTag the option to refocus after the dialog closes.
     * Without a content root, nothing is added and keys are not handled.
     */
    private void bindAirPlayRotateButton(Activity activity, MirrorVideoView mirrorVideoView) {
        ViewGroup contentRoot = resolveActivityContentRoot(activity);
        if (contentRoot == null) {
            PluginLogger.w(
                    AIRPLAY_HW_TAG,
                    "airplay settings bind skipped: no content root, activity=" + activity.getClass().getName()
            );
            return;
        }
        View panel = createAirPlaySettingsPanel(activity, mirrorVideoView);
        contentRoot.addView(panel, createSettingsPanelLayoutParams(activity, contentRoot));

        // One handler and one runnable per panel. The runnable hides the panel only if it is still
        // visible, resets the dialog state and returns focus to the content root.
        Handler settingsAutoHideHandler = new Handler(Looper.getMainLooper());
        Runnable settingsAutoHideRunnable = () -> {
            if (panel.getVisibility() == View.VISIBLE) {
                panel.setVisibility(View.GONE);
                resetAirPlaySettingsPanelState(panel);
                contentRoot.requestFocus();
                PluginLogger.i(AIRPLAY_HW_TAG, "airplay settings auto hide");
            }
        };
        // Looked up by tag once. createAirPlaySettingsPanel sets these tags; a missing one would
        // be null here, and the steps using it are skipped.
        View confirmContainer = panel.findViewWithTag("airplay_render_confirm_container");
        TextView confirmMessageView = panel.findViewWithTag("airplay_render_confirm_message");
        View confirmCancelButton = panel.findViewWithTag("airplay_render_confirm_cancel");
        View confirmSubmitButton = panel.findViewWithTag("airplay_render_confirm_submit");
        int[] pendingRenderType = new int[]{-1};
        int[] activeSection = new int[]{AIRPLAY_SETTINGS_SECTION_ROTATE};
        final String[] pendingFocusTag = new String[]{null};
        // Central key handler, which every option and dialog-button listener also calls first. It
        // consumes BACK while the panel is visible and restarts the auto-hide on fresh key-downs.
        // It opens the panel on a settings key while hidden and closes it on a menu key while
        // open. Returning false lets the option listeners handle DPAD navigation.
        View.OnKeyListener settingsKeyListener = (v, keyCode, event) -> {
            if (event == null) {
                return false;
            }

            PluginLogger.i(
                    AIRPLAY_HW_TAG,
                    "airplay settings key, activity=" + activity.getClass().getName()
                            + ", action=" + keyActionName(event.getAction())
                            + ", keyCode=" + keyCode
                            + ", keyName=" + KeyEvent.keyCodeToString(keyCode)
                            + ", repeat=" + event.getRepeatCount()
            );

            // Auto-hide is not restarted while the confirm dialog is open, because opening the
            // dialog cancelled it and the dialog waits for an answer.
            boolean confirmVisible = confirmContainer != null
                    && confirmContainer.getVisibility() == View.VISIBLE;
            if (panel.getVisibility() == View.VISIBLE
                    && !confirmVisible
                    && event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getRepeatCount() == 0) {
                resetAirPlaySettingsAutoHide(settingsAutoHideHandler, settingsAutoHideRunnable);
            }

            // While the panel shows, BACK is consumed for both down and up but acts only on the
            // first down: with the dialog open it works like Cancel, otherwise it hides the panel.
            // While the panel is hidden, BACK falls through to the activity.
            if (keyCode == KeyEvent.KEYCODE_BACK && panel.getVisibility() == View.VISIBLE) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    if (confirmContainer != null && confirmContainer.getVisibility() == View.VISIBLE) {
                        pendingRenderType[0] = -1;
                        resetAirPlaySettingsPanelState(panel);
                        View focusTarget = findAirPlaySettingsPendingFocusTarget(panel, pendingFocusTag[0], activeSection[0], mirrorVideoView);
                        pendingFocusTag[0] = null;
                        if (focusTarget != null) {
                            focusTarget.requestFocus();
                        }
                        resetAirPlaySettingsAutoHide(settingsAutoHideHandler, settingsAutoHideRunnable);
                        return true;
                    }
                    hideAirPlaySettingsPanel(panel, contentRoot, settingsAutoHideHandler, settingsAutoHideRunnable);
                    PluginLogger.i(AIRPLAY_HW_TAG, "airplay settings hide by back");
                }
                return true;
            }

            // From here on only a first key-down counts; key-ups and auto-repeats are passed on.
            if (event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() != 0) {
                return false;
            }

            // DPAD up or down also opens a hidden panel. While the panel is visible those two keys
            // return false, so the option listener can switch sections; an open dialog swallows
            // all settings keys.
            if (isAirPlaySettingsKey(keyCode)) {
                if (panel.getVisibility() == View.VISIBLE) {
                    if (confirmVisible) {
                        return true;
                    }
                    if (keyCode == KeyEvent.KEYCODE_MENU
                            || keyCode == KeyEvent.KEYCODE_SETTINGS
                            || keyCode == KeyEvent.KEYCODE_TV_CONTENTS_MENU) {
                        hideAirPlaySettingsPanel(panel, contentRoot, settingsAutoHideHandler, settingsAutoHideRunnable);
                        return true;
                    }
                    return false;
                }
                // Opening starts in the rotate section, with the current selections redrawn and
                // focus on the option for the angle now shown.
                showAirPlaySettingsPanel(panel, settingsAutoHideHandler, settingsAutoHideRunnable);
                syncAirPlaySettingsSelection(panel, mirrorVideoView);
                activeSection[0] = AIRPLAY_SETTINGS_SECTION_ROTATE;
                switchAirPlaySettingsSection(panel, activeSection[0], false);
                View focusTarget = findAirPlaySettingsFocusTarget(panel, activeSection[0], mirrorVideoView);
                if (focusTarget != null) {
                    focusTarget.requestFocus();
                }
                return true;
            }
            return false;
        };
        // Made focusable so it can hold focus and receive keys itself when no option has focus.
        panel.setFocusable(true);
        panel.setFocusableInTouchMode(true);
        panel.setOnKeyListener(settingsKeyListener);

        // Options pass keys to the central handler first. Example: with the panel open and focus
        // on the 90° option, pressing DPAD down makes the central handler return false. Here the
        // section then flips from rotate to render with animation, and focus moves to the button
        // of the current render type.
        View.OnKeyListener optionKeyListener = (v, keyCode, event) -> {
            if (settingsKeyListener.onKey(v, keyCode, event)) {
                return true;
            }
            if (event == null || event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() != 0) {
                return false;
            }
            if (confirmContainer != null && confirmContainer.getVisibility() == View.VISIBLE) {
                return false;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                activeSection[0] = activeSection[0] == AIRPLAY_SETTINGS_SECTION_RENDER
                        ? AIRPLAY_SETTINGS_SECTION_ROTATE
                        : AIRPLAY_SETTINGS_SECTION_RENDER;
                switchAirPlaySettingsSection(panel, activeSection[0], true);
                View focusTarget = findAirPlaySettingsFocusTarget(panel, activeSection[0], mirrorVideoView);
                if (focusTarget != null) {
                    focusTarget.requestFocus();
                }
                resetAirPlaySettingsAutoHide(settingsAutoHideHandler, settingsAutoHideRunnable);
                return true;
            }
            return false;
        };

        // Standard-mode option (render type 1). Clicking the mode already in effect does nothing.
        // Otherwise the choice goes into pendingRenderType, auto-hide is cancelled, and the
        // confirm dialog opens with focus on Cancel. Nothing is saved until Submit.
        View renderStandardButton = panel.findViewWithTag("airplay_render_option_texture");
        if (renderStandardButton != null) {
            renderStandardButton.setOnKeyListener(optionKeyListener);
            renderStandardButton.setOnClickListener(v -> {
                resetAirPlaySettingsAutoHide(settingsAutoHideHandler, settingsAutoHideRunnable);
                activeSection[0] = AIRPLAY_SETTINGS_SECTION_RENDER;
                switchAirPlaySettingsSection(panel, activeSection[0], false);
                int selectedRenderType = 1;
                if (selectedRenderType == getPreferredAirPlayRenderType()) {
                    return;
                }
                pendingRenderType[0] = selectedRenderType;
                pendingFocusTag[0] = "airplay_render_option_texture";
                settingsAutoHideHandler.removeCallbacks(settingsAutoHideRunnable);
                if (confirmMessageView != null) {
                    confirmMessageView.setText(buildAirPlayRenderConfirmText(selectedRenderType));
                }
                if (confirmSubmitButton instanceof Button) {
                    ((Button) confirmSubmitButton).setText("确定");
                }
                if (confirmContainer != null) {
                    confirmContainer.setVisibility(View.VISIBLE);
                }
                if (confirmCancelButton != null) {
                    confirmCancelButton.requestFocus();
                }
            });
        }
        // Same flow for compatibility mode, render type 0.
        View renderCompatibilityButton = panel.findViewWithTag("airplay_render_option_surface");
        if (renderCompatibilityButton != null) {
            renderCompatibilityButton.setOnKeyListener(optionKeyListener);
            renderCompatibilityButton.setOnClickListener(v -> {
                resetAirPlaySettingsAutoHide(settingsAutoHideHandler, settingsAutoHideRunnable);
                activeSection[0] = AIRPLAY_SETTINGS_SECTION_RENDER;
                switchAirPlaySettingsSection(panel, activeSection[0], false);
                int selectedRenderType = 0;
                if (selectedRenderType == getPreferredAirPlayRenderType()) {
                    return;
                }
                pendingRenderType[0] = selectedRenderType;
                pendingFocusTag[0] = "airplay_render_option_surface";
                settingsAutoHideHandler.removeCallbacks(settingsAutoHideRunnable);
                if (confirmMessageView != null) {
                    confirmMessageView.setText(buildAirPlayRenderConfirmText(selectedRenderType));
                }
                if (confirmSubmitButton instanceof Button) {
                    ((Button) confirmSubmitButton).setText("确定");
                }
                if (confirmContainer != null) {
                    confirmContainer.setVisibility(View.VISIBLE);
                }
                if (confirmCancelButton != null) {
                    confirmCancelButton.requestFocus();
                }
            });
        }

        // One click handler per angle; each lambda captures its own angle value.
        int[] rotateAngles = new int[]{0, 90, 180, 270};
        for (int angle : rotateAngles) {
            View rotateOption = panel.findViewWithTag("airplay_rotate_option_" + angle);
            if (rotateOption != null) {
                rotateOption.setOnKeyListener(optionKeyListener);
                rotateOption.setOnClickListener(v -> {
                    resetAirPlaySettingsAutoHide(settingsAutoHideHandler, settingsAutoHideRunnable);
                    activeSection[0] = AIRPLAY_SETTINGS_SECTION_ROTATE;
                    switchAirPlaySettingsSection(panel, activeSection[0], false);
                    // In compatibility mode a non-zero angle cannot be applied, so the dialog
                    // offers a switch to standard mode instead, with the submit label changed.
                    // Picking 0° in that mode falls through and is applied like any other angle.
                    if (!mirrorVideoView.supportsAirPlayDisplayRotation() && angle != 0) {
                        pendingRenderType[0] = 1;
                        pendingFocusTag[0] = "airplay_rotate_option_" + angle;
                        settingsAutoHideHandler.removeCallbacks(settingsAutoHideRunnable);
                        if (confirmMessageView != null) {
                            confirmMessageView.setText(buildAirPlayRotateRenderGuideText());
                        }
                        if (confirmSubmitButton instanceof Button) {
                            ((Button) confirmSubmitButton).setText("切换模式");
                        }
                        if (confirmContainer != null) {
                            confirmContainer.setVisibility(View.VISIBLE);
                        }
                        if (confirmCancelButton != null) {
                            confirmCancelButton.requestFocus();
                        }
                        return;
                    }
                    // The angle is stored on the callback and applied to the view, then the check
                    // marks are redrawn from the angle the view reports.
                    ensureCastEventCallbackInitialized();
                    esCastEventCallback.setAirPlayDisplayRotationAngle(angle);
                    mirrorVideoView.applyAirPlayDisplayRotation(angle);
                    syncAirPlaySettingsSelection(panel, mirrorVideoView);
                    PluginLogger.i(AIRPLAY_HW_TAG, "airplay local rotate angle=" + angle);
                });
            }
        }

        if (confirmCancelButton != null) {
            // Cancel: RIGHT moves focus to Submit; LEFT, UP and DOWN are consumed so focus cannot
            // leave the dialog; other keys fall through.
            confirmCancelButton.setOnKeyListener((v, keyCode, event) -> {
                if (settingsKeyListener.onKey(v, keyCode, event)) {
                    return true;
                }
                if (confirmContainer == null || confirmContainer.getVisibility() != View.VISIBLE) {
                    return false;
                }
                if (event == null || event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() != 0) {
                    return false;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    if (confirmSubmitButton != null) {
                        confirmSubmitButton.requestFocus();
                    }
                    return true;
                }
                return keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                        || keyCode == KeyEvent.KEYCODE_DPAD_UP
                        || keyCode == KeyEvent.KEYCODE_DPAD_DOWN;
            });
            // Drops the pending choice, closes the dialog and refocuses the option that opened it,
            // or the option for the current state if that tag no longer resolves, then restarts
            // auto-hide.
            confirmCancelButton.setOnClickListener(v -> {
                pendingRenderType[0] = -1;
                resetAirPlaySettingsPanelState(panel);
                View focusTarget = findAirPlaySettingsPendingFocusTarget(panel, pendingFocusTag[0], activeSection[0], mirrorVideoView);
                pendingFocusTag[0] = null;
                if (focusTarget != null) {
                    focusTarget.requestFocus();
                }
                resetAirPlaySettingsAutoHide(settingsAutoHideHandler, settingsAutoHideRunnable);
            });
        }

        if (confirmSubmitButton != null) {
            // Submit mirrors Cancel: LEFT goes back to Cancel, and RIGHT, UP and DOWN are
            // consumed.
            confirmSubmitButton.setOnKeyListener((v, keyCode, event) -> {
                if (settingsKeyListener.onKey(v, keyCode, event)) {
                    return true;
                }
                if (confirmContainer == null || confirmContainer.getVisibility() != View.VISIBLE) {
                    return false;
                }
                if (event == null || event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() != 0) {
                    return false;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    if (confirmCancelButton != null) {
                        confirmCancelButton.requestFocus();
                    }
                    return true;
                }
                return keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                        || keyCode == KeyEvent.KEYCODE_DPAD_UP
                        || keyCode == KeyEvent.KEYCODE_DPAD_DOWN;
            });
            confirmSubmitButton.setOnClickListener(v -> {
                // Without a valid pending type, the dialog just closes.
                if (pendingRenderType[0] != 0
                        && pendingRenderType[0] != 1) {
                    pendingRenderType[0] = -1;
                    resetAirPlaySettingsPanelState(panel);
                    resetAirPlaySettingsAutoHide(settingsAutoHideHandler, settingsAutoHideRunnable);
                    return;
                }
                // The choice is saved and the panel hides. 200 ms later the AirPlay session is
                // stopped through the callback, so the sender has to cast again, and the next
                // onAirPlayCreate reads the saved type. Example: choosing compatibility while in
                // standard mode saves 0 and ends the session.
                persistPreferredAirPlayRenderType(pendingRenderType[0]);
                pendingRenderType[0] = -1;
                pendingFocusTag[0] = null;
                resetAirPlaySettingsPanelState(panel);
                hideAirPlaySettingsPanel(panel, contentRoot, settingsAutoHideHandler, settingsAutoHideRunnable);
                settingsAutoHideHandler.postDelayed(() -> {
                    ensureCastEventCallbackInitialized();
                    esCastEventCallback.stopAirPlay();
                }, 200);
            });
        }

        // The content root takes focus first, so the first key press reaches the central handler;
        // the decor view gets the same listener as a further fallback.
        contentRoot.setFocusable(true);
        contentRoot.setFocusableInTouchMode(true);
        contentRoot.setOnKeyListener(settingsKeyListener);
        contentRoot.requestFocus();

        activity.getWindow().getDecorView().setFocusable(true);
        activity.getWindow().getDecorView().setFocusableInTouchMode(true);
        activity.getWindow().getDecorView().setOnKeyListener(settingsKeyListener);

        PluginLogger.i(AIRPLAY_HW_TAG, "airplay settings bound, activity=" + activity.getClass().getName());
    }

    /**
     * The dialog state is reset before the panel becomes visible, and then the 5 s countdown
     * starts.
     */
    private void showAirPlaySettingsPanel(View panel, Handler handler, Runnable autoHideRunnable) {
        resetAirPlaySettingsPanelState(panel);
        panel.setVisibility(View.VISIBLE);
        resetAirPlaySettingsAutoHide(handler, autoHideRunnable);
    }

    /**
     * Cancels the countdown first, so a pending auto-hide cannot run after a manual close. Focus
     * then returns to the content root, so later keys still reach the central handler.
     */
    private void hideAirPlaySettingsPanel(View panel, ViewGroup contentRoot, Handler handler, Runnable autoHideRunnable) {
        handler.removeCallbacks(autoHideRunnable);
        resetAirPlaySettingsPanelState(panel);
        panel.setVisibility(View.GONE);
        contentRoot.requestFocus();
    }

    /**
     * Restores the closed-dialog look: primary actions visible, dialog hidden and the submit label
     * set back after the rotate-guide text. The pending values in bindAirPlayRotateButton are
     * cleared by its callers, not here.
     */
    private void resetAirPlaySettingsPanelState(View panel) {
        View primaryButtonContainer = panel.findViewWithTag("airplay_settings_primary_actions");
        if (primaryButtonContainer != null) {
            primaryButtonContainer.setVisibility(View.VISIBLE);
        }
        View confirmContainer = panel.findViewWithTag("airplay_render_confirm_container");
        if (confirmContainer != null) {
            confirmContainer.setVisibility(View.GONE);
        }
        View confirmSubmitButton = panel.findViewWithTag("airplay_render_confirm_submit");
        if (confirmSubmitButton instanceof Button) {
            ((Button) confirmSubmitButton).setText("确定");
        }
    }

    /**
     * Does nothing unless the stack and both sections exist. Running animations are cancelled
     * first, so a quick double toggle starts from the current positions.
     */
    private void switchAirPlaySettingsSection(View panel, int section, boolean animated) {
        View stackContainer = panel.findViewWithTag("airplay_settings_stack");
        View rotateSection = panel.findViewWithTag("airplay_rotate_section");
        View renderSection = panel.findViewWithTag("airplay_render_section");
        View rotateOptionsContainer = panel.findViewWithTag("airplay_rotate_options_container");
        View renderOptionsContainer = panel.findViewWithTag("airplay_render_options_container");
        if (stackContainer == null || rotateSection == null || renderSection == null) {
            return;
        }
        rotateSection.animate().cancel();
        renderSection.animate().cancel();
        boolean renderSelected = section == AIRPLAY_SETTINGS_SECTION_RENDER;
        updateAirPlaySettingsSectionOptionsVisibility(renderOptionsContainer, renderSelected);
        updateAirPlaySettingsSectionOptionsVisibility(rotateOptionsContainer, !renderSelected);
        updateAirPlaySettingsSectionStyle(panel, section);
        // Offsets inside the clipped 174 dp stack. With render selected, the render section sits
        // at 48 dp and rotate at 174 dp, fully below the clip. With rotate selected, render sits
        // at 0 showing only its title, since its options are gone, and rotate sits at 48 dp under
        // it. Example: at density 2.0, 48 dp is 96 px and 174 dp is 348 px.
        float collapseY = 0f;
        float expandedY = dp(panel.getContext(), 48);
        float hiddenBelowY = dp(panel.getContext(), 174);
        float renderTargetY = renderSelected ? expandedY : collapseY;
        float rotateTargetY = renderSelected ? hiddenBelowY : expandedY;
        if (!animated) {
            rotateSection.setTranslationY(rotateTargetY);
            renderSection.setTranslationY(renderTargetY);
            return;
        }
        rotateSection.animate().translationY(rotateTargetY).setDuration(AIRPLAY_SETTINGS_SWITCH_ANIM_MS).start();
        renderSection.animate().translationY(renderTargetY).setDuration(AIRPLAY_SETTINGS_SWITCH_ANIM_MS).start();
    }

    private void updateAirPlaySettingsSectionOptionsVisibility(View optionsContainer, boolean visible) {
        if (optionsContainer == null) {
            return;
        }

        optionsContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Marks the saved render type and the displayed angle. The angle comes from
     * getDisplayedAirPlayRotationAngle, so compatibility mode marks 0° whatever angle was picked.
     */
    private void syncAirPlaySettingsSelection(View panel, MirrorVideoView mirrorVideoView) {
        updateAirPlaySettingsOptionSelected(panel, "airplay_render_option_texture", getPreferredAirPlayRenderType() == 1);
        updateAirPlaySettingsOptionSelected(panel, "airplay_render_option_surface", getPreferredAirPlayRenderType() == 0);
        int displayedAngle = getDisplayedAirPlayRotationAngle(mirrorVideoView);
        int[] rotateAngles = new int[]{0, 90, 180, 270};
        for (int angle : rotateAngles) {
            updateAirPlaySettingsOptionSelected(panel, "airplay_rotate_option_" + angle, displayedAngle == angle);
        }
    }

    /**
     * Relies on the tag suffixes "_selected_badge" and "_label" set in createSettingOptionItem.
     * The selected flag also picks the selected-state drawable of the option's background.
     */
    private void updateAirPlaySettingsOptionSelected(View panel, String optionTag, boolean selected) {
        View optionView = panel.findViewWithTag(optionTag);
        if (optionView != null) {
            optionView.setSelected(selected);
        }
        View badgeView = panel.findViewWithTag(optionTag + "_selected_badge");
        if (badgeView != null) {
            badgeView.setVisibility(selected ? View.VISIBLE : View.GONE);
        }
        View labelView = panel.findViewWithTag(optionTag + "_label");
        if (labelView instanceof TextView) {
            ((TextView) labelView).setTextColor(selected ? 0xFFFFFFFF : 0xFFEDE4DE);
        }
    }

    /**
     * Highlights the title of the active section and dims the other.
     */
    private void updateAirPlaySettingsSectionStyle(View panel, int section) {
        TextView rotateTitle = panel.findViewWithTag("airplay_rotate_title");
        TextView renderTitle = panel.findViewWithTag("airplay_render_title");
        boolean renderSelected = section == AIRPLAY_SETTINGS_SECTION_RENDER;
        updateAirPlaySettingsMenuItemStyle(renderTitle, renderSelected);
        updateAirPlaySettingsMenuItemStyle(rotateTitle, !renderSelected);
    }

    /**
     * Selected titles are 20 sp, bold and opaque; the others are 18 sp, normal weight, at 0.72
     * alpha.
     */
    private void updateAirPlaySettingsMenuItemStyle(TextView view, boolean selected) {
        if (view == null) {
            return;
        }
        view.setTextColor(selected ? 0xFFFFFFFF : 0x99FFFFFF);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, selected ? 20f : 18f);
        view.setTypeface(Typeface.DEFAULT, selected ? Typeface.BOLD : Typeface.NORMAL);
        view.setAlpha(selected ? 1f : 0.72f);
    }

    /**
     * The render section focuses the button of the saved render type; the rotate section focuses
     * the option for the displayed angle. An angle outside 0, 90, 180 and 270 finds no view, and
     * focus stays where it is.
     */
    private View findAirPlaySettingsFocusTarget(View panel, int section, MirrorVideoView mirrorVideoView) {
        if (section == AIRPLAY_SETTINGS_SECTION_RENDER) {
            int currentRenderType = getPreferredAirPlayRenderType();
            return panel.findViewWithTag(currentRenderType == 0
                    ? "airplay_render_option_surface"
                    : "airplay_render_option_texture");
        }
        int displayAngle = getDisplayedAirPlayRotationAngle(mirrorVideoView);
        return panel.findViewWithTag("airplay_rotate_option_" + displayAngle);
    }

    /**
     * Prefers the option that opened the dialog, and falls back to the current-state target when
     * no tag is pending or the tag no longer resolves.
     */
    private View findAirPlaySettingsPendingFocusTarget(View panel, String pendingTag, int section, MirrorVideoView mirrorVideoView) {
        if (pendingTag != null) {
            View pendingView = panel.findViewWithTag(pendingTag);
            if (pendingView != null) {
                return pendingView;
            }
        }
        return findAirPlaySettingsFocusTarget(panel, section, mirrorVideoView);
    }

    /**
     * Removing before posting keeps a single pending hide, so the panel closes 5 s after the
     * latest press.
     */
    private void resetAirPlaySettingsAutoHide(Handler handler, Runnable autoHideRunnable) {
        handler.removeCallbacks(autoHideRunnable);
        handler.postDelayed(autoHideRunnable, AIRPLAY_SETTINGS_AUTO_HIDE_DELAY_MS);
    }

    /**
     * Returns the first child of the content frame when it is a ViewGroup, otherwise the content
     * frame itself. Returns null when the frame is missing or empty, which makes
     * bindAirPlayRotateButton skip the panel.
     */
    private ViewGroup resolveActivityContentRoot(Activity activity) {
        ViewGroup androidContent = activity.findViewById(android.R.id.content);
        if (androidContent == null || androidContent.getChildCount() == 0) {
            return null;
        }
        View content = androidContent.getChildAt(0);
        if (content instanceof ViewGroup) {
            return (ViewGroup) content;
        }
        return androidContent;
    }

    /**
     * The panel fills its parent and is bottom-aligned in RelativeLayout and FrameLayout parents;
     * any other parent gets plain params without alignment.
     */
    private ViewGroup.LayoutParams createSettingsPanelLayoutParams(Context context, ViewGroup parent) {
        int panelHeight = ViewGroup.LayoutParams.MATCH_PARENT;
        if (parent instanceof RelativeLayout) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    panelHeight
            );
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            return lp;
        }
        if (parent instanceof FrameLayout) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    panelHeight
            );
            lp.gravity = Gravity.BOTTOM;
            return lp;
        }
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, panelHeight);
    }

    /**
     * Everything is built in code and found later by tag, so the tag strings are the contract with
     * the key handlers. The panel starts hidden, with the dialog hidden, the current selections
     * marked and the rotate section in place.
     */
    private View createAirPlaySettingsPanel(Activity activity, MirrorVideoView mirrorVideoView) {
        RelativeLayout panel = new RelativeLayout(activity);
        // Vertical gradient from fully transparent at the top to dark at the bottom, so the video
        // stays visible above the controls.
        panel.setBackgroundDrawable(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x00000000, 0xB3000000}
        ));
        panel.setVisibility(View.GONE);

        RelativeLayout primaryContainer = new RelativeLayout(activity);
        primaryContainer.setTag("airplay_settings_primary_actions");
        RelativeLayout.LayoutParams primaryLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        primaryLp.addRule(RelativeLayout.ALIGN_PARENT_START);
        primaryLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        primaryLp.leftMargin = dp(activity, 48);
        primaryLp.bottomMargin = dp(activity, 40);

        // Clipping this 174 dp stack is what hides the rotate section when
        // switchAirPlaySettingsSection pushes it down to 174 dp.
        FrameLayout stackContainer = new FrameLayout(activity);
        stackContainer.setTag("airplay_settings_stack");
        stackContainer.setClipChildren(true);
        stackContainer.setClipToPadding(true);
        RelativeLayout.LayoutParams stackLp = new RelativeLayout.LayoutParams(
                dp(activity, 700),
                dp(activity, 174)
        );
        stackLp.addRule(RelativeLayout.ALIGN_PARENT_START);
        stackLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        LinearLayout rotateSection = new LinearLayout(activity);
        rotateSection.setTag("airplay_rotate_section");
        rotateSection.setOrientation(LinearLayout.VERTICAL);
        rotateSection.setPadding(0, 0, 0, 0);
        TextView rotateTitle = createSettingMenuItem(activity, "旋转角度");
        rotateTitle.setTag("airplay_rotate_title");
        rotateSection.addView(rotateTitle, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        LinearLayout renderSection = new LinearLayout(activity);
        renderSection.setTag("airplay_render_section");
        renderSection.setOrientation(LinearLayout.VERTICAL);
        TextView renderTitle = createSettingMenuItem(activity, "渲染模式");
        renderTitle.setTag("airplay_render_title");
        renderSection.addView(renderTitle, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        LinearLayout.LayoutParams rotateOptionsLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        rotateOptionsLp.topMargin = dp(activity, 14);
        LinearLayout rotateOptionsContainer = new LinearLayout(activity);
        rotateOptionsContainer.setTag("airplay_rotate_options_container");
        rotateOptionsContainer.setOrientation(LinearLayout.HORIZONTAL);
        rotateOptionsContainer.setGravity(Gravity.CENTER_VERTICAL);
        // Builds the four angle options, tagged airplay_rotate_option_0 through
        // airplay_rotate_option_270. bindAirPlayRotateButton and syncAirPlaySettingsSelection
        // iterate the same four values, so adding an angle means changing all three arrays.
        int[] rotateAngles = new int[]{0, 90, 180, 270};
        for (int i = 0; i < rotateAngles.length; i++) {
            View rotateOptionButton = createSettingOptionItem(activity, "airplay_rotate_option_" + rotateAngles[i], String.valueOf(rotateAngles[i]));
            LinearLayout.LayoutParams rotateOptionLp = new LinearLayout.LayoutParams(
                    dp(activity, 148),
                    dp(activity, 56)
            );
            // A 12 dp gap before every option except the first.
            if (i > 0) {
                rotateOptionLp.leftMargin = dp(activity, 12);
            }
            rotateOptionsContainer.addView(rotateOptionButton, rotateOptionLp);
        }
        rotateSection.addView(rotateOptionsContainer, rotateOptionsLp);

        LinearLayout.LayoutParams renderOptionsLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        renderOptionsLp.topMargin = dp(activity, 14);
        LinearLayout renderOptionsContainer = new LinearLayout(activity);
        renderOptionsContainer.setTag("airplay_render_options_container");
        renderOptionsContainer.setOrientation(LinearLayout.HORIZONTAL);
        renderOptionsContainer.setGravity(Gravity.CENTER_VERTICAL);
        // Standard mode comes first with the texture tag and compatibility second with the surface
        // tag, matching render types 1 and 0.
        View renderStandardButton = createSettingOptionItem(activity, "airplay_render_option_texture", buildAirPlayRenderOptionText(1));
        renderOptionsContainer.addView(renderStandardButton, new LinearLayout.LayoutParams(
                dp(activity, 148),
                dp(activity, 56)
        ));
        View renderCompatibilityButton = createSettingOptionItem(activity, "airplay_render_option_surface", buildAirPlayRenderOptionText(0));
        LinearLayout.LayoutParams renderCompatibilityLp = new LinearLayout.LayoutParams(
                dp(activity, 148),
                dp(activity, 56)
        );
        renderCompatibilityLp.leftMargin = dp(activity, 12);
        renderOptionsContainer.addView(renderCompatibilityButton, renderCompatibilityLp);
        renderSection.addView(renderOptionsContainer, renderOptionsLp);

        FrameLayout.LayoutParams renderSectionLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        renderSectionLp.gravity = Gravity.TOP | Gravity.START;
        FrameLayout.LayoutParams rotateSectionLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        rotateSectionLp.gravity = Gravity.TOP | Gravity.START;
        // Render is added first and rotate second, so rotate draws on top wherever the two
        // overlap.
        stackContainer.addView(renderSection, renderSectionLp);
        stackContainer.addView(rotateSection, rotateSectionLp);

        primaryContainer.addView(stackContainer, stackLp);

        // Full-panel dim layer holding a centered 352×174 dp card. It is added after the primary
        // container, so it covers that container when visible.
        FrameLayout confirmContainer = new FrameLayout(activity);
        confirmContainer.setTag("airplay_render_confirm_container");
        confirmContainer.setVisibility(View.GONE);
        confirmContainer.setBackgroundColor(0x73000000);
        RelativeLayout confirmCard = new RelativeLayout(activity);
        confirmCard.setBackgroundDrawable(createConfirmDialogCardBackground(activity));
        confirmCard.setPadding(dp(activity, 28), dp(activity, 20), dp(activity, 28), dp(activity, 18));
        confirmCard.setFocusable(true);
        confirmCard.setFocusableInTouchMode(true);

        TextView confirmMessageView = new TextView(activity);
        confirmMessageView.setTag("airplay_render_confirm_message");
        confirmMessageView.setTextColor(0xFFF7FBFF);
        confirmMessageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        confirmMessageView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        confirmMessageView.setLineSpacing(0f, 1.18f);
        confirmMessageView.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams confirmMessageLp = new RelativeLayout.LayoutParams(
                dp(activity, 352),
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        confirmMessageLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        confirmMessageLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        confirmMessageLp.topMargin = dp(activity, 4);
        confirmCard.addView(confirmMessageView, confirmMessageLp);

        LinearLayout confirmButtonRow = new LinearLayout(activity);
        confirmButtonRow.setOrientation(LinearLayout.HORIZONTAL);
        confirmButtonRow.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams confirmButtonRowLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        confirmButtonRowLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        confirmButtonRowLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        confirmButtonRowLp.bottomMargin = dp(activity, 6);
        Button cancelButton = createConfirmDialogActionButton(activity, "取消");
        cancelButton.setTag("airplay_render_confirm_cancel");
        LinearLayout.LayoutParams cancelButtonLp = new LinearLayout.LayoutParams(
                dp(activity, 96),
                dp(activity, 34)
        );
        confirmButtonRow.addView(cancelButton, cancelButtonLp);
        Button submitButton = createConfirmDialogActionButton(activity, "确定");
        submitButton.setTag("airplay_render_confirm_submit");
        LinearLayout.LayoutParams submitButtonLp = new LinearLayout.LayoutParams(
                dp(activity, 96),
                dp(activity, 34)
        );
        submitButtonLp.leftMargin = dp(activity, 36);
        confirmButtonRow.addView(submitButton, submitButtonLp);
        confirmCard.addView(confirmButtonRow, confirmButtonRowLp);

        panel.addView(primaryContainer, primaryLp);
        FrameLayout.LayoutParams confirmCardLp = new FrameLayout.LayoutParams(
                dp(activity, 352),
                dp(activity, 174)
        );
        confirmCardLp.gravity = Gravity.CENTER;
        confirmContainer.addView(confirmCard, confirmCardLp);
        RelativeLayout.LayoutParams confirmOverlayLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        panel.addView(confirmContainer, confirmOverlayLp);

        // Sets the initial state without animation: selections match the saved type and the
        // displayed angle, and the rotate section is shown.
        syncAirPlaySettingsSelection(panel, mirrorVideoView);
        switchAirPlaySettingsSection(panel, AIRPLAY_SETTINGS_SECTION_ROTATE, false);
        return panel;
    }

    /**
     * MENU, SETTINGS, TV contents menu and DPAD up/down all open the panel; only the first three
     * close it.
     */
    private boolean isAirPlaySettingsKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_SETTINGS
                || keyCode == KeyEvent.KEYCODE_MENU
                || keyCode == KeyEvent.KEYCODE_TV_CONTENTS_MENU
                || keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN;
    }

    /**
     * Used only to make the key logs readable; any other action value logs as UNKNOWN.
     */
    private String keyActionName(int action) {
        if (action == KeyEvent.ACTION_DOWN) {
            return "DOWN";
        }
        if (action == KeyEvent.ACTION_UP) {
            return "UP";
        }
        if (action == KeyEvent.ACTION_MULTIPLE) {
            return "MULTIPLE";
        }
        return "UNKNOWN";
    }

    /**
     * StateListDrawable picks the first matching state, so focused and pressed take precedence
     * over selected. A focused option shows the focus gradient, and the selected outline appears
     * once focus moves away.
     */
    private StateListDrawable createSettingButtonBackground(Context context) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_focused}, createSettingButtonShape(context, true));
        drawable.addState(new int[]{android.R.attr.state_pressed}, createSettingButtonShape(context, true));
        drawable.addState(new int[]{android.R.attr.state_selected}, createSettingButtonSelectedShape(context));
        drawable.addState(new int[]{}, createSettingButtonShape(context, false));
        return drawable;
    }

    private TextView createSettingMenuItem(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(0x99FFFFFF);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /**
     * An option is a focusable FrameLayout carrying the option tag. It holds a centered label
     * tagged with "_label" and an 18 dp check badge tagged with "_selected_badge" in the
     * bottom-end corner, hidden until updateAirPlaySettingsOptionSelected shows it.
     */
    private View createSettingOptionItem(Context context, String optionTag, String text) {
        FrameLayout container = new FrameLayout(context);
        container.setTag(optionTag);
        container.setFocusable(true);
        container.setBackgroundDrawable(createSettingButtonBackground(context));

        TextView labelView = new TextView(context);
        labelView.setTag(optionTag + "_label");
        labelView.setText(text);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        labelView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        labelView.setTextColor(0xFFEDE4DE);
        labelView.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams labelLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        container.addView(labelView, labelLp);

        TextView badgeView = new TextView(context);
        badgeView.setTag(optionTag + "_selected_badge");
        badgeView.setText("✓");
        badgeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        badgeView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        badgeView.setTextColor(0xFFFFFFFF);
        badgeView.setGravity(Gravity.CENTER);
        badgeView.setBackgroundDrawable(createSettingSelectedBadgeBackground(context));
        badgeView.setVisibility(View.GONE);
        FrameLayout.LayoutParams badgeLp = new FrameLayout.LayoutParams(
                dp(context, 18),
                dp(context, 18)
        );
        badgeLp.gravity = Gravity.BOTTOM | Gravity.END;
        badgeLp.rightMargin = dp(context, 1);
        badgeLp.bottomMargin = dp(context, 1);
        container.addView(badgeView, badgeLp);
        return container;
    }

    private Button createSettingOptionButton(Context context, String text) {
        Button button = new Button(context);
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setTextColor(createSettingButtonTextColor());
        button.setBackgroundDrawable(createSettingButtonBackground(context));
        button.setGravity(Gravity.CENTER);
        button.setFocusable(true);
        return button;
    }

    /**
     * Dialog buttons use their own state drawable and text colors; focused buttons swap fill and
     * text colors to mark focus.
     */
    private Button createConfirmDialogActionButton(Context context, String text) {
        Button button = new Button(context);
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setTextColor(createConfirmDialogActionTextColor());
        button.setBackgroundDrawable(createConfirmDialogButtonBackground(context));
        button.setGravity(Gravity.CENTER);
        button.setFocusable(true);
        return button;
    }

    private GradientDrawable createSettingSelectedBadgeBackground(Context context) {
        GradientDrawable shape = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFFFFA51C, 0xFFF65A12}
        );
        shape.setCornerRadius(dp(context, 5));
        return shape;
    }

    private GradientDrawable createSettingDialogBackground(Context context) {
        GradientDrawable shape = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF201410, 0xFF160D0A}
        );
        shape.setCornerRadius(dp(context, 14));
        shape.setStroke(dp(context, 1), 0xFF4D3A32);
        return shape;
    }

    private GradientDrawable createConfirmDialogCardBackground(Context context) {
        GradientDrawable shape = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF5E7180, 0xFF2F3E4D}
        );
        shape.setCornerRadius(dp(context, 14));
        shape.setStroke(dp(context, 1), 0x668CA3B4);
        return shape;
    }

    /**
     * There is no selected state here; only focus or press changes the look.
     */
    private StateListDrawable createConfirmDialogButtonBackground(Context context) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_focused}, createConfirmDialogButtonShape(context, true));
        drawable.addState(new int[]{android.R.attr.state_pressed}, createConfirmDialogButtonShape(context, true));
        drawable.addState(new int[]{}, createConfirmDialogButtonShape(context, false));
        return drawable;
    }

    private GradientDrawable createConfirmDialogButtonShape(Context context, boolean focused) {
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dp(context, 19));
        shape.setColor(focused ? 0xFFF4F8FB : 0xFF5D6C7B);
        shape.setStroke(dp(context, focused ? 2 : 1), focused ? 0xFFD5DDE4 : 0x80D8E1E8);
        return shape;
    }

    /**
     * focused chooses a two-color gradient and a 2 dp stroke; otherwise the shape is a flat fill
     * with a 1 dp stroke.
     */
    private GradientDrawable createSettingButtonShape(Context context, boolean focused) {
        GradientDrawable shape = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                focused ? new int[]{0xFFFFA51C, 0xFFF65A12} : new int[]{0xFF201410, 0xFF201410}
        );
        shape.setCornerRadius(dp(context, 10));
        shape.setStroke(dp(context, focused ? 2 : 1), focused ? 0xFFFF7A1A : 0xFF4D3A32);
        return shape;
    }

    private GradientDrawable createSettingButtonSelectedShape(Context context) {
        GradientDrawable shape = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFF201410, 0xFF201410}
        );
        shape.setCornerRadius(dp(context, 10));
        shape.setStroke(dp(context, 2), 0xFFFF8A1E);
        return shape;
    }

    /**
     * The order matters as in the drawables: focused, then pressed, then the default entry that
     * matches everything.
     */
    private ColorStateList createSettingButtonTextColor() {
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_focused},
                new int[]{android.R.attr.state_pressed},
                new int[]{}
        };
        int[] colors = new int[]{
                0xFFFFFFFF,
                0xFFFFFFFF,
                0xFFEDE4DE
        };
        return new ColorStateList(states, colors);
    }

    private ColorStateList createConfirmDialogActionTextColor() {
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_focused},
                new int[]{android.R.attr.state_pressed},
                new int[]{}
        };
        int[] colors = new int[]{
                0xFF1B2730,
                0xFF1B2730,
                0xFFF7FBFF
        };
        return new ColorStateList(states, colors);
    }

    /**
     * Converts dp to pixels and truncates. Example: 48 dp at density 1.5 gives 72 px, and 7 dp at
     * 1.5 gives 10 (10.5 truncated).
     */
    private int dp(Context context, int value) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                value,
                context.getResources().getDisplayMetrics()
        );
    }

    /**
     * Runs on the main looper from the refresh runnable or from startWifiBandRefresh. Every mirror
     * view in the map gets the same label, and the warning logic then sees the same text.
     */
    private void updateWifiBandDisplay() {
        String wifiBandText = getCurrentWifiBandText();
        synchronized (videoViews) {
            for (ExVideoView view : videoViews.values()) {
                if (view instanceof MirrorVideoView) {
                    ((MirrorVideoView) view).setWifiBandInfo(wifiBandText);
                }
            }
        }
        PluginLogger.i(AIRPLAY_HW_TAG, "wifi_band_info " + wifiBandText);
        maybeShowWifiBandWarning(wifiBandText);
    }

    /**
     * Shows the warning once per unbroken run of 2.4 GHz readings. Example: readings 2.4G, 2.4G,
     * 5G, 2.4G show it on the first and the fourth, because the 5G reading clears the warning and
     * re-arms the flag. "net" and "eth" also count as leaving 2.4 GHz.
     */
    private void maybeShowWifiBandWarning(String wifiBandText) {
        boolean is24G = wifiBandText != null && wifiBandText.contains("2.4G");
        if (!is24G) {
            wifiBandWarningShownForCurrent24G = false;
            hideWifiBandWarning();
            return;
        }
        if (wifiBandWarningShownForCurrent24G) {
            return;
        }
        wifiBandWarningShownForCurrent24G = true;
        synchronized (videoViews) {
            for (ExVideoView view : videoViews.values()) {
                if (view instanceof MirrorVideoView) {
                    ((MirrorVideoView) view).showWarningMessage(WIFI_WARNING_MESSAGE, WIFI_WARNING_DURATION_MS);
                }
            }
        }
    }

    /**
     * Clears the warning by showing an empty message with zero duration. This runs on every
     * reading outside 2.4 GHz, not only after a warning was shown.
     */
    private void hideWifiBandWarning() {
        synchronized (videoViews) {
            for (ExVideoView view : videoViews.values()) {
                if (view instanceof MirrorVideoView) {
                    ((MirrorVideoView) view).showWarningMessage("", 0);
                }
            }
        }
    }

    /**
     * Resetting the flag lets each resume warn again. Removing before posting keeps a single
     * refresh chain when resume repeats without a pause in between.
     */
    private void startWifiBandRefresh() {
        wifiBandWarningShownForCurrent24G = false;
        wifiBandRefreshRunning = true;
        wifiBandRefreshHandler.removeCallbacks(wifiBandRefreshRunnable);
        updateWifiBandDisplay();
        wifiBandRefreshHandler.postDelayed(wifiBandRefreshRunnable, WIFI_BAND_REFRESH_INTERVAL_MS);
        PluginLogger.i(AIRPLAY_HW_TAG, "wifi_band_refresh start intervalMs=" + WIFI_BAND_REFRESH_INTERVAL_MS);
    }

    /**
     * Clearing the flag also stops a run that is already queued from rescheduling itself.
     */
    private void stopWifiBandRefresh() {
        wifiBandRefreshRunning = false;
        wifiBandRefreshHandler.removeCallbacks(wifiBandRefreshRunnable);
        PluginLogger.i(AIRPLAY_HW_TAG, "wifi_band_refresh stop");
    }

    /**
     * The result is "net", "eth" or a band text from formatWifiBandText. "net" covers no active
     * connection, mobile or other network types, a missing Wi-Fi service or connection info, an
     * unknown frequency and any exception.
     */
    private String getCurrentWifiBandText() {
        try {
            Context appContext = mApplication.getApplicationContext();
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo =
                    connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
                return "net";
            }

            int networkType = activeNetworkInfo.getType();
            if (networkType == ConnectivityManager.TYPE_ETHERNET) {
                return "eth";
            }
            if (networkType != ConnectivityManager.TYPE_WIFI) {
                return "net";
            }

            WifiManager wifiManager =
                    (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                return "net";
            }

            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo == null) {
                return "net";
            }

            int frequency = resolveWifiFrequency(wifiManager, wifiInfo);
            if (frequency <= 0) {
                return "net";
            }
            return formatWifiBandText(frequency, wifiInfo.getRssi());
        } catch (Throwable t) {
            PluginLogger.w(AIRPLAY_HW_TAG, "getCurrentWifiBandText error", t);
            return "net";
        }
    }

    /**
     * Ranges are in MHz. Example: 2437 MHz at -60 dBm gives "2.4G " followed by the level and "%";
     * 5180 MHz gives "5G"; 5910 MHz lies between the ranges and gives "net". An unusable RSSI
     * leaves the band text alone, for example "6G".
     */
    private String formatWifiBandText(int frequency, int rssi) {
        String band;
        if (frequency >= 2400 && frequency <= 2500) {
            band = "2.4G";
        } else if (frequency >= 4900 && frequency <= 5900) {
            band = "5G";
        } else if (frequency >= 5925 && frequency <= 7125) {
            band = "6G";
        } else {
            return "net";
        }

        int level = formatWifiSignalLevel(rssi);
        return level >= 0 ? band + " " + level + "%" : band;
    }

    /**
     * An RSSI outside the open range (-127, 0) counts as unknown. calculateSignalLevel with 101
     * levels yields 0 to 100, which is used directly as a percentage; an exception also gives -1.
     */
    private int formatWifiSignalLevel(int rssi) {
        if (rssi <= -127 || rssi >= 0) {
            return -1;
        }
        try {
            return WifiManager.calculateSignalLevel(rssi, 101);
        } catch (Throwable e) {
            return -1;
        }
    }

    /**
     * Tries WifiInfo.getFrequency on API 21 and up, then the scan list matched by BSSID ignoring
     * case, then by SSID with the surrounding quotes from getSSID removed. 0 means not found, and
     * the caller turns it into "net".
     */
    private int resolveWifiFrequency(WifiManager wifiManager, WifiInfo wifiInfo) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int frequency = wifiInfo.getFrequency();
                if (frequency > 0) {
                    return frequency;
                }
            }

            List<ScanResult> scanResults = wifiManager.getScanResults();
            if (scanResults == null || scanResults.isEmpty()) {
                return 0;
            }

            String bssid = wifiInfo.getBSSID();
            if (!TextUtils.isEmpty(bssid)) {
                for (ScanResult scanResult : scanResults) {
                    if (scanResult != null && bssid.equalsIgnoreCase(scanResult.BSSID)) {
                        return scanResult.frequency;
                    }
                }
            }

            String ssid = wifiInfo.getSSID();
            if (!TextUtils.isEmpty(ssid)) {
                String normalizedSsid = ssid.replace("\"", "");
                for (ScanResult scanResult : scanResults) {
                    if (scanResult != null && normalizedSsid.equals(scanResult.SSID)) {
                        return scanResult.frequency;
                    }
                }
            }
        } catch (Throwable t) {
            PluginLogger.w(AIRPLAY_HW_TAG, "resolveWifiFrequency fallback error", t);
        }
        return 0;
    }

    /**
     * Runs on the request thread after closeAllPlayer accepted the player, with everything inside
     * a block synchronized on the lock object. Mirror models post listener setup and the activity
     * launch to the UI thread and then wait in waitForRun. URL, photo and music models bind the
     * session directly and launch nothing.
     */
    private void handlerMirror(ExPlayer exPlayer) {
        PluginLogger.e("--==>", "进入 handlerMirror model=" + exPlayer.getModel() + " thread=" + Thread.currentThread().getName());
        synchronized (StartMultiScreenLockObject.getInstance()) {
            switch (exPlayer.getModel()) {
                case ExPlayer.MODEL_TYPE_AIRPLAY:  //apple类型
                    // reset() runs before the activity launch, so the awake() from this session's
                    // onAirPlayResume follows it.
                    StartMultiScreenLockObject.getInstance().reset();

                    uploadExceptionTrack(CAST_RECEIVE, "投屏请求数", exPlayer.getModel());

                    // Listener setup is posted before the launch, so the lifecycle listener is set
                    // before the activity starts.
                    ThreadUtils.runOnUiThread(() -> setAirPlayViewListener(exPlayer));

                    ThreadUtils.runOnUiThread(() -> {
                        Intent intent = new Intent();
                        // One Build.BRAND value starts the AirPlay activity in this plugin's
                        // package; every other brand starts the SDK's AirPlay activity.
                        // FLAG_ACTIVITY_NEW_TASK is required because the start uses the
                        // application context.
                        if (Build.BRAND.equals("Hisense")) {
                            intent.setClassName("ixvatra.plugin.dlna.general", "ixvatra.plugin.dlna.yr.ariplay.activity.AirPlayActivity");
                        } else {
                            intent.setClassName("tv.huan.xiaoyoucast", "dradelor.sdk.support.airplay.EsAirPlayActivity");
                        }
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Utils.getApp().startActivity(intent);
                    });
                    // waitForRun is paired with the awake() that onAirPlayResume calls on the same
                    // object. Once it returns, the player is flagged as playing audio and the lock
                    // flag is set to 0.
                    StartMultiScreenLockObject.getInstance().waitForRun();
                    exPlayer.setPlayingAudio(true);
                    StartMultiScreenLockObject.getInstance().setLockFlag(0);

                    break;

                // Audio-only mirroring follows the same steps as mirror video; onAirPlayCreate
                // picks the audio view from the model.
                case ExPlayer.MODEL_TYPE_AIRPLAY_AUDIO: //apple纯音频播放
                    StartMultiScreenLockObject.getInstance().reset();

                    uploadExceptionTrack(CAST_RECEIVE, "投屏请求数", exPlayer.getModel());
                    ThreadUtils.runOnUiThread(() -> setAirPlayViewListener(exPlayer));

                    ThreadUtils.runOnUiThread(() -> {
                        Intent intent = new Intent();
                        if (Build.BRAND.equals("Hisense")) {
                            intent.setClassName("ixvatra.plugin.dlna.general", "ixvatra.plugin.dlna.yr.ariplay.activity.AirPlayActivity");
                        } else {
                            intent.setClassName("tv.huan.xiaoyoucast", "dradelor.sdk.support.airplay.EsAirPlayActivity");
                        }
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Utils.getApp().startActivity(intent);
                    });
                    StartMultiScreenLockObject.getInstance().waitForRun();
                    exPlayer.setPlayingAudio(true);
                    StartMultiScreenLockObject.getInstance().setLockFlag(0);

                    break;

                case ExPlayer.MODEL_TYPE_AIRPLAY_URL:
                case ExPlayer.MODEL_TYPE_DLNA_URL:
                case ExPlayer.MODEL_TYPE_DLNA_PHOTO:
                case ExPlayer.MODEL_TYPE_DLNA_MUSIC:
                    // playStatus is set to 0 before binding. The session listener uploads the
                    // request track when playback starts, whereas mirror requests are counted on
                    // receipt. The event listener is attached after bindSession, so events find
                    // the session bound. vv may still be null if no AirPlay screen has opened yet.
                    PluginLogger.i(TAG, "onScreenPlayId: " + exPlayer.getPlayId());
                    exPlayer.setPlayStatus(0);
                    ensureCastEventCallbackInitialized();
                    esCastEventCallback.bindSession(exPlayer, null, createTrackOnStartExitDlnaListener(exPlayer), vv);
                    exPlayer.setOnEventListener(esCastEventCallback);
                    break;
            }
        }
    }

    /**
     * Lazily creates the single shared callback with the videoViews map and the vv of that moment;
     * later sessions rebind it through bindSession instead of creating a new one.
     */
    private void ensureCastEventCallbackInitialized() {
        if (esCastEventCallback == null) {
            esCastEventCallback = new EsCastEventCallback(App.getApp(), null, videoViews, null, createNoOpExitDlnaListener(), vv);
        }
    }

    /**
     * Listener with empty methods, for sessions that need no start or exit hook.
     */
    private OnExitDlnaListener createNoOpExitDlnaListener() {
        return new OnExitDlnaListener() {
            @Override
            public void onDlnaStart() {

            }

            @Override
            public void onExit() {

            }
        };
    }

    /**
     * Counts a DLNA or AirPlay URL request only once playback starts, labelled with the player's
     * model.
     */
    private OnExitDlnaListener createTrackOnStartExitDlnaListener(ExPlayer exPlayer) {
        return new OnExitDlnaListener() {
            @Override
            public void onDlnaStart() {
                uploadExceptionTrack(CAST_RECEIVE, "投屏请求数", exPlayer.getModel());
            }

            @Override
            public void onExit() {

            }
        };
    }

    /**
     * Picks how the stored native-library download keys are updated from the app's version code,
     * then starts preparation and waits for its callback. Example: version 1690 or lower, or a
     * failed version lookup, takes the override path; 1691 takes the fix-up path. trySetResult and
     * trySetError accept only the first completion.
     */
    private ExPlayerController.SoLoaderAdapter createSoLoaderAdapter() {
        TaskCompletionSource<Boolean> result = new TaskCompletionSource<>();
        long selfVersionCode = getSelfVersionCode(Utils.getApp());
        if (selfVersionCode <= ES_APP_PREF_OVERRIDE_MAX_VERSION_CODE) {
            EsAppSoPreferenceUtils.updateSoDownloadInfoToTarget(Utils.getApp());
            PluginLogger.i(TAG, "override es_app so keys, versionCode=" + selfVersionCode);
        } else {
            EsAppSoPreferenceUtils.fixLastDownloadTime(Utils.getApp());
            PluginLogger.i(TAG, "skip override es_app so keys, versionCode=" + selfVersionCode);
        }
        EsProxy.get().getSoManager().prepareSoFiles(
                SO_PACKAGE_NAME,
                false,
                new ISoManager.Callback() {
                    @Override
                    public void onSuccess() {
                        result.trySetResult(true);
                    }

                    @Override
                    public void onError(EsException e) {
                        result.trySetError(e);
                    }
                }
        );

        Task<Boolean> task = result.getTask();
        // This blocks the calling thread for up to 30 seconds while prepareSoFiles finishes. On
        // timeout the source is faulted so the task is completed, and null is returned; a late
        // callback then finds it completed and is ignored. startDlna then logs an error and stops
        // before any controller exists.
        if (!task.waitForCompletion(30, TimeUnit.SECONDS)) {
            result.trySetError(new TimeoutException());
            return null;
        }

        // A faulted task, which comes from onError, gives null; success gives a new
        // DynamicSoLoaderAdapter.
        return !task.isFaulted() ? new DynamicSoLoaderAdapter() : null;
    }

    /**
     * Versions up to and including this value take the override branch; it is also the fallback
     * when the version lookup fails.
     */
    private static final long ES_APP_PREF_OVERRIDE_MAX_VERSION_CODE = 1690L;

    /**
     * Uses the long version code on API 28 and up and the int field below that.
     */
    private long getSelfVersionCode(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return packageInfo.getLongVersionCode();
            }
            return packageInfo.versionCode;
        } catch (Exception e) {
            PluginLogger.w(TAG, "get versionCode failed, use fallback: " + ES_APP_PREF_OVERRIDE_MAX_VERSION_CODE, e);
            return ES_APP_PREF_OVERRIDE_MAX_VERSION_CODE;
        }
    }


    private static final String CAST_SDK_INIT = "CAST_SDK_INIT";
    private static final String DLNA_ERROR = "DLNA_ERROR";
    private static final String AIRPLAY_ERROR = "AIRPLAY_ERROR";
    private static final String CAST_RECEIVE = "CAST_RECEIVE";

    private static final String AIRPLAY_PLAY_PAGE = "AIRPLAY_PLAY_PAGE";
    private static final String MIRROR_CAST_TIME = "MIRROR_CAST_TIME";

    /**
     * Every event carries the model or status as page id and a readable page name from
     * getNameWithModel. Example: an AirPlay init failure whose status matches no model gets that
     * status, as a decimal string, as both its page id and its page name.
     */
    private void uploadExceptionTrack(String id, String pageName, int pageId) {
        uploadExceptionTrack(id, pageName, pageId, null);
    }

    private void uploadExceptionTrack(String id, String pageName, int pageId, String time) {
        try {
            EsDlnaExceptionEvent event = new EsDlnaExceptionEvent();

            // The "time" field is added only for a non-empty duration, which only the
            // mirror-duration upload in onAirPlayStop passes.
            if(TextUtils.isEmpty(time)){
                event.id(id)
                        .pageId(String.valueOf(pageId))
                        .name(pageName)
                        .pageName(getNameWithModel(pageId));
            } else {
                event.id(id)
                        .pageId(String.valueOf(pageId))
                        .name(pageName)
                        .pageName(getNameWithModel(pageId))
                        .putWithSourceId("time", time);

            }

            event.upload("http://api.jalrevio.com/extscreenapi/api/v2/zero/event/track");
        } catch (Exception e) {
            // Exceptions are logged and swallowed, which keeps tracking failures out of the
            // casting path.
            PluginLogger.e("--==>", "uploadExceptionTrack error is : ", e);
            e.printStackTrace();
        }

    }

    /**
     * Sends a bare event carrying only its id.
     */
    private void uploadClickTrack(String id) {
        try {
            EsDlnaClickEvent event = new EsDlnaClickEvent();
            event.id(id);
            event.upload("http://api.jalrevio.com/extscreenapi/api/v2/zero/event/track");
        } catch (Exception e) {
            PluginLogger.e("--==>", "uploadClickTrack error is : ", e);
            e.printStackTrace();
        }
    }

    /**
     * Maps the six cast models to readable names; any other number, such as an init error status,
     * is used as its decimal string.
     */
    private String getNameWithModel(int pageId) {
        String pageName;
        switch (pageId) {
            case ExPlayer.MODEL_TYPE_AIRPLAY:
                pageName = "苹果镜像";
                break;
            case ExPlayer.MODEL_TYPE_AIRPLAY_AUDIO:
                pageName = "苹果镜像-音频";
                break;
            case ExPlayer.MODEL_TYPE_DLNA_URL:
                pageName = "dlna-视频";
                break;
            case ExPlayer.MODEL_TYPE_DLNA_MUSIC:
                pageName = "dlna-音频";
                break;
            case ExPlayer.MODEL_TYPE_DLNA_PHOTO:
                pageName = "dlna-图片";
                break;
            case ExPlayer.MODEL_TYPE_AIRPLAY_URL:
                pageName = "airplay";
                break;
            default:
                pageName = String.valueOf(pageId);
                break;
        }
        return pageName;
    }

    public static final String KEY_IS_LOGGER_OPEN = "isLoggerOpen";

    /**
     * On first use, generates a 32-character hex id from a random UUID with the dashes removed and
     * stores it under "uuid"; an empty or missing value is regenerated. apply() lets the AirPlay
     * init that follows read the same value back at once.
     */
    private String getDeviceId(SharedPreferences sp) {
        String deviceID = sp.getString("uuid", null);
        if (TextUtils.isEmpty(deviceID)) {
            deviceID = UUID.randomUUID().toString().replaceAll("-", "");
            sp.edit().putString("uuid", deviceID).apply();
        }
        return deviceID;
    }

    /**
     * Interfaces are checked in the order wlan0, en0, vpn, and the vpn entry supplies no IPv6. The
     * four-way test below reduces to: IPv4 if present, else IPv6, else empty. The result starts
     * with "_", which resolveCurrentDeviceName appends to its default name and which the network
     * monitor compares.
     */
    private String getDeviceNameSuffix() {
        Map<String, String> ips = GatewayUtils.getIp(App.getApp());
        String IPV4 = "";
        String IPV6 = "";
        String ip = "";
        if (ips.containsKey("wlan0")) {
            IPV4 = ips.get("wlan0");
            IPV6 = GatewayUtils.getHostIpv6(ips.get("wlan0_ipv6"));
        } else if (ips.containsKey("en0")) {
            IPV4 = ips.get("en0");
            IPV6 = GatewayUtils.getHostIpv6(ips.get("network_name"));
        } else if (ips.containsKey("vpn")) {
            IPV4 = ips.get("vpn");
        }

        if (TextUtils.isEmpty(IPV4) && TextUtils.isEmpty(IPV6)) {
            ip = "";
        } else if (!TextUtils.isEmpty(IPV4) && TextUtils.isEmpty(IPV6)) {
            ip = IPV4;
        } else if (TextUtils.isEmpty(IPV4) && !TextUtils.isEmpty(IPV6)) {
            ip = IPV6;
        } else if (!TextUtils.isEmpty(IPV4) && !TextUtils.isEmpty(IPV6)) {
            ip = IPV4;
        }

        return "_" + GatewayUtils.extractLastSegment(ip);
    }

    //投屏回调
    public interface OnExitDlnaListener {
        // dlna开始
        void onDlnaStart();

        // dlna退出
        void onExit();
    }

}
