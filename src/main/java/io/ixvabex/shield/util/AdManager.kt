/*
 * Stores the per-slot ad settings from the official config in the default MMKV store, and reads
 * them back for the banner and splash screens. persistFromOfficial is the only writer of the
 * switches, links and legacy keys, and it notifies registered listeners on the main thread once it
 * finishes. The getters read MMKV on every call, so callers always see the latest saved config.
 * prefetchAsync and splashCachedFile use ImageCacheManager to decide whether a splash image is
 * ready to show instantly.
 */
package io.ixvabex.shield.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.tencent.mmkv.MMKV
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

object AdManager {

    private val mmkv: MMKV = MMKV.defaultMMKV()

    // 配置变更监听器（在主线程回调）
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The copy-on-write list lets a listener remove itself while notifyConfigChanged is iterating,
     * and addIfAbsent means registering the same Runnable twice still runs it only once.
     */
    private val listeners = CopyOnWriteArrayList<Runnable>()

    @JvmStatic
    fun addConfigListener(l: Runnable) {
        listeners.addIfAbsent(l)
    }

    @JvmStatic
    fun removeConfigListener(l: Runnable) {
        listeners.remove(l)
    }

    private fun notifyConfigChanged() {
        // Each callback runs inside try/catch, so one failing listener is logged and the rest
        // still run.
        mainHandler.post {
            for (l in listeners) {
                try {
                    l.run()
                } catch (e: Exception) {
                    OgLog.w("ad listener: ${e.message}")
                }
            }
        }
    }

    /**
     * 持久化来自官网下发配置 d["ad"] 的内容。
     * 协议字段：
     *   b1/b1on/b1i    横幅1 图/开/跳转
     *   b2/b2on/b2i    横幅2（可选）
     *   sp/spon/spi/sec 开屏图/开/跳转/秒数
     *   on             总开关（关=全部不显示）
     * fail-closed：下发了图但对应开关缺/非1 → 该位强制不显示。
     */
    fun persistFromOfficial(d: JSONObject) {
        val ad = d.optJSONObject("ad") ?: JSONObject()
        // Any value other than 1, including a missing key, counts as off. For example, on=1 with
        // b1on=1 and no b2on enables only banner 1, and the banner 2 url and intent are cleared.
        val b1on = ad.optInt("b1on", 0) == 1
        val b2on = ad.optInt("b2on", 0) == 1
        val spon = ad.optInt("spon", 0) == 1
        val on = ad.optInt("on", 0) == 1

        mmkv.encode("ad_banner1_enabled", b1on && on)
        mmkv.encode("ad_banner2_enabled", b2on && on)
        mmkv.encode("ad_splash_enabled", spon && on)

        if (b1on && on) {
            mmkv.encode("ad_banner1_url", ad.optString("b1", ""))
            mmkv.encode("ad_banner1_intent", ad.optString("b1i", ""))
        } else {
            mmkv.encode("ad_banner1_url", "")
            mmkv.encode("ad_banner1_intent", "")
        }
        if (b2on && on) {
            mmkv.encode("ad_banner2_url", ad.optString("b2", ""))
            mmkv.encode("ad_banner2_intent", ad.optString("b2i", ""))
        } else {
            mmkv.encode("ad_banner2_url", "")
            mmkv.encode("ad_banner2_intent", "")
        }
        if (spon && on) {
            mmkv.encode("ad_splash_url", ad.optString("sp", ""))
            mmkv.encode("ad_splash_intent", ad.optString("spi", ""))
            // A sec of 0 or less is stored as 1, and a missing sec is stored as 5.
            mmkv.encode("ad_splash_sec", ad.optInt("sec", 5).coerceAtLeast(1))
        } else {
            mmkv.encode("ad_splash_url", "")
            mmkv.encode("ad_splash_intent", "")
            // ad_splash_ready is reset only here. It is set back to true only by prefetchAsync
            // once the image is cached.
            mmkv.encode("ad_splash_ready", false)
        }

        // This line and the legacy keys below read back values that were just encoded, so they
        // must stay after the writes above.
        mmkv.encode("ad_show", if (isBanner1Enabled() || isBanner2Enabled() || isSplashEnabled()) 1 else 0)
        // 同步写入旧键：横幅1/横幅2 映射到老键
        mmkv.encode("ad_url", banner1Url())
        mmkv.encode("ad_intent_url", banner1Intent())
        mmkv.encode("ad_url_2", banner2Url())
        mmkv.encode("ad_intent_url_2", banner2Intent())

        OgLog.d("ad cfg applied: b1=$b1on b2=$b2on sp=$spon on=$on")
        // 通知监听器配置已变更
        notifyConfigChanged()
    }

    // ------------------------------------------------------------------
    // 每位独立开关（全部来自官网配置，内置默认值一律 false → fail-closed）
    // ------------------------------------------------------------------
    fun isBanner1Enabled(): Boolean = mmkv.decodeBool("ad_banner1_enabled", false)
    fun isBanner2Enabled(): Boolean = mmkv.decodeBool("ad_banner2_enabled", false)
    fun isSplashEnabled(): Boolean = mmkv.decodeBool("ad_splash_enabled", false)

    /** 任一广告开关是否打开 */
    fun anyEnabled(): Boolean = isBanner1Enabled() || isBanner2Enabled() || isSplashEnabled()

    /** 向后兼容旧判定（有任一广告开即视为开启广告模式） */
    @Deprecated("use per-ad switches", ReplaceWith("anyEnabled()"))
    fun isEnabled(): Boolean = anyEnabled()

    fun banner1Url(): String = mmkv.decodeString("ad_banner1_url", "") ?: ""
    fun banner1Intent(): String = mmkv.decodeString("ad_banner1_intent", "") ?: ""
    fun banner2Url(): String = mmkv.decodeString("ad_banner2_url", "") ?: ""
    fun banner2Intent(): String = mmkv.decodeString("ad_banner2_intent", "") ?: ""

    fun splashUrl(): String = mmkv.decodeString("ad_splash_url", "") ?: ""
    fun splashIntent(): String = mmkv.decodeString("ad_splash_intent", "") ?: ""
    /**
     * The clamp is applied again here because a stored value may not have come through
     * persistFromOfficial.
     */
    fun splashSec(): Int = mmkv.decodeInt("ad_splash_sec", 5).coerceAtLeast(1)

    /**
     * 开屏本地缓存文件（null 表示无/未缓存完成/开关关）
     */
    fun splashCachedFile(context: Context): File? {
        if (!isSplashEnabled()) return null
        val url = splashUrl()
        if (url.isBlank()) return null
        val path = ImageCacheManager.getCachedImagePath(context, url) ?: return null
        val f = File(path)
        // An empty file counts as not cached, so a download that was cut off never gets shown.
        return if (f.exists() && f.length() > 0L) f else null
    }

    /** 即时开屏判定：开关开 && 图已缓存 */
    fun canShowSplashInstant(context: Context): Boolean =
        isSplashEnabled() && splashCachedFile(context) != null

    /** 预拉已开启的广告图片（全部关闭时不拉取） */
    fun prefetchAsync(context: Context) {
        if (!anyEnabled()) return
        // The application context is captured so the background job does not keep a caller's
        // Activity alive.
        val app = context.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val urls = ArrayList<String>()
                // The switches are read again inside the coroutine, so the list reflects the
                // config at the moment the job runs. Slots whose URL was cleared drop out in the
                // blank filter.
                if (isBanner1Enabled()) urls.add(banner1Url())
                if (isBanner2Enabled()) urls.add(banner2Url())
                val sp = splashUrl()
                if (isSplashEnabled()) urls.add(sp)
                urls.filter { it.isNotBlank() }.forEach { u ->
                    val f = ImageCacheManager.cacheImage(app, u)
                    // The ready flag is matched by URL string, so a banner that shares the splash
                    // URL also marks the splash as ready.
                    if (u == sp && f != null && f.exists()) {
                        mmkv.encode("ad_splash_ready", true)
                    }
                }
            } catch (e: Exception) {
                OgLog.w("ad prefetch: ${e.message}")
            }
        }
    }

    fun openLink(context: Context, link: String?) {
        val url = link?.trim().orEmpty()
        // A null, empty or whitespace-only link does nothing. If no activity can handle the link,
        // the exception is logged and not rethrown.
        if (url.isEmpty()) return
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            OgLog.w("ad open: ${e.message}")
        }
    }
}
