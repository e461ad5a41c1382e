package com.ex.airplay;

import com.ex.media.ExPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for the "airplay" native library (the AirPlay receiver) behind AirplayService: a
 * Robolectric shadow that answers success (0) and keeps what it was told in public static fields.
 * A phone's actions are not simulated here; a test delivers them by calling ExPlayerManager's
 * callbacks, as the native library does.
 */
@Implements(value = AirplayService.class, isInAndroidSdk = false)
public class ShadowAirplayService {

    /** Result of the next init, used once; non-zero makes that init fail. */
    public static volatile int nextInitResult = 0;

    /** True between a successful init and unInit. */
    public static volatile boolean started;
    /** Calls of init (also failed ones) and of unInit. */
    public static volatile int initCount;
    public static volatile int unInitCount;

    /** The object given to the last init (an ExPlayer.InitParameter as the plug-in passes it). */
    public static volatile Object initParams;

    /** Name, id and password: from the last init's parameters, then setDeviceName/setPassword. */
    public static volatile String deviceName;
    public static volatile String deviceId;
    public static volatile String password;

    /** Last setWhiteListMode (-1 before any), and the addresses setWhiteList/removeWhiteList left. */
    public static volatile int whiteListMode = -1;
    public static final Set<Long> allowedAddresses = new CopyOnWriteArraySet<>();

    public static volatile int republishCount;
    /** Last setLogLevel (-1 before any). */
    public static volatile int logLevel = -1;

    /** Session ids given to kickOut and to forceKeyFrame, in order. */
    public static final List<Integer> kickedSessions = new CopyOnWriteArrayList<>();
    public static final List<Integer> keyFrameRequests = new CopyOnWriteArrayList<>();

    /** The arguments of the last native_startWFDSink, in order; null before any. */
    public static volatile Object[] wfdSinkArgs;

    @Resetter
    public static void reset() {
        nextInitResult = 0;
        started = false;
        initCount = 0;
        unInitCount = 0;
        initParams = null;
        deviceName = null;
        deviceId = null;
        password = null;
        whiteListMode = -1;
        allowedAddresses.clear();
        republishCount = 0;
        logLevel = -1;
        kickedSessions.clear();
        keyFrameRequests.clear();
        wfdSinkArgs = null;
    }

    @Implementation
    public static int init(Object init_params) {
        initParams = init_params;
        if (init_params instanceof ExPlayer.InitParameter) {
            ExPlayer.InitParameter p = (ExPlayer.InitParameter) init_params;
            deviceName = p.friendly_name;
            deviceId = p.device_id;
            password = p.password;
        }
        int result = nextInitResult;
        nextInitResult = 0;
        started = result == 0;
        initCount++;
        return result;
    }

    @Implementation
    public static void unInit() {
        started = false;
        unInitCount++;
    }

    @Implementation
    public static int setWhiteListMode(int mode) {
        whiteListMode = mode;
        return 0;
    }

    @Implementation
    public static int setWhiteList(long ipv4) {
        allowedAddresses.add(ipv4);
        return 0;
    }

    @Implementation
    public static int removeWhiteList(long ipv4) {
        allowedAddresses.remove(ipv4);
        return 0;
    }

    @Implementation
    public static void setRepublish() {
        republishCount++;
    }

    @Implementation
    public static void setPassword(String pwd) {
        password = pwd;
    }

    @Implementation
    public static void setLogLevel(int lv) {
        logLevel = lv;
    }

    @Implementation
    public static void setDeviceName(String name) {
        deviceName = name;
    }

    @Implementation
    public static void kickOut(int session_id) {
        kickedSessions.add(session_id);
    }

    @Implementation
    public static int native_startWFDSink(String friendly_name, boolean bonjour, String ifname, String hostname, String hostaddr) {
        wfdSinkArgs = new Object[]{friendly_name, bonjour, ifname, hostname, hostaddr};
        return 0;
    }

    @Implementation
    public static void forceKeyFrame(int session_id) {
        keyFrameRequests.add(session_id);
    }
}
