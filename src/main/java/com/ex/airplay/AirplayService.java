/*
 * Static JNI bindings to the native AirPlay receiver. Each call throws UnsatisfiedLinkError until
 * the airplay library is loaded. init returns 0 on success, and the controller gates most later
 * calls on that result. The whitelist calls take the address converted to a long.
 */
package com.ex.airplay;

public class AirplayService {
    public static native int  init(Object init_params);
    public static native void unInit();
    public static native int  setWhiteListMode(int mode);
    public static native int  setWhiteList(long ipv4);
    public static native int  removeWhiteList(long ipv4);
    public static native void setRepublish();
    public static native void setPassword(String pwd);
    public static native void setLogLevel(int lv);
    public static native void setDeviceName(String name);
    public static native void kickOut(int session_id);
    public static native int  native_startWFDSink(String friendly_name,boolean bonjour,String ifname,String hostname, String hostaddr);
    public static native void forceKeyFrame(int session_id);
}
