/*
 * Probes reachability by fetching baidu.com and posting a nodes request to the gate server in
 * parallel on IO. It then shows a timestamped summary with the VPN state, re-enables the probe
 * button and logs it.
 */
package io.ixvabex.shield.ui

import io.ixvabex.shield.gate.GateClient
import io.ixvabex.shield.util.BaiduProbe
import io.ixvabex.shield.util.OgLog

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

private suspend fun CoroutineScope.runNetProbe(
    ct: String,
    whenLabel: String,
    tunOn: Boolean,
    fragment: MainFragment
) {
    val target = GateClient.nodesHttpUrl()
    val body = GateClient.nodesHttpBody(ct).toString()
    val baiduDef = async(Dispatchers.IO) { BaiduProbe.getSync("https://www.baidu.com/") }
    val serverDef = async(Dispatchers.IO) { BaiduProbe.postSync(target, body) }
    // Both requests start before either await, so the wait is roughly the slower of the two.
    val baidu = baiduDef.await()
    val server = serverDef.await()
    val time = SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date())
    val text = "$whenLabel → $time  vpn=${if (tunOn) "开" else "关"}\n" +
        "百度 $baidu\n节点 $server\nurl=$target"
    fragment.binding.tvNetProbe.text = text
    fragment.binding.btnNetProbe.isEnabled = true
    OgLog.i("net-probe $text")
}
