/*
 * Reports connectivity changes to a NetworkListener through ConnectivityManager. register picks a
 * NetworkCallback on API 24 and later, or a CONNECTIVITY_ACTION broadcast receiver before that,
 * and then runs one immediate check. Each callback or broadcast re-reads the active network in
 * checkNetworkStatus and passes the result to the listener. No earlier state is compared, so the
 * same values can be reported many times. The two registered flags stop double registration, and
 * unregister clears them so register can run again.
 */
package ixvatra.plugin.dlna.yr.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

/**
 * 网络监听器
 */
public class NetworkMonitor {

    /**
     * 网络状态变化监听
     *
     * @param isConnected 当前是否联网（Wi-Fi 或以太网）
     * @param isWifi  true: 表示当前使用WIFI   false: 表示当前并没有使用WIFI
     */
    public interface NetworkListener {
        /**
         * On API 23 and later isConnected is true only for Wi-Fi or Ethernet; below that it is
         * true for any connected active network.
         */
        void onNetworkChanged(boolean isConnected, boolean isWifi);
    }

    /**
     * 上下文
     */
    private final Context context;

    /**
     * 连接管理器
     */
    private final ConnectivityManager connectivityManager;

    /**
     * 网络监听
     */
    private final NetworkListener listener;

    /**
     * 网络回调
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * 广播接收器
     */
    private BroadcastReceiver broadcastReceiver;

    /**
     * 网络回调是否已注册
     */
    private boolean networkCallbackRegistered;

    /**
     * 广播接收器是否已注册
     */
    private boolean broadcastReceiverRegistered;

    /**
     * 构造函数
     */
    public NetworkMonitor(Context context, NetworkListener listener) {
        // 应用上下文：避免持有 Activity 引用
        this.context = context.getApplicationContext();
        // 网络监听
        this.listener = listener;
        // 连接管理器
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * 注册监听
     */
    public void register() {
        // 判空处理：表示当前并没有连接
        if (connectivityManager == null) {
            // Without a ConnectivityManager nothing is registered, the listener gets one
            // disconnected report, and unregister later returns at once.
            notifyNetworkChanged(false, false);
            return;
        }
        // 根据版本使用不同的监听方式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // A fresh callback object is created on each registration after an unregister, and
            // that object is the one unregister removes.
            registerNetworkCallback();
        } else {
            registerBroadcastReceiver();
        }
        // 检测网络状态
        checkNetworkStatus();
    }

    /**
     * 取消注册网络监听器
     */
    public void unregister() {
        // 判空处理
        if (connectivityManager == null) {
            return;
        }
        // This version test must match the one in register so that the mechanism that was
        // registered is the one removed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (networkCallback != null && networkCallbackRegistered) {
                // The flag is cleared in finally, so an already-removed callback still leaves the
                // monitor ready to register again.
                try {
                    // 注销监听
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                } catch (IllegalArgumentException e) {
                    // 已经移除或从未添加，忽略
                } finally {
                    // 标记为未注册
                    networkCallbackRegistered = false;
                }
            }
        } else {
            if (broadcastReceiver != null && broadcastReceiverRegistered) {
                try {
                    // 注销注册的广播
                    context.unregisterReceiver(broadcastReceiver);
                } catch (IllegalArgumentException e) {
                    // 已经移除或从未添加，忽略
                } finally {
                    // 标记为未注册
                    broadcastReceiverRegistered = false;
                }
            }
        }
    }

    /**
     * 注册网络回调（Android 7.0+）
     * 监听网络变化
     */
    private void registerNetworkCallback() {
        // 如果当前已经注册，直接返回
        if (networkCallbackRegistered) {
            // A repeated register skips this step but still runs checkNetworkStatus, so the
            // listener gets a fresh report each time.
            return;
        }
        // 网络回调
        networkCallback = new ConnectivityManager.NetworkCallback() {
            // A request built with no added criteria can match networks other than the active one,
            // so each callback ignores its argument and re-reads the active network.
            @Override
            public void onAvailable(Network network) {
                // 网络可用，检查具体网络类型
                checkNetworkStatus();
            }

            @Override
            public void onLost(Network network) {
                // 网络丢失
                checkNetworkStatus();
            }

            // Capability changes can arrive often, and each one produces a listener call.
            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                // 网络能力变化，重新检查
                checkNetworkStatus();
            }
        };
        // 构建网络请求
        NetworkRequest request = new NetworkRequest.Builder().build();
        // 注册回调
        connectivityManager.registerNetworkCallback(request, networkCallback);
        // 标识已经注册当前监听
        networkCallbackRegistered = true;
    }

    /**
     * 注册广播接收器（兼容旧版本）
     * 监听网络变化
     */
    private void registerBroadcastReceiver() {
        // 如果当前已经注册，直接返回
        if (broadcastReceiverRegistered) {
            return;
        }
        // 接收器：监听网络
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The intent's extras are not read; the state always comes from
                // checkNetworkStatus.
                checkNetworkStatus();
            }
        };
        // 过滤器：连接变化
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // 注册接收器
        context.registerReceiver(broadcastReceiver, filter);
        // 标识已经注册当前监听
        broadcastReceiverRegistered = true;
    }

    /**
     * 检测网络状态
     */
    private void checkNetworkStatus() {
        // Both values start false, so a missing active network or missing capabilities is reported
        // as disconnected and not on Wi-Fi.
        boolean isConnected = false;
        // 是否WIFI模式
        boolean isWifiNetwork = false;
        // 判空处理：表示当前并没有连接
        if (connectivityManager == null) {
            notifyNetworkChanged(false, false);
            return;
        }
        // On API 23 the broadcast path delivers events, but the status is still read from
        // NetworkCapabilities. Only the pre-23 path uses NetworkInfo, which counts mobile data as
        // connected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 获取当前活动网络
            Network network = connectivityManager.getActiveNetwork();
            // 判空处理
            if (network != null) {
                // 获取当前连接网络的能力
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                // 判空处理
                if (capabilities != null) {
                    // 是否使用以太网
                    boolean isEthernet = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
                    // 是否使用 Wi-Fi
                    isWifiNetwork = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                    // 仅 Wi-Fi 或以太网视为已连接
                    isConnected = isWifiNetwork || isEthernet;
                }
            }
        } else {
            // 获取当前网络状态
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // 是否连接成功
            isConnected = (networkInfo != null && networkInfo.isConnected());
            // 是否WIFI模式
            isWifiNetwork = (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
        }
        // 回调监听
        notifyNetworkChanged(isConnected, isWifiNetwork);
    }

    /**
     * 通知网络状态变化
     *
     * @param isConnected 当前是否联网
     * @param isWifi  true: 表示当前使用WIFI   false: 表示当前并没有使用WIFI
     */
    private void notifyNetworkChanged(boolean isConnected, boolean isWifi) {
        // 回调网络状态
        listener.onNetworkChanged(isConnected, isWifi);
    }
}
