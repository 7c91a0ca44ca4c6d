/*
 * Sends each message to the debug log under one fixed tag.
 */
package com.pelrofen.pelrofen;

import android.util.Log;

/**
 * Start-up trace messages, to the Android log.
 */
public class DebugLog {
    public static void log(String message) {
        Log.d("ABC1", message);
    }
}
