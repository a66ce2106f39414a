/*
 * Stores the routing preset number, and the direct rules built from it, as a JSON string in the
 * default MMKV store; V2rayConfigManager reads them back into the core config's routing section.
 * The rules are built only when a reset runs, so getRoutingRulesets returns whatever the last
 * reset wrote, whatever the preset number says now.
 */
package io.ixvabex.shield.handler

import android.content.Context
import com.tencent.mmkv.MMKV
import org.json.JSONArray
import org.json.JSONObject

object SettingsManager {
    private const val PREF_ROUTING_PRESET = "pref_routing_ruleset_preset"
    private const val PREF_ROUTING_RULESET = "pref_routing_ruleset"

    /** Preset 2 is the global mode: everything goes through the proxy. */
    private const val PRESET_GLOBAL = 2

    /**
     * Gives 0 before any reset has run.
     */
    fun getRoutingRulesetsPreset(): Int = MMKV.defaultMMKV().decodeInt(PREF_ROUTING_PRESET, 0)

    /** Stores the preset and its rules; every preset but the global one keeps LAN and mainland China direct. */
    fun resetRoutingRulesetsFromPresets(context: Context, preset: Int) {
        val rules = JSONArray()
        // Preset 0 stores two rules, an ip rule and a domain rule; preset 2 stores an empty array.
        if (preset != PRESET_GLOBAL) {
            rules.put(directRule("ip", "geoip:private", "geoip:cn"))
            rules.put(directRule("domain", "geosite:cn"))
        }
        val mmkv = MMKV.defaultMMKV()
        mmkv.encode(PREF_ROUTING_PRESET, preset)
        mmkv.encode(PREF_ROUTING_RULESET, rules.toString())
    }

    /** The rules of the last reset; none (all through the proxy) before the first. */
    fun getRoutingRulesets(): JSONArray = JSONArray(MMKV.defaultMMKV().decodeString(PREF_ROUTING_RULESET) ?: "[]")

    /**
     * Builds one rule that sends matches to the direct outbound, for example {type: field,
     * outboundTag: direct, domain: [geosite:cn]}.
     */
    private fun directRule(field: String, vararg values: String): JSONObject =
        JSONObject().put("type", "field").put("outboundTag", "direct").put(field, JSONArray(values.toList()))
}
