package io.ixvabex.shield.util

import org.json.JSONObject

/**
 * 我的推荐看板数据（RPC user.recommend）。
 */
suspend fun referrerIdRecommend(): JSONObject = Requests.rpc("user.recommend")
