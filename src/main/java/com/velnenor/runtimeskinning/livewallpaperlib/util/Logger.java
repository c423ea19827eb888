/*
 * Static helpers that write error messages, with or without a stack trace, to the Android log
 * under one fixed tag.
 */
package com.velnenor.runtimeskinning.livewallpaperlib.util;

import android.util.Log;

public class Logger {
    private static final String TAG = "livewallpaperlib";

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
