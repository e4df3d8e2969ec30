/*
 * The data source's rules: share links parsed from plain or base64 text and written back, a group
 * replaced on import, and subscription updates that skip disabled ones, refuse insecure links and
 * read the usage header.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.clip
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.stub
import com.belvetec.ang.subLink
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainDataSourceTest {
    private val data = MainDataSource(RuntimeEnvironment.getApplication())

    @Test
    fun shareLinksParseFromPlainOrBase64TextAndWriteBack() {
        // The user, the path and the name are all percent-encoded, and the name holds a UTF-8 é.
        // The round trip must reproduce the links exactly as encoded, while the remarks come back
        // decoded as "Café One".
        val first = "vless://u%40x@host.example:443?type=ws&path=%2Fp#Caf%C3%A9%20One"
        val second = "trojan://pw@srv.example:8443#Two"
        // These are rejected in order: a plain https link, a vless link without a user, one
        // without a port, and bare text. The first argument of assertNull is only the failure
        // message.
        listOf("https://host.example/sub", "vless://host.example:443#x", "vless://u@host.example#x", "text")
            .forEach { assertNull(it, ProfileItem.parse(it, "")) }
        val base64 = Base64.getEncoder().encodeToString("$first\n$second".toByteArray())
        assertEquals(2 to 0, data.importBatchConfig(base64, "s", true))
        // Both links are copied joined by a newline, in group order.
        assertEquals(2, data.shareNonCustomConfigsToClipboard(data.getServerGuidList("s")))
        assertEquals("$first\n$second", clip)
        assertEquals("Café One", data.getServers("s")[0].profile.remarks)
        assertEquals(0 to 0, data.importBatchConfig("no links", "s", false))
        // Afterwards group s holds only "Two", so this import replaced the group's earlier
        // entries.
        assertEquals(1 to 1, data.importBatchConfig("$second\nhttps://host.example/sub", "s", false))
        assertEquals(listOf("Two"), data.getServers("s").map { it.profile.remarks })
    }

    @Test
    fun subscriptionUpdatesSkipDisabledRefuseInsecureAndReadUsage() {
        // Each call builds a subscription with guid "g", remarks "s", the given URL and the given
        // enabled flag.
        fun update(url: String, enabled: Boolean = true) = data.updateConfigViaSub(SubscriptionCache("g", SubscriptionItem("s", url, enabled)))
        // A disabled subscription is counted as skipped and is not fetched.
        assertEquals(SubscriptionUpdateResult(skipCount = 1), update(subLink("a"), enabled = false))
        // The same path over http is refused and counted as a failure.
        assertEquals(SubscriptionUpdateResult(failureCount = 1), update("http://localhost:${stub.port()}/sub/a"))
        assertEquals(SubscriptionUpdateResult(successCount = 1, configCount = 2), update(subLink("a")))
        // The usage text comes from the stub's response to the https update on the line above.
        assertEquals("2.00 GB / 10.00 GB, until 2030-01-01", data.getSubscriptionItem("g")?.usageInfo)
        assertEquals(listOf("Auto", "Backup server"), data.getServers("g").map { it.profile.remarks })
    }
}
