package io.ixvabex.shield.dto

/** One server parsed from a node's share link. */
data class ProfileItem(
    val server: String,
    val serverPort: Int,
    val id: String,
    val security: String,
)
