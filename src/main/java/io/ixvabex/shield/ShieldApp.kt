/*
 * Application hook that prepares MMKV storage in onCreate, right after the platform's own
 * Application setup has run.
 */
package io.ixvabex.shield

import android.app.Application
import com.tencent.mmkv.MMKV

/** Initialises MMKV before any screen, service or object reads MMKV.defaultMMKV(). */
class ShieldApp : Application() {
    override fun onCreate() {
        super.onCreate()
        MMKV.initialize(this)
    }
}
