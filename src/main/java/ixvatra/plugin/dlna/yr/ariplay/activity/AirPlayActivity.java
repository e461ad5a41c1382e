/*
 * Hosts the full-screen screen-mirroring view for one session. On creation it sizes the
 * split-screen player group to the real display, sends a "start" mirror status to native listeners
 * and broadcasts an intent asking a file browser to close. It also hands control of its content to
 * a view-manager listener. Each lifecycle callback is passed to the manager's lifecycle listener
 * when one is registered. Stopping always sends "stop" and finishes the activity, and a weak
 * static reference exposes the live instance without keeping it alive after destruction.
 */
package ixvatra.plugin.dlna.yr.ariplay.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.widget.LinearLayout;

import dradelor.sdk.plugin.R;
import dradelor.sdk.support.airplay.EsAirPlayViewManager;
import dradelor.sdk.support.args.EsMap;
import dradelor.sdk.support.core.EsProxy;

import java.lang.ref.WeakReference;

import ixvatra.plugin.dlna.yr.ariplay.view.AirPlayLoadView;
import ixvatra.plugin.dlna.yr.ariplay.view.VideoViewGroup;
import ixvatra.plugin.dlna.yr.utils.SharedPreferencesUtils;
import ixvatra.plugin.dlna.yr.utils.StartMultiScreenLockObject;

public class AirPlayActivity extends Activity {

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at that same instance;
     * getInstance returns null before creation or after the referent is collected.
     */
    private static WeakReference<AirPlayActivity> instanceRef;
    /**
     * One event name carries both the "start" and "stop" maps, so receivers tell them apart only
     * by the "status" value.
     */
    private static final String KEY_AIR_MIRROR = "OnAirMirror";
    private VideoViewGroup vv;

    public static AirPlayActivity getInstance() {
        return null == instanceRef ? null : instanceRef.get();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_airplay);
        //获取当前activity的窗口，并设置背景色透明
        getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
        //保存当前activity的实例
        instanceRef = new WeakReference<>(this);
        //设置镜像时的loadView
        LinearLayout loadViewBox = findViewById(R.id.llLoadViewBox);
        AirPlayLoadView loadView = findViewById(R.id.loadView);
        loadView.start();
        vv = findViewById(R.id.vv_player);
        //获取分屏数
        int split_screen_num = SharedPreferencesUtils.getInt(this, "device-screen-number", 1);
        // 获取屏幕分辨率
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        Point point = new Point();
        // getRealSize includes the system bar areas, so the player group spans the whole panel.
        defaultDisplay.getRealSize(point);
        int realWidthPixels = point.x;
        int realHeightPixels = point.y;
        // The group is 10 px shorter than the real screen, e.g. 1920x1080 gives 1920x1070.
        int height = realHeightPixels - 10;
        vv.setSize(realWidthPixels, height);
        vv.setItemNum(split_screen_num);
        EsMap map = new EsMap();
        //传递镜像状态
        map.pushString("status", "start");
        EsProxy.get().sendNativeEventAll(KEY_AIR_MIRROR, map);
        notifyCloseFileBrowse();
        //注册添加视图的监听
        EsAirPlayViewManager.get().setAddViewListener(new EsAirPlayViewManager.AddViewListener() {
            @Override
            public void addView(int id) {
                setContentView(id);
            }

            @Override
            public void finish() {
                AirPlayActivity.this.finish();
            }
        });
        if (null != EsAirPlayViewManager.get().getAirPlayLifeCycleListener()) {
            EsAirPlayViewManager.get().getAirPlayLifeCycleListener().onAirPlayCreate(this);
        }

    }

    private void notifyCloseFileBrowse() {
        Intent intent = new Intent("com.jalrevio.intent.action.ES-XY-CLOSE-MYFILES");
        sendBroadcast(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (null != EsAirPlayViewManager.get().getAirPlayLifeCycleListener()) {
            EsAirPlayViewManager.get().getAirPlayLifeCycleListener().onAirPlayStart(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        StartMultiScreenLockObject.getInstance().awake();
        if (null != EsAirPlayViewManager.get().getAirPlayLifeCycleListener()) {
            EsAirPlayViewManager.get().getAirPlayLifeCycleListener().onAirPlayResume(this);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (null != EsAirPlayViewManager.get().getAirPlayLifeCycleListener()) {
            EsAirPlayViewManager.get().getAirPlayLifeCycleListener().onAirPlayRestart(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (null != EsAirPlayViewManager.get().getAirPlayLifeCycleListener()) {
            EsAirPlayViewManager.get().getAirPlayLifeCycleListener().onAirPlayPause(this);
        }
    }

    @Override
    protected void onStop() {
        // Stopping ends the session: the "stop" status is sent, the status listener and the
        // lifecycle listener are told, then finish() runs, so a stopped activity is never brought
        // back.
        super.onStop();
        //关闭镜像时传递关闭镜像状态
        EsMap map = new EsMap();
        map.pushString("status", "stop");
        EsProxy.get().sendNativeEventAll(KEY_AIR_MIRROR, map);
        if (mOnStatusChangeListener != null) {
            mOnStatusChangeListener.onAirPlayClose();
        }
        if (null != EsAirPlayViewManager.get().getAirPlayLifeCycleListener()) {
            EsAirPlayViewManager.get().getAirPlayLifeCycleListener().onAirPlayStop(this);
        }
        //手动结束这个activity
        finish();
    }

    @Override
    protected void onDestroy() {
        if (null != EsAirPlayViewManager.get().getAirPlayLifeCycleListener()) {
            EsAirPlayViewManager.get().getAirPlayLifeCycleListener().onAirPlayDestroy(this);
        }
        //当系统清理activity时回收这个弱引用
        if (null != instanceRef && instanceRef.get() == this) {
            // The identity check keeps a newer instance, created before this one is destroyed,
            // from having its reference cleared.
            instanceRef.clear();
            instanceRef = null;
        }
        super.onDestroy();
    }


    /**
     * Read only in onStop; when null, nobody here is told that the session closed.
     */
    private OnStatusChangeListener mOnStatusChangeListener;


    public void setStatusChangeListener(OnStatusChangeListener listener) {
        this.mOnStatusChangeListener = listener;
    }

    public interface OnStatusChangeListener {
        void onAirPlayClose();
    }

    /**
     * Re-applies the split count after the preference changes, without rebuilding the group; vv is
     * only set in onCreate.
     */
    public void sendMessage(){
        int split_screen_num = SharedPreferencesUtils.getInt(this, "device-screen-number", 1);
        vv.setItemNum(split_screen_num);
    }
}
