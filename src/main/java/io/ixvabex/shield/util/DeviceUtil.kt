/*
 * Offers two device ids. getByJava keeps its own random id under java_device_id. getAndroidID
 * reads the system ANDROID_ID setting and answers "" when that setting is null.
 */
package io.ixvabex.shield.util

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import com.tencent.mmkv.MMKV
import java.util.UUID

object DeviceUtil {

    /**
     * A device id made without Android APIs: a random UUID created on first use and kept in MMKV,
     * so every later call answers the same id until the app data is cleared.
     */
    fun getByJava(): String {
        val mmkv = MMKV.defaultMMKV()
        val stored = mmkv.decodeString("java_device_id", "") ?: ""
        if (stored.isNotEmpty()) return stored
        val id = UUID.randomUUID().toString()
        mmkv.encode("java_device_id", id)
        return id
    }

    /**
     * Silences lint's warning about reading a hardware identifier.
     */
    @SuppressLint("HardwareIds")
    fun getAndroidID(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
}
