package com.ex.dlna;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for the "exdlna" native library (the DLNA renderer) behind DlnaService: a Robolectric
 * shadow that answers success (0) and keeps what it was told in public static fields. A phone's
 * actions are not simulated here; a test delivers them by calling ExPlayerManager's callbacks, as
 * the native library does.
 */
@Implements(value = DlnaService.class, isInAndroidSdk = false)
public class ShadowDlnaService {

    /** Result of the next StartDlnaService, used once; non-zero makes that start fail. */
    public static volatile int nextStartResult = 0;

    /** True between a successful StartDlnaService and StopDlnaService. */
    public static volatile boolean started;
    /** Calls of StartDlnaService (also failed ones) and of StopDlnaService. */
    public static volatile int startCount;
    public static volatile int stopCount;

    /**
     * The arguments of the last StartDlnaService, by what ExPlayerController.initDlna hands it in
     * each place: the manufacturer, its URL, the device name, the Android id and the stored device
     * id (DlnaService's declaration calls them friendly_name, manufacturer, version, uuid, ip).
     */
    public static volatile String manufacturer;
    public static volatile String manufacturerUrl;
    public static volatile String friendlyName;
    public static volatile String androidId;
    public static volatile String deviceId;
    public static volatile int videoTimeout;
    public static volatile int isDebug;

    /** Last name given to Republish, and how many times Republish was called. */
    public static volatile String republishedName;
    public static volatile int republishCount;
    public static volatile int updateVersionCount;

    /** Last EnableIPFilter mode (-1 before any), and the addresses AddAllowIp/RemoveAllowIp left. */
    public static volatile int ipFilter = -1;
    public static final Set<String> allowedIps = new CopyOnWriteArraySet<>();

    /** Player ids given to KickOut, in order. */
    public static final List<Integer> kickedPlayerIds = new CopyOnWriteArrayList<>();

    /** Last SyncStatus(playerid, url), and how many times it was called. */
    public static volatile int syncedPlayerId;
    public static volatile String syncedUrl;
    public static volatile int syncCount;

    @Resetter
    public static void reset() {
        nextStartResult = 0;
        started = false;
        startCount = 0;
        stopCount = 0;
        manufacturer = null;
        manufacturerUrl = null;
        friendlyName = null;
        androidId = null;
        deviceId = null;
        videoTimeout = 0;
        isDebug = 0;
        republishedName = null;
        republishCount = 0;
        updateVersionCount = 0;
        ipFilter = -1;
        allowedIps.clear();
        kickedPlayerIds.clear();
        syncedPlayerId = 0;
        syncedUrl = null;
        syncCount = 0;
    }

    @Implementation
    public static int StartDlnaService(String manufacturer, String manufacturerUrl, String friendlyName, String androidId, String deviceId, int video_timeout, int isdebug) {
        ShadowDlnaService.manufacturer = manufacturer;
        ShadowDlnaService.manufacturerUrl = manufacturerUrl;
        ShadowDlnaService.friendlyName = friendlyName;
        ShadowDlnaService.androidId = androidId;
        ShadowDlnaService.deviceId = deviceId;
        ShadowDlnaService.videoTimeout = video_timeout;
        ShadowDlnaService.isDebug = isdebug;
        int result = nextStartResult;
        nextStartResult = 0;
        started = result == 0;
        startCount++;
        return result;
    }

    @Implementation
    public static int StopDlnaService() {
        started = false;
        stopCount++;
        return 0;
    }

    @Implementation
    public static int UpdateVersion() {
        updateVersionCount++;
        return 0;
    }

    @Implementation
    public static int Republish(String friendly_name) {
        republishedName = friendly_name;
        republishCount++;
        return 0;
    }

    @Implementation
    public static int KickOut(int playerid) {
        kickedPlayerIds.add(playerid);
        return 0;
    }

    @Implementation
    public static int AddAllowIp(String ip) {
        allowedIps.add(ip);
        return 0;
    }

    @Implementation
    public static int RemoveAllowIp(String ip) {
        allowedIps.remove(ip);
        return 0;
    }

    @Implementation
    public static int EnableIPFilter(int enable) {
        ipFilter = enable;
        return 0;
    }

    @Implementation
    public static int SyncStatus(int playerid, String url) {
        syncedPlayerId = playerid;
        syncedUrl = url;
        syncCount++;
        return 0;
    }
}
