/*
 * Static JNI bindings to the native DLNA renderer, usable once the exdlna library is loaded. The
 * controller treats a nonzero result from StartDlnaService or EnableIPFilter as failure and
 * reports it.
 */
package com.ex.dlna;

public class DlnaService {

    public static native int StartDlnaService(String friendly_name,String manufacturer,String version,String uuid,String ip,int video_timeout,int isdebug);
    public static native int StopDlnaService();
    public static native int UpdateVersion();
    public static native int Republish(String friendly_name);
    public static native int KickOut(int playerid);
    public static native int AddAllowIp(String ip);
    public static native int RemoveAllowIp(String ip);
    public static native int EnableIPFilter(int enable);
    public static native int SyncStatus(int playerid,String url);
}
