/*
 * Logs in on the IO dispatcher, stores the account and password, applies the returned auth data,
 * then reports to the callback as a JSON string: code 1000 with the raw data under data_plain on
 * success, or code 500 with the exception message on any failure.
 */
package io.ixvabex.shield.util

import io.ixvabex.shield.handler.PostCallback
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun Requests.loginCoroutine(
    account: String,
    password: String,
    postCallback: PostCallback,
    deviceID: String,
    channelSource: String,
    ip: String,
    version: String,
) {
    try {
        val data = withContext(Dispatchers.IO) {
            loginData(account, password, deviceID, channelSource, ip, version)
        }
        enrichAuthLegacy(data)
        mmkv.encode("username", account)
        mmkv.encode("password", password)
        applyAuth(data, true)
        mmkv.encode("username", account)
        mmkv.encode("password", password)
        postCallback.onPostComplete(
            JSONObject()
                .put("code", 1000)
                .put("msg", "登录成功")
                .put("data_plain", data)
                .toString()
        )
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the coroutine stops it instead of being reported as a code
        // 500 login failure.
        throw e
    } catch (e: Exception) {
        postCallback.onPostComplete(
            JSONObject()
                .put("code", 500)
                .put("msg", e.message ?: "login fail")
                .toString()
        )
    }
}
