/*
 * Thin forwarders to android.util.Log under the fixed tag Shield. @JvmStatic lets Java call them
 * as OgLog.d(...) without going through INSTANCE, and the two-argument e also logs the throwable's
 * stack trace.
 */
package io.ixvabex.shield.util

import android.util.Log

/** The app's logger: every line goes to android.util.Log under one tag. */
object OgLog {
    private const val TAG = "Shield"

    @JvmStatic
    fun d(msg: String) {
        Log.d(TAG, msg)
    }

    @JvmStatic
    fun i(msg: String) {
        Log.i(TAG, msg)
    }

    @JvmStatic
    fun w(msg: String) {
        Log.w(TAG, msg)
    }

    @JvmStatic
    fun e(msg: String) {
        Log.e(TAG, msg)
    }

    @JvmStatic
    fun e(msg: String, tr: Throwable) {
        Log.e(TAG, msg, tr)
    }
}
