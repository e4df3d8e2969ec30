/*
 * One server, read from a share link of the form scheme://userinfo@host:port?query#name and
 * written back to the same form. http and https links are subscriptions, not servers, so parse
 * refuses them.
 */
package com.belvetec.ang.dto.entities

import java.net.URI
import java.net.URLEncoder

data class ProfileItem(
    val configType: String,
    val subscriptionId: String,
    val remarks: String,
    val server: String,
    val serverPort: Int,
    val userInfo: String,
    val query: String?,
) {
    fun toLink(): String =
        "$configType://$userInfo@$server:$serverPort" + (query?.let { "?$it" } ?: "") +
            "#" + URLEncoder.encode(remarks, "UTF-8").replace("+", "%20")

    companion object {
        fun parse(link: String, subscriptionId: String): ProfileItem? {
            val uri = runCatching { URI(link) }.getOrNull() ?: return null
            val scheme = uri.scheme?.lowercase() ?: return null
            if (scheme == "http" || scheme == "https" || uri.host == null || uri.port < 0 || uri.rawUserInfo == null) return null
            return ProfileItem(scheme, subscriptionId, uri.fragment ?: uri.host, uri.host, uri.port, uri.rawUserInfo, uri.rawQuery)
        }
    }
}
