/*
 * Turns pairing server responses into typed results and builds the browser link for a user code.
 * start converts the first response into a ticket, and poll maps each later status and body to an
 * RvvPairingPoll. Both use the same size-capped JSON parsing and strict field readers, so
 * unexpected input becomes null or Unavailable.
 */
package com.belvetec.ang.ui.main

import com.google.gson.JsonObject
import com.google.gson.JsonParser

object RvvPairingProtocol {
    // Oversized or malformed bodies are rejected as null
    private fun json(raw: String): JsonObject? = try {
        // Bodies over 4096 characters are rejected before Gson parses them. A top level that is
        // not an object makes asJsonObject throw, and the catch turns that into null.
        if (raw.length > 4096) null else JsonParser.parseString(raw).asJsonObject
    } catch (_: Exception) {
        null
    }

    /**
     * Only JSON strings count, so a number or null stored under the key gives null.
     */
    private fun JsonObject.string(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
    /**
     * Parses the number's text as an Int, so fractional or out-of-range values give null instead
     * of being truncated.
     */
    private fun JsonObject.int(key: String): Int? = get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asString?.toIntOrNull()

    fun browserUrl(userCode: String): String? =
        userCode.takeIf { Regex("^[A-F0-9]{12}$").matches(it) }?.let { "https://admin.provider.example/customer#rvv-pair=$it" }

    fun start(raw: String): RvvPairingTicket? {
        val value = json(raw) ?: return null
        if (value.string("state") != "pending") return null
        val deviceCode = value.string("deviceCode") ?: return null
        val userCode = value.string("userCode") ?: return null
        val expires = value.int("expiresInSeconds") ?: return null
        val interval = value.int("intervalSeconds") ?: return null
        // Example: expiresInSeconds 5 with intervalSeconds 10 fails because the interval exceeds
        // the expiry, while 300 with 5 passes.
        if (!Regex("^[A-Za-z0-9_-]{43}$").matches(deviceCode) ||
            !Regex("^[A-F0-9]{12}$").matches(userCode) ||
            expires !in 1..300 || interval !in 3..60 || interval > expires
        ) return null
        return RvvPairingTicket(deviceCode, userCode, expires, interval)
    }

    fun poll(status: Int, raw: String): RvvPairingPoll {
        // The status is checked before the body, so a 429 or 400 is classified even when the body
        // cannot be read.
        if (status == 429) return RvvPairingPoll.SlowDown
        if (status == 400) return RvvPairingPoll.Expired
        if (status != 200) return RvvPairingPoll.Unavailable
        val value = json(raw) ?: return RvvPairingPoll.Unavailable
        return when (value.string("state")) {
            "pending" -> RvvPairingPoll.Pending
            "slow_down" -> RvvPairingPoll.SlowDown
            "invalid" -> RvvPairingPoll.Expired
            "complete" -> value.string("subscriptionUrl")
                ?.let(RvvSubscriptionLink::validate)
                ?.let(RvvPairingPoll::Complete)
                ?: RvvPairingPoll.Unavailable
            else -> RvvPairingPoll.Unavailable
        }
    }
}
