/*
 * A stored subscription: its name, link and flags, and the usage text of its last update. A
 * SubscriptionCache pairs it with the guid it is stored under.
 */
package com.belvetec.ang.dto.entities

data class SubscriptionItem(
    val remarks: String,
    val url: String,
    val enabled: Boolean = true,
    val allowInsecureUrl: Boolean = false,
    val usageInfo: String? = null,
)

data class SubscriptionCache(val guid: String, val subscription: SubscriptionItem)
