/*
 * Ping callback for one candidate node. It shares BooleanRef flags with the timeout runnable, so a
 * successful ping starts the V2Ray service only while neither flag is set, and it records the
 * chosen host, language and nid.
 */
package io.ixvabex.shield.ui

import io.ixvabex.shield.handler.PingCallBack
import io.ixvabex.shield.handler.V2RayServiceManager
import io.ixvabex.shield.util.OgLog
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * 节点 ping 回调：首个成功且未超时的结果用于启动服务
 */
class StartServicePingCallback(
    private val pingSuccess: Ref.BooleanRef,
    private val hasTimedOut: Ref.BooleanRef,
    private val nodeNid: Int,
    private val data: JSONObject,
    private val fragment: MainFragment,
    private val nodeHost: String,
    private val language: Ref.ObjectRef<String>,
    private val nodeLanguage: String,
    private val nodeContent: String,
    private val nodePorxy: String
) : PingCallBack {
    override fun onPingResult(pingResult: Long) {
        // -1 marks a failed ping, which is always ignored.
        if (pingResult != -1L && !pingSuccess.element && !hasTimedOut.element) {
            OgLog.d("真连接ping值: $pingResult nid=$nodeNid ou=${data.optInt("ou")}")
            // Setting this before starting the service makes later callbacks and the timeout
            // runnable treat the race as already won.
            pingSuccess.element = true
            fragment.host = nodeHost
            language.element = nodeLanguage
            // A nid of 0 or below is not saved, so current_nid keeps its previous value.
            if (nodeNid > 0) {
                fragment.mmkv.encode("current_nid", nodeNid)
            }
            V2RayServiceManager.startVService(fragment.requireContext(), nodeContent, nodeLanguage, nodePorxy, "", false)
            fragment.autoCountry = nodeLanguage
        }
    }
}
