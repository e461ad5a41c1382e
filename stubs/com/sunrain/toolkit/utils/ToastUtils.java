package com.sunrain.toolkit.utils;

import android.widget.Toast;

/**
 * Stand-in for the toolkit's ToastUtils: a short toast, shown from the main looper so it may be
 * asked for from any thread.
 */
public final class ToastUtils {

    private ToastUtils() {
    }

    public static void showShort(CharSequence text) {
        ThreadUtils.runOnUiThread(() -> Toast.makeText(Utils.getApp(), text, Toast.LENGTH_SHORT).show());
    }
}
