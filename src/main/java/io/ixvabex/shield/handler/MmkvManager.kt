/*
 * Thin wrappers over the default MMKV store; decodeSettingsString answers null for a key that was
 * never written.
 */
package io.ixvabex.shield.handler

import com.tencent.mmkv.MMKV

object MmkvManager {
    fun encodeSettings(key: String, value: Boolean) {
        MMKV.defaultMMKV().encode(key, value)
    }

    fun decodeSettingsString(key: String): String? = MMKV.defaultMMKV().decodeString(key)
}
