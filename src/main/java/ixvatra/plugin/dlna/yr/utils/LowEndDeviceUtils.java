package ixvatra.plugin.dlna.yr.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.util.Locale;

/**
 * 低端设备工具类
 */
public final class LowEndDeviceUtils {

    /**
     * A binary gigabyte: 1073741824 bytes.
     */
    private static final long ONE_GB_BYTES = 1024L * 1024L * 1024L;

    /**
     * 私有构造函数，防止外部实例化
     */
    private LowEndDeviceUtils() {
    }

    /**
     * 判断是否属于低端设备（系统版本低或内存小）
     *
     * @param context 上下文
     * @return boolean true: 属于低端设备 false: 不属于低端设备
     */
    public static boolean isLowEndDevice(Context context) {
        // Either condition alone marks the device as low-end.
        return isLowAndroidVersion() || isLowRamDevice(context);
    }

    /**
     * 判断 Android 版本是否低于 6.0
     *
     * @return boolean true: 版本过低 false: 版本不低
     */
    public static boolean isLowAndroidVersion() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    /**
     * 判断设备总内存是否小于 1GB
     *
     * @param context 上下文
     * @return boolean true: 内存小于 1GB false: 内存不小于 1GB
     */
    public static boolean isLowRamDevice(Context context) {
        // When memory can't be read, the total is Long.MAX_VALUE, so the device is not treated as
        // low-RAM.
        return getTotalRamBytes(context) < ONE_GB_BYTES;
    }

    /**
     * 获取设备总内存
     *
     * @param context 上下文
     * @return long 总内存字节数，无法获取时返回 Long.MAX_VALUE
     */
    public static long getTotalRamBytes(Context context) {
        // 判空
        if (context == null) {
            return Long.MAX_VALUE;
        }
        // 应用上下文
        Context applicationContext = context.getApplicationContext();
        ActivityManager activityManager = (ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return Long.MAX_VALUE;
        }
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memInfo);
        // The total is in bytes, compared against ONE_GB_BYTES.
        return memInfo.totalMem;
    }

    /**
     * 获取设备品牌（小写）
     *
     * @return String 品牌标识
     */
    public static String getDeviceBrand() {
        String brand = Build.BRAND;
        // 品牌为空时使用厂商
        if (TextUtils.isEmpty(brand)) {
            brand = Build.MANUFACTURER;
        }
        // 判空
        if (TextUtils.isEmpty(brand)) {
            // This fallback matches no brand case, so isUseSurfaceView returns false for it.
            return "未知品牌";
        }
        // Locale.ROOT keeps lowercasing independent of the device locale, so "SAMSUNG" always
        // becomes "samsung".
        return brand.toLowerCase(Locale.ROOT);
    }

    /**
     * 判断是否使用 SurfaceView
     *
     * @return boolean true: 使用 SurfaceView false: 不使用 SurfaceView
     */
    public static boolean isUseSurfaceView() {
        // Brands are matched in lowercase; only "samsung" selects SurfaceView.
        switch (getDeviceBrand()) {
            // 三星
            case "samsung":
                return true;
        }
        return false;
    }
}
