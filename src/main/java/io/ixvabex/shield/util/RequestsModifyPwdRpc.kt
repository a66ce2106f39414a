/*
 * Sends the new password as field pwd and returns the RPC reply.
 */
package io.ixvabex.shield.util

import org.json.JSONObject

/** 修改密码 → gate RPC `user.passwd` */
internal suspend fun Requests.modifyPwdRpc(password: String): JSONObject {
    return rpc("user.passwd", JSONObject().put("pwd", password))
}
