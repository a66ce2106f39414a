/*
 * Turns a node share link into the ProfileItem that the config builders use, rejecting anything
 * that is not a complete vless link.
 */
package io.ixvabex.shield.handler

import io.ixvabex.shield.dto.ProfileItem
import java.net.URI
import java.net.URISyntaxException

object AngConfigManager {
    /** Parses `vless://<uuid>@<host>:<port>?security=<s>#<name>`; any other link gives null. */
    fun getConfig(link: String): ProfileItem? {
        // The name after '#' is not used, so it is cut off before parsing.
        val uri = try {
            URI(link.trim().substringBefore('#'))
        } catch (e: URISyntaxException) {
            return null
        }
        // URI leaves host null and port -1 when the authority does not split into them, for
        // example when the port is missing; such links are rejected.
        if (uri.scheme != "vless" || uri.userInfo.isNullOrEmpty() || uri.host.isNullOrEmpty() || uri.port <= 0) {
            return null
        }
        // Takes the first security= parameter: type=tcp&security=tls gives tls, and a query
        // without one gives none.
        val security = uri.query.orEmpty().split('&')
            .firstOrNull { it.startsWith("security=") }?.substringAfter('=') ?: "none"
        return ProfileItem(uri.host, uri.port, uri.userInfo, security)
    }
}
