/*
 * Process-wide singleton that wraps the AirPlay JNI calls, so callers go through getInstance()
 * instead of the static natives. The holder class creates the instance lazily and thread-safely on
 * the first getInstance call. The session listener setter stores the listener in ExPlayerManager
 * rather than here. A player can be removed two ways: kickOutAirPlay asks the native side, and
 * kickOutExPlay stops the mirror player through ExPlayerManager.
 */
package com.ex.media;

import android.content.Context;

import com.ex.airplay.AirplayService;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class PlayerManager {

    /**
     * Separate from ExPlayerController's flag and covering only the airplay library.
     * setmIsLibLoaded lets a caller mark it loaded without loading anything.
     */
    private boolean mIsLibLoaded;

    public static PlayerManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private PlayerManager() {
        mIsLibLoaded = false;
    }

    public void init(Context application) {
    }

    public void loadLibrariesOnce() {
        synchronized (this) {
            if (!mIsLibLoaded) {
                System.loadLibrary("airplay");
                mIsLibLoaded = true;
            }
        }
    }

    public static final class InstanceHolder {
        public static final PlayerManager INSTANCE = new PlayerManager();
    }

    public boolean ismIsLibLoaded() {
        return mIsLibLoaded;
    }

    public void setmIsLibLoaded(boolean mIsLibLoaded) {
        this.mIsLibLoaded = mIsLibLoaded;
    }


    public int initAirPlay(ExPlayer.InitParameter initParam) {
        return AirplayService.init(initParam);
    }

    public void unInitAirPlay() {
        AirplayService.unInit();
    }

    public void setAirPlayerSessionListener(ExPlayer.SessionListener listener) {
        // Stored in ExPlayerManager, the same place initDlna checks through getOnSessionListener.
        ExPlayerManager.setSessionListener(listener);
    }

    public void setWhiteListMode(int mode) {
        AirplayService.setWhiteListMode(mode);
    }

    public void setWhiteList(long ipv4) {
        AirplayService.setWhiteList(ipv4);
    }

    public void removeWhiteList(long ipv4) {
        AirplayService.removeWhiteList(ipv4);
    }

    public void forceAirPlayKeyFrame(int session_id) {
        AirplayService.forceKeyFrame(session_id);
    }

    /**
     * republish device
     */
    public void setAirPlayRepublish() {
        AirplayService.setRepublish();
    }

    public void setAirPlayLogLevel(int level) {
        AirplayService.setLogLevel(level);
    }

    public void setAirPlayDeviceName(String deviceName) {
        AirplayService.setDeviceName(deviceName);
    }


    public void setAirPlayPassword(String password) {
        AirplayService.setPassword(password);
    }

    /**
     * @param session_id kick out player with session_id
     */
    public void kickOutAirPlay(int session_id) {
        AirplayService.kickOut(session_id);
    }

    public int native_startWFDSink(String hostname, boolean is_bonjour, String portStr, String userName, String passwd) {
        // The native return value is discarded, and the method returns 0 every time.
        AirplayService.native_startWFDSink(hostname, is_bonjour, portStr, userName, passwd);
        return 0;
    }

    public void kickOutExPlay(int session_id, String ip) {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface networkInterface = en.nextElement();
                if (networkInterface.getDisplayName().startsWith("p2p-wlan0")) {
                    networkInterface.getDisplayName();
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        // Stops the mirror player by session id through ExPlayerManager rather than through the
        // native kickOut used by kickOutAirPlay.
        ExPlayerManager.onStopMirrorPlayer(session_id);
    }
}
