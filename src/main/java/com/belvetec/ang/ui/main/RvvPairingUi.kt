/*
 * The pairing dialog's states, the ticket the pairing service issues, and the rule that a
 * subscription link is an https link with a host.
 */
package com.belvetec.ang.ui.main

import java.net.URI

sealed interface RvvPairingUi {
    data object Idle : RvvPairingUi
    data object Starting : RvvPairingUi
    data class Waiting(val code: String) : RvvPairingUi
    data object Expired : RvvPairingUi
    data object Unavailable : RvvPairingUi
}

data class RvvPairingTicket(val deviceCode: String, val userCode: String, val expiresInSeconds: Int, val intervalSeconds: Int)

object RvvSubscriptionLink {
    fun validate(url: String): String? {
        val uri = runCatching { URI(url) }.getOrNull() ?: return null
        return url.takeIf { uri.scheme.equals("https", ignoreCase = true) && !uri.host.isNullOrEmpty() }
    }
}
