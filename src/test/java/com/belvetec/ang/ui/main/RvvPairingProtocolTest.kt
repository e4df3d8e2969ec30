/*
 * RvvPairingProtocol's rules: the ticket's state, field formats and bounds, poll status codes and
 * states, oversized bodies, and the cabinet link for a user code.
 */
package com.belvetec.ang.ui.main

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/**
 * The tests exercise RvvPairingProtocol only through its inputs and outputs: start parses a ticket
 * body, poll maps a status code and body, and browserUrl builds the cabinet link.
 */
class RvvPairingProtocolTest {
    /**
     * The device code is 43 characters from the base64url alphabet, the unpadded length for 32
     * bytes (256 bits / 6 rounds up to 43), the same shape the stub pairing server hands out.
     */
    private val device = "a-_".repeat(14) + "Z"

    /**
     * The body is built by raw interpolation, so expires and interval can be passed as a quoted
     * string or a fraction to test that only whole JSON numbers pass.
     */
    private fun ticket(state: String = "pending", deviceCode: String = device, userCode: String = "0123456789AB", expires: Any = 300, interval: Any = 5) =
        """{"state":"$state","deviceCode":"$deviceCode","userCode":"$userCode","expiresInSeconds":$expires,"intervalSeconds":$interval}"""

    @Test
    fun startAcceptsOnlyAWellFormedTicketWithinBounds() {
        assertEquals(RvvPairingTicket(device, "0123456789AB", 300, 5), RvvPairingProtocol.start(ticket()))
        // Each body breaks one rule: a wrong state, a 42-character or padded device code, a
        // lowercase user code, an expiry of 301 or 0, an interval of 2 or 61, an expiry shorter
        // than the interval, non-integer numbers, 4096 trailing spaces, a non-object, or truncated
        // JSON.
        listOf(
            ticket(state = "complete"), ticket(deviceCode = device.drop(1)), ticket(deviceCode = device.dropLast(1) + "="),
            ticket(userCode = "0123456789ab"), ticket(expires = 301), ticket(expires = 0), ticket(interval = 2), ticket(interval = 61),
            ticket(expires = 4), ticket(interval = "\"5\""), ticket(interval = 5.5), ticket() + " ".repeat(4096), "[]", "{",
        ).forEach { assertNull(it, RvvPairingProtocol.start(it)) }
    }

    @Test
    fun pollMapsStatusCodesStatesAndTheSubscriptionLink() {
        val complete = """{"state":"complete","subscriptionUrl":"https://sub.example/s"}"""
        // The status code wins over the body: a 429, 400 or 500 answer maps to SlowDown, Expired
        // or Unavailable even though the body says complete.
        assertEquals(RvvPairingPoll.SlowDown, RvvPairingProtocol.poll(429, complete))
        assertEquals(RvvPairingPoll.Expired, RvvPairingProtocol.poll(400, complete))
        assertEquals(RvvPairingPoll.Unavailable, RvvPairingProtocol.poll(500, complete))
        assertEquals("https://sub.example/s", (RvvPairingProtocol.poll(200, complete) as RvvPairingPoll.Complete).url)
        // On a 200 answer, complete without a subscriptionUrl and any unknown state both give
        // Unavailable, while invalid maps to Expired.
        mapOf(
            "pending" to RvvPairingPoll.Pending, "slow_down" to RvvPairingPoll.SlowDown,
            "invalid" to RvvPairingPoll.Expired, "complete" to RvvPairingPoll.Unavailable, "other" to RvvPairingPoll.Unavailable,
        ).forEach { (state, poll) -> assertEquals(poll, RvvPairingProtocol.poll(200, """{"state":"$state"}""")) }
        // An http subscription link is refused; only https passes.
        assertEquals(RvvPairingPoll.Unavailable, RvvPairingProtocol.poll(200, complete.replace("https", "http")))
        assertEquals(RvvPairingPoll.Unavailable, RvvPairingProtocol.poll(200, complete + " ".repeat(4096)))
        assertEquals("https://admin.provider.example/customer#rvv-pair=0123456789AB", RvvPairingProtocol.browserUrl("0123456789AB"))
        // A 13-character user code gives no link.
        assertNull(RvvPairingProtocol.browserUrl("0123456789ABC"))
    }
}
