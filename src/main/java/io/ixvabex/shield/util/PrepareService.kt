/*
 * Fetches the service list for the saved line choice on the IO dispatcher and answers the callback
 * with a JSON string on each path. A non-empty item list passes the raw response through, while
 * every other outcome, thrown exceptions included, becomes an envelope with ec 5000 and the same
 * text in msg and em.
 */
package io.ixvabex.shield.util

import io.ixvabex.shield.handler.PostCallback
import io.ixvabex.shield.ui.SelectLineActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun prepareService(postCallback: PostCallback) {
    var selectedServer = Requests.mmkv.decodeString("select_server", SelectLineActivity.AUTO_LINE)
    try {
        val (json, rawJson) = withContext(Dispatchers.IO) {
            Requests.fetchServiceList(selectedServer ?: SelectLineActivity.AUTO_LINE)
        }

        // Re-apply the user info carried by the response.
        val user = json.optJSONObject("user")
        if (user != null && user.length() > 0) {
            // The logged-in state stays true if either the app or the response's logged flag says
            // so.
            Requests.applyAuth(user, Utils.loginStatus || user.optBoolean("logged"))
        }

        // expired flag
        if (json.optInt("expired", 0) == 1) {
            val eMessage = "用户已过期"
            postCallback.onPostComplete(JSONObject().put("ec", 5000).put("msg", eMessage).put("em", eMessage).toString())
            return
        }

        val items = json.optJSONArray("items") ?: JSONArray()

        // Empty items, or no raw text, fall through to the no-node error below.
        if (items.length() != 0 && rawJson != null) {
            postCallback.onPostComplete(rawJson)
            return
        }

        if (selectedServer == null) {
            selectedServer = SelectLineActivity.AUTO_LINE
        }
        // Both the auto-line constant and the literal "auto" count as automatic selection and give
        // the generic message; any other value means a specific country was chosen.
        val eMessage =
            if (selectedServer == SelectLineActivity.AUTO_LINE || selectedServer == "auto") {
                "暂无可用节点"
            } else {
                "当前国家暂无节点，请切换别的国家"
            }
        postCallback.onPostComplete(JSONObject().put("ec", 5000).put("msg", eMessage).put("em", eMessage).toString())
    } catch (e: Exception) {
        e.printStackTrace()
        val eMessage = e.message ?: "网络异常"
        postCallback.onPostComplete(JSONObject().put("ec", 5000).put("msg", eMessage).put("em", eMessage).toString())
    }
}
