/*
 * Handles the visitor-login reply by parsing its JSON for expiry, VIP grade, new-user flag and
 * account ids. It updates the fragment's labels, stores the values in the fragment's mmkv,
 * switches the profile view and membership bar, and then requests URLs.
 */
package io.ixvabex.shield.ui

import android.widget.TextView


import io.ixvabex.shield.R
import io.ixvabex.shield.handler.PostCallback
import io.ixvabex.shield.util.OgLog
import io.ixvabex.shield.util.Requests
import io.ixvabex.shield.util.Utils

import org.json.JSONObject

class RefreshAsVisitorCallback(
    private val tvExpiredDate: TextView,
    private val fragment: MainFragment,
    private val userGid: TextView
) : PostCallback {

    override fun onPostComplete(result: String?) {
        OgLog.d("访客: $result")
        try {
            // A null reply is parsed as an empty object, so every opt call below falls back to its
            // default.
            val j = JSONObject(result ?: "{}")
            val expireStr = Utils.jsonExpire(j, "expired_time", "exp")
            // excess_time wins when present; otherwise the seconds left until expireStr are used,
            // and only a value above zero counts as time left.
            val hasServerTimeLeft = j.optInt("excess_time", Utils.remainingSeconds(expireStr)) > 0
            // package_type is read first, then vip, then 0.
            val vip = j.optInt("package_type", j.optInt("vip", 0))
            val isNew = j.optInt("new_user", 0)
            tvExpiredDate.text = fragment.getString(
                R.string.user_expired_date,
                expireStr.ifEmpty { "未开通" }
            )
            // uid, else show_id; only a positive id is stored, and it goes under both keys.
            j.optLong("uid", j.optLong("show_id", 0L)).let { if (it > 0) {
                fragment.mmkv.encode("show_uid", it)
                fragment.mmkv.encode("device_account_uid", it)
            } }
            // A positive duid or device_uid overwrites the device_account_uid just written from
            // uid, so this line must stay after the one above.
            j.optLong("duid", j.optLong("device_uid", 0L)).let { if (it > 0) fragment.mmkv.encode("device_account_uid", it) }
            userGid.text = Utils.showUserId
            fragment.requireActivity().findViewById<TextView>(R.id.user_account_name)?.text =
                Utils.getUsername()
            fragment.userInstallTip(isNew)
            Utils.persistExpire(expireStr, j.optLong("exp_ts", 0L))
            fragment.mmkv.encode("vip_grade", vip)
            // Membership is active if the server reports time left or the locally stored expiry
            // says so.
            val membershipActive = hasServerTimeLeft || Utils.isMembershipActive()
            fragment.mmkv.encode("expire_state", membershipActive)
            fragment.changeProfileView(membershipActive, vip)
            fragment.refreshMembershipBar()
            Requests.getUrl(fragment.requireActivity())
        } catch (e: Exception) {
            OgLog.d("访客登录报错: ${e.message}")
        }
    }
}
