/*
 * A process-wide store and toolbox. The session fields are properties over keys in the default
 * MMKV, so every read and write goes straight to storage and is shared with other code that uses
 * the same keys. Expiry is kept twice, as text in expired_time and as a timestamp in exp_ts. The
 * rest are stateless helpers for input checks, Base64 and url decoding, and dialogs and toasts
 * laid over an activity's content view.
 */
package io.ixvabex.shield.util

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.tencent.mmkv.MMKV
import io.ixvabex.shield.R
import io.ixvabex.shield.dto.Message
import io.ixvabex.shield.dto.RemainingTime
import io.ixvabex.shield.ui.CustomDialog
import io.ixvabex.shield.ui.CustomToastView
import io.ixvabex.shield.ui.EventCustomDialog
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object Utils {

    /** Read on every use, so a fresh MMKV.initialize (a new process or test) is always honoured. */
    private val mmkv: MMKV get() = MMKV.defaultMMKV()

    /**
     * Marks the views showCustomToast adds, so cleanToast can find them again among the activity's
     * views.
     */
    private const val TOAST_TAG = "shield_custom_toast"

    /** Account names and passwords: 6 to 16 letters or digits. */
    private val INPUT_RULE = Regex("^[A-Za-z0-9]{6,16}$")
    /**
     * Each octet is 0 to 255 with no leading zero, so octets such as 256 or 010 are rejected.
     */
    private val IPV4 = Regex("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$")
    /**
     * One IPv6 group is one to four hex digits, so an empty group or 12345 fails.
     */
    private val HEX_GROUP = Regex("^[0-9A-Fa-f]{1,4}$")
    /**
     * parseTime tries these in this order; formatTime always writes the first, full pattern.
     */
    private val TIME_FORMATS = arrayOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd")

    // ---- stored session ----

    var token: String
        get() = mmkv.decodeString("token", "") ?: ""
        set(value) {
            // Writing "" is how clearUserInfo drops the session; the getter also maps a missing
            // key to "".
            mmkv.encode("token", value)
        }

    /** True only for an account login; the device (visitor) account is not logged in. */
    var loginStatus: Boolean
        get() = mmkv.decodeBool("login_status", false)
        set(value) {
            mmkv.encode("login_status", value)
        }

    /** This device's id, kept as user_id (Requests.initVisitor and applyAuth write it). */
    var deviceID: String
        get() = (mmkv.decodeString("user_id", "") ?: "").ifEmpty { DeviceUtil.getByJava() }
        set(value) {
            // Only this setter writes user_id; the getter's fallback to DeviceUtil.getByJava does
            // not store its answer here.
            mmkv.encode("user_id", value)
        }

    var ip: String
        get() = mmkv.decodeString("ip", "") ?: ""
        set(value) {
            mmkv.encode("ip", value)
        }

    fun getIP(): String = ip

    /** The account's shown id (show_uid, a long); "" while none is stored. */
    val showUserId: String
        get() {
            // Zero and negative values both mean no id, so the result is "" rather than "0".
            val uid = mmkv.decodeLong("show_uid", 0L)
            return if (uid > 0L) uid.toString() else ""
        }

    /** The id others enter as their referrer: this account's shown id. */
    fun getReferrerShareId(): String = showUserId

    fun getUsername(): String = mmkv.decodeString("username", "") ?: ""

    var password: String
        get() = mmkv.decodeString("password", "") ?: ""
        set(value) {
            mmkv.encode("password", value)
        }

    fun getUnreadMessageCount(): Int = mmkv.decodeInt("unreadMessageCount", 0)

    /** Whether the VPN is running, as MainFragment stores it. */
    fun getCurrentState(): Boolean = mmkv.decodeBool("is_running", false)

    fun isStartNewEvent(): Boolean = mmkv.decodeBool("is_new_event", false)

    /**
     * Forgets the logged-in account: token, login state, name, password, shown id, the cached
     * session and its membership. The device account is fetched again afterwards by the caller.
     */
    fun clearUserInfo() {
        // Each key is overwritten rather than removed; deviceID and ip are kept.
        token = ""
        loginStatus = false
        mmkv.encode("username", "")
        password = ""
        mmkv.encode("show_uid", 0L)
        mmkv.encode("og_session_json", "")
        mmkv.encode("vip_grade", 0)
        mmkv.encode("expire_state", false)
        // Clearing both the text and the timestamp makes getExpireTime answer "" and
        // isMembershipActive answer false.
        persistExpire("", 0L)
    }

    // ---- expiry ----

    /**
     * The expiry text of a session JSON under key, else fallbackKey; "" when neither holds one. An
     * epoch number (seconds or ms) is given as a date text.
     */
    fun jsonExpire(json: JSONObject, key: String, fallbackKey: String): String {
        for (k in arrayOf(key, fallbackKey)) {
            // A missing key, a JSON null, "" and the text "null" are all skipped alike, so
            // fallbackKey is used when key holds any of them.
            if (!json.has(k) || json.isNull(k)) continue
            val v = json.optString(k).trim()
            if (v.isEmpty() || v.equals("null", ignoreCase = true)) continue
            // An all-digit value is read as an epoch. Zero, or a number too long for Long, is
            // skipped; 1700000000 is below 1e11, so it is taken as seconds and formatted as
            // yyyy-MM-dd HH:mm:ss in local time.
            if (v.all { it.isDigit() }) {
                val n = v.toLongOrNull() ?: continue
                if (n <= 0L) continue
                return formatTime(epochMillis(n))
            }
            // Any other text is returned as stored, with no check that parseTime can read it.
            return v
        }
        return ""
    }

    /** Stores the membership expiry: its text and its timestamp (0 when the session has none). */
    fun persistExpire(expire: String, expTs: Long) {
        // Both keys are written in one call, so the text and the timestamp are replaced as a pair.
        mmkv.encode("expired_time", expire)
        mmkv.encode("exp_ts", expTs)
    }

    /** The stored expiry text; made from the stored timestamp when only that is known. */
    fun getExpireTime(): String {
        val exp = mmkv.decodeString("expired_time", "") ?: ""
        if (exp.isNotEmpty()) return exp
        // The text takes precedence here, while remainingSeconds() takes the timestamp first.
        val ts = mmkv.decodeLong("exp_ts", 0L)
        return if (ts > 0L) formatTime(epochMillis(ts)) else ""
    }

    /** Seconds from now until expire; 0 when it has passed or cannot be read. */
    fun remainingSeconds(expire: String): Int {
        // Blank or unreadable text gives 0, the same answer as an expiry that has passed.
        val at = parseTime(expire) ?: return 0
        return secondsUntil(at)
    }

    /** Seconds left of the stored membership, from its timestamp, else from its text. */
    fun remainingSeconds(): Int {
        val ts = mmkv.decodeLong("exp_ts", 0L)
        // A positive exp_ts takes precedence over the text; 0 means no timestamp was stored.
        if (ts > 0L) return secondsUntil(epochMillis(ts))
        return remainingSeconds(mmkv.decodeString("expired_time", "") ?: "")
    }

    /**
     * Active means at least one whole second remains, so 999 ms left already counts as lapsed.
     */
    fun isMembershipActive(): Boolean = remainingSeconds() > 0

    fun getVipGrade(): Int = mmkv.decodeInt("vip_grade", 0)

    /** Time left in the largest whole unit (天, 小时, then 分钟 rounded up); "会员已过期" once lapsed. */
    fun calculateRemainingTime(expire: String): RemainingTime {
        val seconds = remainingSeconds(expire)
        // The larger units are cut down while minutes round up: 90000 s gives 1 天, 7199 s gives 1
        // 小时, and 61 s gives 2 分钟.
        return when {
            seconds <= 0 -> RemainingTime("会员已过期", "")
            seconds >= 86400 -> RemainingTime((seconds / 86400).toString(), "天")
            seconds >= 3600 -> RemainingTime((seconds / 3600).toString(), "小时")
            else -> RemainingTime(((seconds + 59) / 60).toString(), "分钟")
        }
    }

    /** Whether now lies within [start, end]; false when either cannot be read. */
    fun isCurrentTimeBetween(start: String, end: String): Boolean {
        val from = parseTime(start) ?: return false
        val to = parseTime(end) ?: return false
        val now = System.currentTimeMillis()
        // Both ends are inclusive, and a start later than the end never matches.
        return now in from..to
    }

    /** Epoch values below 1e11 are seconds, larger ones milliseconds. */
    private fun epochMillis(value: Long): Long = if (value < 100_000_000_000L) value * 1000L else value

    /**
     * Integer division drops the fraction, so 1999 ms ahead gives 1. A past time clamps to 0, and
     * a very distant one to Int.MAX_VALUE, so the Int never overflows.
     */
    private fun secondsUntil(atMillis: Long): Int =
        ((atMillis - System.currentTimeMillis()) / 1000L).coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()

    /**
     * A new SimpleDateFormat is made on each call because the class is not thread-safe; the output
     * uses the device's time zone.
     */
    private fun formatTime(millis: Long): String = SimpleDateFormat(TIME_FORMATS[0], Locale.US).format(Date(millis))

    /** A date text in local time ("yyyy-MM-dd HH:mm:ss", without seconds, or a bare date) or an epoch number. */
    private fun parseTime(text: String): Long? {
        val t = text.trim()
        if (t.isEmpty()) return null
        // All-digit text goes through epochMillis like the stored timestamps, and "0" gives null.
        if (t.all { it.isDigit() }) return t.toLongOrNull()?.takeIf { it > 0L }?.let { epochMillis(it) }
        for (pattern in TIME_FORMATS) {
            try {
                val format = SimpleDateFormat(pattern, Locale.US)
                // Non-lenient parsing rejects values such as month 13 instead of rolling them into
                // the next year.
                format.isLenient = false
                // parse stops where the pattern ends. Text with seconds matches the first pattern;
                // text with hours and minutes only fails that one and matches the second; a bare
                // date matches only the third and gives local midnight.
                return format.parse(t)?.time ?: continue
            } catch (e: Exception) {
                // try the next pattern
            }
        }
        return null
    }

    // ---- input rules ----

    fun isInputValid(input: String): Boolean = INPUT_RULE.matches(input)

    /**
     * Only the ASCII digits 0 to 9 count, unlike Char.isDigit, and "" is not numeric.
     */
    fun isNumericOnly(input: String): Boolean = input.isNotEmpty() && input.all { it in '0'..'9' }

    /** An IPv4 or IPv6 literal (brackets allowed), never a host name. */
    fun isPureIpAddress(value: String): Boolean = IPV4.matches(value) || isIpv6Address(value)

    private fun isIpv6Address(value: String): Boolean {
        // Surrounding brackets, as used around a url host, are removed first, so [::1] is accepted
        // just like ::1.
        val v = value.removeSurrounding("[", "]")
        val halves = v.split("::")
        // At most one :: is allowed; 1::2::3 splits into three halves and fails.
        if (halves.size > 2) return false
        // An empty half, the side of a leading or trailing ::, adds no groups, so ::1 gives one
        // group; an empty group from a stray single colon fails HEX_GROUP.
        val groups = halves.flatMap { if (it.isEmpty()) emptyList() else it.split(':') }
        if (groups.any { !HEX_GROUP.matches(it) }) return false
        // A :: must stand for at least one left-out group, so at most seven groups may be written;
        // without it, all eight are required.
        return if (halves.size == 2) groups.size <= 7 else groups.size == 8
    }

    // ---- encoding ----

    fun encode(text: String): String = Base64.encodeToString(text.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

    /** Base64 (standard or URL-safe) to text; "" when text is not Base64. */
    fun decode(text: String): String {
        // The standard alphabet is tried first. Text containing - or _ fails it with
        // IllegalArgumentException and is then retried as URL-safe. Bytes that are not valid UTF-8
        // become U+FFFD rather than causing a failure.
        for (flags in intArrayOf(Base64.NO_WRAP, Base64.NO_WRAP or Base64.URL_SAFE)) {
            try {
                return String(Base64.decode(text.trim(), flags), Charsets.UTF_8)
            } catch (e: IllegalArgumentException) {
                // try the next alphabet
            }
        }
        return ""
    }

    /**
     * A malformed escape such as a lone % makes URLDecoder throw, and the input is then returned
     * unchanged; + is decoded as a space.
     */
    fun urlDecode(text: String): String = try {
        URLDecoder.decode(text, "UTF-8")
    } catch (e: Exception) {
        text
    }

    fun toJsonArray(messages: List<Message>): JSONArray {
        val array = JSONArray()
        for (message in messages) array.put(message.toJson())
        return array
    }

    // ---- dialogs and toasts ----

    /** A one-button dialog (the right button); it closes only through its button. */
    fun showDialog(context: Context, title: String, content: String?, button: String, listener: View.OnClickListener) {
        val dialog = CustomDialog(context, R.style.CustomAlertDialogBackground)
        dialog.setTitle(title)
        dialog.setContent(content)
        dialog.setLeftButtonText(null)
        dialog.setRightButtonText(button)
        dialog.setRightButtonClickListener(listener)
        dialog.setCancelable(false)
        dialog.showDialog()
    }

    /** A two-button dialog; it closes only through its buttons. */
    fun showDialog(
        context: Context,
        title: String,
        content: String?,
        leftButton: String,
        rightButton: String,
        leftListener: View.OnClickListener,
        rightListener: View.OnClickListener,
    ) {
        val dialog = CustomDialog(context, R.style.CustomAlertDialogBackground)
        dialog.setTitle(title)
        dialog.setContent(content)
        dialog.setLeftButtonText(leftButton)
        dialog.setRightButtonText(rightButton)
        dialog.setLeftButtonClickListener(leftListener)
        dialog.setRightButtonClickListener(rightListener)
        dialog.setCancelable(false)
        dialog.showDialog()
    }

    /** A one-button event dialog (the right button); stays silent for the day once "no more today" was ticked. */
    fun showEventDialog(context: Context, title: String, content: String?, button: String, listener: View.OnClickListener) {
        // Unlike showDialog, this does not call setCancelable, so EventCustomDialog keeps its own
        // cancel behaviour.
        val dialog = EventCustomDialog(context, R.style.CustomAlertDialogBackground)
        dialog.setTitle(title)
        dialog.setContent(content)
        dialog.setLeftButtonText(null)
        dialog.setRightButtonText(button)
        dialog.setRightButtonClickListener(listener)
        dialog.showDialog()
    }

    /**
     * Shows message in a CustomToastView near the bottom of the activity's window for duration ms,
     * with horizontalMarginDp on each side. It replaces a toast still showing there.
     */
    @JvmOverloads
    fun showCustomToast(activity: Activity, message: String?, duration: Long = 3000L, horizontalMarginDp: Float = 20F) {
        // runOnUiThread lets any thread call this; when already on the UI thread, the block runs
        // at once.
        activity.runOnUiThread {
            val root = activity.findViewById<ViewGroup>(android.R.id.content) ?: return@runOnUiThread
            // Removing earlier toasts first keeps at most one toast from this method on screen.
            cleanToast(activity)
            val toast = CustomToastView(activity)
            toast.tag = TOAST_TAG
            val params = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
            )
            params.bottomMargin = CustomToastView.dpToPx(activity, 96F)
            root.addView(toast, params)
            val margin = CustomToastView.dpToPx(activity, horizontalMarginDp)
            toast.setHorizontalMargins(margin, margin)
            // The view removes itself once dismissed, so a finished toast leaves nothing behind in
            // the layout.
            toast.setOnDismissListener { root.removeView(toast) }
            toast.show(message ?: "", duration)
        }
    }

    /** Removes any toast showCustomToast put on this activity. */
    fun cleanToast(activity: Activity) {
        val root = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        // findViewWithTag answers only one view per call, so the loop repeats until no tagged
        // toast is left.
        while (true) {
            val toast = root.findViewWithTag<View>(TOAST_TAG) ?: return
            (toast.parent as? ViewGroup)?.removeView(toast)
        }
    }

    fun copyToClipboard(context: Context, text: String?) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // A null text is stored as an empty clip rather than skipped; the clip's label is "text".
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text ?: ""))
    }

    /** Opens uri with whatever app handles it, as AdManager.openLink does. */
    fun openUri(context: Context, uri: String?) = AdManager.openLink(context, uri)

    /** Opens the help page the boot config stored as help_url; nothing while none is stored. */
    fun openHelpUrl(context: Context) = AdManager.openLink(context, mmkv.decodeString("help_url", ""))
}
