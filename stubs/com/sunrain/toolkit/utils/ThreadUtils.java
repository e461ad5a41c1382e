package com.sunrain.toolkit.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the toolkit's ThreadUtils: both calls post to the main looper, whatever thread
 * they are made on.
 */
public final class ThreadUtils {

    private ThreadUtils() {
    }

    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void runOnUiThreadDelayed(Runnable runnable, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }
}
