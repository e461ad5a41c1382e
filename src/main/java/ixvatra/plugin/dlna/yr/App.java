/*
 * Sets up the plugin process at start: logging first, then a receiver that uploads logs on
 * request, then casting started on a worker thread. Upload requests arrive as ACTION_UPLOAD_LOG
 * broadcasts, and each outcome goes back as an ACTION_UPLOAD_LOG_RESULT broadcast whose
 * EXTRA_UPLOAD_STATE holds one of the three state strings. Only a failure also carries an error
 * code and message. Which cast features start is read by reflection from a configuration class
 * looked up by name, and any failure there means enabled.
 */
package ixvatra.plugin.dlna.yr;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.sunrain.toolkit.utils.ReflectUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ixvatra.plugin.dlna.general.internal.dradelor.sdk.supoort.plugin.hlog.PluginLogger;

public class App extends Application {

    /**
     * Null until onCreate; the worker thread reads it through getApp.
     */
    private static App instance;

    public static final String ACTION_UPLOAD_LOG = "ixvatra.plugin.dlna.ACTION_UPLOAD_LOG";
    public static final String ACTION_UPLOAD_LOG_RESULT = "ixvatra.plugin.dlna.ACTION_UPLOAD_LOG_RESULT";

    /**
     * Values of EXTRA_UPLOAD_STATE in the result broadcast.
     */
    public static final String STATE_SUCCESS = "success";
    public static final String STATE_FAIL = "fail";
    public static final String STATE_CANCEL = "cancel";

    public static final String EXTRA_UPLOAD_STATE = "upload_state";
    public static final String EXTRA_ERROR_CODE = "err_code";
    public static final String EXTRA_ERROR_MSG = "err_msg";

    // 广播接收器放在成员变量中，以便在生命周期方法中管理
    private BroadcastReceiver logUploadReceiver;
    
    public static App getApp(){
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before the thread below starts, since that thread calls getApp().
        instance = this;
        PluginLogger.init(this);

        // 启动日志
        PluginLogger.i("plugin_dlna", "plugin dlna yiran start");
        
        // 持有接收器引用，利用动态注册
        this.registerLogUploadReceiver();
        
        // 在后台线程启动投屏服务
        new Thread(() -> {
            // Building the manager and reading both switches happen off the main thread, and the
            // switches are read before startDlna is called.
            DlnaManager dlnaManager = new DlnaManager(getApp(), true);
            boolean dlnaEnabled = getCastFeatureEnabled("dlna");
            boolean airplayEnabled = getCastFeatureEnabled("airplay");
            dlnaManager.startDlna(dlnaEnabled, airplayEnabled);
        }).start();

    }

    private void registerLogUploadReceiver(){
        // 将接收器实例赋值给成员变量
        logUploadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 只处理上传日志的广播
                if (intent == null || !ACTION_UPLOAD_LOG.equals(intent.getAction())) {
                    return; 
                }
                
                // 日志确认：已进入 onReceive，说明外部发送广播成功
                Log.d("DlnaApp", "Received upload log broadcast. Current PID: " + android.os.Process.myPid());
                
              // Today's date as year-month-day; it is the only entry passed to send, so only that
              // day's logs are requested.
              String lastDate =  new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
                // 执行上传日志操作
                PluginLogger.send(new String[]{lastDate}, new PluginLogger.SendListener() {
                    @Override
                    public void onSendCancel() {
                        Log.d("DlnaApp", "onSendCancel");
                        // Each callback replies through the context handed to onReceive.
                        Intent resultIntent = new Intent(ACTION_UPLOAD_LOG_RESULT);
                        resultIntent.putExtra(EXTRA_UPLOAD_STATE, STATE_CANCEL);
                        context.sendBroadcast(resultIntent);
                    }

                    @Override
                    public void onSendComplete() {
                        Log.d("DlnaApp", "onSendComplete");
                        Intent resultIntent = new Intent(ACTION_UPLOAD_LOG_RESULT);
                        resultIntent.putExtra(EXTRA_UPLOAD_STATE, STATE_SUCCESS);
                        context.sendBroadcast(resultIntent);
                    }

                    @Override
                    public void onSendFail(int errCode, String errMsg) {
                        Log.d("DlnaApp", "onSendFail: " + errMsg);
                        Intent resultIntent = new Intent(ACTION_UPLOAD_LOG_RESULT);
                        resultIntent.putExtra(EXTRA_UPLOAD_STATE, STATE_FAIL);
                        // Only the failure reply carries code and message; receivers should read
                        // them only when the state is "fail".
                        resultIntent.putExtra(EXTRA_ERROR_CODE, errCode);
                        resultIntent.putExtra(EXTRA_ERROR_MSG, errMsg);
                        context.sendBroadcast(resultIntent);
                    }
                });
            }
        };
        
        // 动态注册当前广播接收器
        IntentFilter filter = new IntentFilter(ACTION_UPLOAD_LOG);
        // The filter admits only the upload action, and onReceive repeats the check to handle a
        // null intent.
        this.registerReceiver(logUploadReceiver, filter);

    }

    private void unregisterLogUploadReceiver() {
        if (logUploadReceiver != null) {
            try {
                this.unregisterReceiver(logUploadReceiver);
                // Cleared only after a successful unregister; if it throws, the reference stays
                // and a later call retries.
                logUploadReceiver = null; // 释放引用
            } catch (Exception e) {
                Log.e("DlnaApp", "unregisterLogUploadReceiver error", e);
            }
        }
    }

    @Override
    public void onTerminate() {
        // Unregisters the receiver so it is not left registered.
        super.onTerminate();
        // 在 Application 销毁时取消注册，防止泄漏
        unregisterLogUploadReceiver();
    }

    /**
     * 通过反射读取 CastConfig 中的投屏开关。配置不可用时默认开启。
     * @param feature "dlna" 或 "airplay"
     */
    private boolean getCastFeatureEnabled(String feature) {
        try {
            // Calls a static isEnabled("yiran", feature) on the named class. A missing class or
            // method, a wrong type, or a null result (which fails when unboxed) all land in the
            // catch below and yield true.
            return (Boolean) ReflectUtils.reflect("dradelor.plugin.ixvatra.entry.CastConfig")
                    .method("isEnabled", "yiran", feature)
                    .get();
        } catch (Throwable e) {
            Log.w("DlnaApp", "CastConfig not available, feature=" + feature + " defaults to true", e);
            return true;
        }
    }

}
