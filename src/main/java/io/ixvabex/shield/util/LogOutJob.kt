/*
 * On the IO dispatcher it makes sure a session exists, calls auth.logout, then switches to the
 * device account. If a step throws, the later steps are skipped and code 500 with the message is
 * reported; otherwise the callback gets code 1000.
 */
package io.ixvabex.shield.util

import io.ixvabex.shield.handler.PostCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 退出登录（gate RPC `auth.logout`），成功后切回设备游客账号。
 */
suspend fun logOutJob(postCallback: PostCallback) {
    try {
        withContext(Dispatchers.IO) {
            Requests.ensureAuthSync()
            Requests.rpc("auth.logout")
            Requests.switchToDeviceAccountSync()
        }
        postCallback.onPostComplete(JSONObject().put("code", 1000).put("msg", "已退出登录").toString())
    } catch (e: Exception) {
        postCallback.onPostComplete(JSONObject().put("code", 500).put("msg", e.message ?: "退出失败").toString())
    }
}
