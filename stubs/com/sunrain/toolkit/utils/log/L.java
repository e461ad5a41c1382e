package com.sunrain.toolkit.utils.log;

import android.util.Log;

/**
 * Stand-in for the toolkit's logger L: logWF writes a warning to android.util.Log.
 */
public final class L {

    private static final String TAG = "L";

    private L() {
    }

    public static void logWF(String msg) {
        Log.w(TAG, msg);
    }
}
