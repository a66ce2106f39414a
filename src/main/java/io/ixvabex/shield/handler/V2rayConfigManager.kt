/*
 * Builds the JSON config the proxy core runs from a parsed ProfileItem. getV2rayConfig assembles
 * the full service config, while getV2rayConfig4Speedtest keeps only the outbound. Both use
 * outbound for the VLESS part and result, which marks a blank address as unusable.
 */
package io.ixvabex.shield.handler

import android.content.Context
import io.ixvabex.shield.dto.ProfileItem
import java.net.InetAddress
import org.json.JSONArray
import org.json.JSONObject

object V2rayConfigManager {
    /** The local SOCKS port the service's config listens on. */
    private const val SOCKS_PORT = 10808

    /** A built core config; status is false when it names no server to connect to. */
    data class ConfigResult(val status: Boolean, val content: String = "")

    /** Only the profile's outbound: what the core's delay test connects through. */
    fun getV2rayConfig4Speedtest(context: Context, profile: ProfileItem): ConfigResult =
        result(profile.server, JSONObject().put("outbounds", JSONArray().put(outbound(profile, profile.server))))

    /**
     * The service's config: a local SOCKS inbound, the profile's outbound (to the relay [server] when
     * [isTransfer]), a direct outbound and the rules of the routing preset.
     */
    fun getV2rayConfig(profile: ProfileItem, server: String, isTransfer: Boolean): ConfigResult {
        /**
         * With isTransfer the outbound dials the relay but keeps the profile's port, id and
         * security: host A port 443 with relay R gives R:443.
         */
        val address = if (isTransfer) server else profile.server
        /**
         * Listens only on loopback, so the SOCKS port accepts local connections only.
         */
        val inbound = JSONObject()
            .put("tag", "socks")
            .put("listen", InetAddress.getLoopbackAddress().hostAddress)
            .put("port", SOCKS_PORT)
            .put("protocol", "socks")
            .put("settings", JSONObject().put("udp", true))
        /**
         * proxy comes first, so it takes all traffic that no rule matches; direct is where the
         * preset rules send their matches.
         */
        val outbounds = JSONArray()
            .put(outbound(profile, address))
            .put(JSONObject().put("tag", "direct").put("protocol", "freedom"))
        /**
         * With IPIfNonMatch, a domain that matches no domain rule is resolved, and IP rules such
         * as geoip:cn are then tried.
         */
        val routing = JSONObject()
            .put("domainStrategy", "IPIfNonMatch")
            .put("rules", SettingsManager.getRoutingRulesets())
        val config = JSONObject()
            .put("inbounds", JSONArray().put(inbound))
            .put("outbounds", outbounds)
            .put("routing", routing)
        return result(address, config)
    }

    private fun outbound(profile: ProfileItem, address: String): JSONObject {
        val user = JSONObject().put("id", profile.id).put("encryption", "none")
        val server = JSONObject()
            .put("address", address)
            .put("port", profile.serverPort)
            .put("users", JSONArray().put(user))
        // Always TCP and always tagged proxy; security comes straight from the link and is none
        // when the link had none.
        return JSONObject()
            .put("tag", "proxy")
            .put("protocol", "vless")
            .put("settings", JSONObject().put("vnext", JSONArray().put(server)))
            .put("streamSettings", JSONObject().put("network", "tcp").put("security", profile.security))
    }

    /**
     * status is false for a blank address, for example isTransfer with an empty relay, and
     * V2RayServiceManager treats that as a failed start.
     */
    private fun result(address: String, config: JSONObject) = ConfigResult(address.isNotBlank(), config.toString())
}
