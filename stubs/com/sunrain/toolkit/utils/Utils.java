package com.sunrain.toolkit.utils;

import android.app.Application;

import ixvatra.plugin.dlna.yr.App;

/**
 * Stand-in for the toolkit's Utils: getApp is the plug-in's Application (null before
 * App.onCreate).
 */
public final class Utils {

    private Utils() {
    }

    public static Application getApp() {
        return App.getApp();
    }
}
