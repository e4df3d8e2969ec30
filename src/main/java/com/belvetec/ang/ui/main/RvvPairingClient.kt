/*
 * Sends JSON POST requests to the pairing service and hands the status code and body to
 * RvvPairingProtocol for parsing. start posts an empty object and parses a ticket only on status
 * 200, while poll posts the ticket's deviceCode and passes every status through.
 */
package com.belvetec.ang.ui.main

import com.google.gson.JsonObject
import java.util.concurrent.TimeUnit
import okhttp3.CookieJar
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object RvvPairingClient {
    // The system property rvv.pairing.base points runs and tests at a pairing service on this machine.
    private val base get() = System.getProperty("rvv.pairing.base", "https://pairing.vpnapp.example/api/customer/android/pair/")
    private val mediaType = "application/json".toMediaType()
    /**
     * No cookies, redirects or retries are used, and each call is capped at 12 seconds overall.
     */
    private val http =
        OkHttpClient
            .Builder()
            .cookieJar(CookieJar.NO_COOKIES)
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .callTimeout(12, TimeUnit.SECONDS)
            .build()

    private fun post(
        action: String,
        body: String,
    ): Pair<Int, String> {
        val request =
            Request
                .Builder()
                .url(base + action)
                .header("Accept", "application/json")
                .header("Cache-Control", "no-store")
                .post(body.toRequestBody(mediaType))
                .build()
        // Blocks the calling thread; use closes the response when returning or throwing.
        http.newCall(request).execute().use { response ->
            // Bodies longer than 4096 bytes are discarded and reported as empty
            return response.code to (response.body?.source()?.run { if (request(4097)) "" else readUtf8() } ?: "")
        }
    }

    fun start(): RvvPairingTicket? {
        val (code, body) = post("start", "{}")
        return if (code == 200) RvvPairingProtocol.start(body) else null
    }

    fun poll(ticket: RvvPairingTicket): RvvPairingPoll {
        // Gson builds the body, so the deviceCode value is escaped as a JSON string.
        val (code, body) = post("poll", JsonObject().apply { addProperty("deviceCode", ticket.deviceCode) }.toString())
        return RvvPairingProtocol.poll(code, body)
    }
}
