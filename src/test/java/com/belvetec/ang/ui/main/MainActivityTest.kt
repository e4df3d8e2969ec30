/*
 * The jobs of the main screen, each run from MainActivity as a user would: start, pairing,
 * subscription import, cabinet, clipboard import, subscription update, groups, search, select and
 * locate, edit, share, deletes, export, tests and sort, and the tunnel switch.
 */
package com.belvetec.ang.ui.main

import android.app.Activity
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.belvetec.ang.ShadowTunBuilder
import com.belvetec.ang.clip
import com.belvetec.ang.link
import com.belvetec.ang.service.TunnelVpnService
import com.belvetec.ang.stub
import com.belvetec.ang.subLink
import com.belvetec.ang.until
import engine.TunnelEngine
import java.time.Duration
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

/**
 * ShadowTunBuilder lets TunnelVpnService establish its interface under Robolectric.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class])
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * These are getters, so each use reads the current activity, which still works after the
     * activity is recreated.
     */
    private val vm get() = rule.activity.viewModel
    private val data get() = vm.dataSource
    private val cabinet = "https://admin.provider.example/customer"

    /**
     * The test waits on the Job that setupGroupTab returns, so the rebuilt tabs are in uiState
     * before the test continues.
     */
    private fun refresh() = vm.setupGroupTab(true).let { job -> until { job.isCompleted } }

    private fun servers(vararg links: String) {
        data.importBatchConfig(links.joinToString("\n"), "", true)
        refresh()
    }

    /**
     * This reads the all group "" in its stored order.
     */
    private fun names() = data.getServers("").map { it.profile.remarks }

    /**
     * This throws if no server in the all group has that name.
     */
    private fun guid(name: String) = data.getServers("").first { it.profile.remarks == name }.guid

    /**
     * The same text can appear in several nodes, so only the first is checked.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).onFirst().assertIsDisplayed()

    private fun click(text: String) = rule.onAllNodesWithText(text).onFirst().performClick()

    private fun tap(description: String) = rule.onNodeWithContentDescription(description).performClick()

    private fun menu(label: String) {
        tap("More")
        click(label)
    }

    // Runs the main looper three seconds on, then gives the IO threads a second of real time.
    private fun pause() {
        // Main looper time moves while the real sleep lets IO-dispatched work catch up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        Thread.sleep(1_000)
    }

    private fun confirm(label: String) {
        menu(label)
        click("OK")
    }

    private fun toasted(text: String) = until { ShadowToast.getTextOfLatestToast() == text }

    /**
     * Each call pops one started activity, so a second call in a row sees the next one or null.
     */
    private fun opened() = shadowOf(rule.activity).nextStartedActivity?.dataString

    /**
     * The wait ends only when there is one tab per subscription plus the all tab, and every
     * subscription tab carries usage info, which proves each one was fetched.
     */
    private fun subscriptions(vararg names: String) {
        data.importBatchConfig(names.joinToString("\n") { subLink(it) }, "", true)
        menu("Update subscriptions")
        until { vm.uiState.value.groups.size == names.size + 1 && vm.uiState.value.groups.all { it.id.isEmpty() || it.usageInfo != null } }
    }

    @Test
    fun startShowsAccountCardBarsAndTheAllGroupWithoutTabs() {
        listOf("Cabinet", "Pair this device", "Import subscription", "Not connected", "Connect").forEach { shown(it) }
        listOf("Open menu", "Search", "Import from clipboard", "More").forEach { rule.onNodeWithContentDescription(it).assertIsDisplayed() }
        // With no subscriptions the only group is "", and no "All" tab is drawn.
        until { vm.uiState.value.groups.map { it.id } == listOf("") }
        rule.onNodeWithText("All").assertDoesNotExist()
    }

    @Test
    fun pairingShowsTheCodeSlowsDownAndImportsTheApprovedSubscription() {
        click("Pair this device")
        until { vm.rvvPairing.value is RvvPairingUi.Waiting }
        val code = (vm.rvvPairing.value as RvvPairingUi.Waiting).code
        // The code appears in groups of four characters separated by spaces. For example,
        // "ABCDEFGH" shows as "ABCD EFGH".
        rule.onNodeWithText(code.chunked(4).joinToString(" ")).assertIsDisplayed()
        click("Open cabinet")
        // The cabinet link carries the pairing code in its fragment.
        assertEquals("$cabinet#rvv-pair=$code", opened())
        // The first poll comes too soon for the stub and is told to slow down, so the next waits 3 + 5 seconds.
        pause()
        (URL("https://localhost:${stub.port()}/approve?code=$code").openConnection() as HttpURLConnection).apply { requestMethod = "POST" }.responseCode
        pause()
        // Only 3 of the 8 seconds have passed since the slowed-down poll, so the approval is not
        // seen yet.
        assertEquals(RvvPairingUi.Waiting(code), vm.rvvPairing.value)
        // The looper advances one second per pass until the next poll completes and the import
        // selects the new group.
        until(Duration.ofSeconds(1)) { vm.uiState.value.selectedGroupId.isNotEmpty() }
        assertEquals(RvvPairingUi.Idle, vm.rvvPairing.value)
        assertEquals(data.getSubscriptions().single().guid, vm.uiState.value.selectedGroupId)
        assertEquals("Auto", data.decodeServerConfig(vm.uiState.value.selectedGuid!!)?.remarks)
    }

    @Test
    fun pairingCancelsExpiresAndReportsAnUnavailableService() {
        vm.startRvvPairing()
        until { vm.rvvPairing.value is RvvPairingUi.Waiting }
        // Close cancels the pairing job. The 30 looper seconds that follow prove the loop is not
        // still polling.
        click("Close")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals(RvvPairingUi.Idle, vm.rvvPairing.value)
        vm.startRvvPairing()
        // Each pass advances 30 seconds of looper time until the ticket's expiry is reached.
        until(Duration.ofSeconds(30)) { vm.rvvPairing.value == RvvPairingUi.Expired }
        shown("The code has expired.")
        val base = System.getProperty("rvv.pairing.base")
        // Port 1 has no pairing service, so getting the ticket fails. The finally block restores
        // the JVM-wide property for later tests.
        System.setProperty("rvv.pairing.base", "https://localhost:1/")
        try {
            vm.startRvvPairing()
            until { vm.rvvPairing.value == RvvPairingUi.Unavailable }
        } finally {
            System.setProperty("rvv.pairing.base", base)
        }
    }

    @Test
    fun importSubscriptionTakesOnlyAnHttpsLinkFromTheClipboard() {
        // RvvSubscriptionLink.validate rejects an http link.
        clip = "http://localhost/sub"
        click("Import subscription")
        toasted("The subscription could not be imported")
        clip = subLink("a")
        click("Import subscription")
        toasted("The subscription is ready")
        // The import selects the new subscription's group and its first server.
        assertEquals(data.getSubscriptions().single().guid, vm.uiState.value.selectedGroupId)
        assertEquals("Auto", data.decodeServerConfig(vm.uiState.value.selectedGuid!!)?.remarks)
    }

    @Test
    fun cabinetOpensTheProviderPageFromTheCardAndTheDrawer() {
        click("Cabinet")
        assertEquals(cabinet, opened())
        tap("Open menu")
        // The second "Cabinet" node is the drawer entry.
        rule.onAllNodesWithText("Cabinet")[1].performClick()
        assertEquals(cabinet, opened())
    }

    @Test
    fun clipboardImportAddsServersAndSubscriptions() {
        // One server link and one subscription link are imported. The toast counts servers only,
        // and the subscription adds a second tab.
        clip = link("A") + "\n" + subLink("x")
        tap("Import from clipboard")
        toasted("Imported 1 servers")
        until { vm.uiState.value.groups.size == 2 }
        shown("A")
    }

    @Test
    fun updateSubscriptionsFetchesEverySubscription() {
        subscriptions("a", "b")
        toasted("4 servers updated")
        // Together the two stub subscriptions give 4 servers.
        assertEquals(4, names().size)
    }

    @Test
    fun subscriptionsBecomeTabsThatSwipeAndShowUsageWithRenew() {
        subscriptions("a", "b")
        val groups = vm.uiState.value.groups
        shown("All")
        // Swiping left moves from All to the first subscription tab.
        rule.onRoot().performTouchInput { swipeLeft() }
        until { vm.uiState.value.selectedGroupId == groups[1].id }
        shown("2.00 GB / 10.00 GB, until 2030-01-01")
        click("Renew")
        assertEquals(subLink("a"), opened())
    }

    @Test
    fun searchFiltersTheShownServers() {
        servers(link("Alpha"), link("Beta"))
        tap("Search")
        // Matching is case-insensitive, so "alp" keeps only Alpha.
        rule.onNode(hasSetTextAction()).performTextInput("alp")
        rule.onNodeWithText("Beta").assertDoesNotExist()
        shown("Alpha")
        assertEquals(listOf("Alpha"), vm.currentServers().map { it.profile.remarks })
    }

    @Test
    fun tapSelectsAndLocateSwitchesToTheServersGroup() {
        subscriptions("a")
        click("Backup server")
        rule.onAllNodesWithText("Backup server").onFirst().assertIsSelected()
        assertEquals(guid("Backup server"), vm.uiState.value.selectedGuid)
        // Locate switches to the selected server's subscription tab and sets locateTarget to its
        // guid.
        menu("Locate selected")
        until { vm.uiState.value.selectedGroupId == data.getSubscriptions().single().guid }
        assertEquals(guid("Backup server"), vm.uiState.value.locateTarget)
    }

    @Test
    fun editSavesTheNewName() {
        servers(link("A"))
        tap("Edit")
        // Only the text field holding "A" is replaced.
        rule.onNode(hasText("A") and hasSetTextAction()).performTextReplacement("Renamed")
        click("Save")
        until { names() == listOf("Renamed") }
    }

    @Test
    fun shareShowsTheQrCodeAndCopiesTheLink() {
        servers(link("A"))
        tap("Share")
        // The share sheet also offers Delete.
        shown("Delete")
        click("QR code")
        until { vm.uiState.value.shareQRCodeBitmap != null }
        rule.onNodeWithContentDescription("QR code").assertIsDisplayed()
        click("Close")
        tap("Share")
        click("Copy link")
        until { clip == link("A") }
    }

    @Test
    fun deleteAsksFirstOnlyWhileConfirmRemoveIsOn() {
        servers(link("A"), link("B"))
        // While confirm_remove is on, the first Delete icon asks, and OK removes A.
        rule.onAllNodesWithContentDescription("Delete").onFirst().performClick()
        click("OK")
        until { names() == listOf("B") }
        // commit writes the pref synchronously. refresh rereads it into uiState, and recreate
        // redraws the screen, after which Delete removes B with no dialog.
        data.prefs.edit().putBoolean("confirm_remove", false).commit()
        refresh()
        rule.activityRule.scenario.recreate()
        tap("Delete")
        until { names().isEmpty() }
    }

    @Test
    fun deleteDuplicatesInvalidAndAllAfterConfirmation() {
        // A and "A copy" share the same link apart from the name. B and C differ from them by
        // port.
        servers(link("A"), link("A copy"), link("B", 2), link("C", 3))
        confirm("Delete duplicates")
        until { names() == listOf("A", "B", "C") }
        // B is marked failed with -1 and C passed with 5, so Delete invalid removes only B.
        data.setTestDelay(guid("B"), -1)
        data.setTestDelay(guid("C"), 5)
        confirm("Delete invalid")
        until { names() == listOf("A", "C") }
        confirm("Delete all")
        toasted("Deleted 2 servers")
        assertEquals(emptyList<String>(), names())
    }

    @Test
    fun exportAllCopiesEveryLink() {
        servers(link("A"), link("B"))
        menu("Export all")
        toasted("Exported 2 servers to the clipboard")
        assertEquals(link("A") + "\n" + link("B"), clip)
    }

    @Test
    fun testAllAndRealPingMeasureEachServerAndSortPutsFailuresLast() {
        // Connecting to port 1 fails, while the stub's port accepts.
        servers(link("Closed"), link("Open", stub.port()))
        listOf("Test all real ping", "Test all").forEach { label ->
            data.clearAllTested()
            data.clearServerStatCache()
            menu(label)
            until { data.getServers("").map { server -> server.testDelay?.let { it < 0 } } == listOf(true, false) }
        }
        menu("Sort by test results")
        // Sorting puts the passing server before the failed one, and the failed server is labelled
        // "Failed".
        until { names() == listOf("Open", "Closed") }
        shown("Failed")
    }

    /**
     * Every pending start intent is drained. The service is built and created on the first intent,
     * and the same controller is reused after that. When the argument is null, at least one intent
     * must be pending.
     */
    private fun deliver(service: ServiceController<TunnelVpnService>?): ServiceController<TunnelVpnService> {
        var controller = service
        while (true) {
            val intent = shadowOf(rule.activity.application).nextStartedService ?: return controller!!
            controller = (controller ?: Robolectric.buildService(TunnelVpnService::class.java).create()).withIntent(intent).startCommand(0, 1)
        }
    }

    @Test
    fun connectAsksPermissionThenStartsRestartsAndStopsTheTunnel() {
        servers(link("A", stub.port()))
        vm.onAction(MainAction.SelectServer(guid("A")))
        click("Connect")
        // Connect first asks for VPN permission through an activity result, so no service has
        // started yet.
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        assertNull(shadowOf(rule.activity.application).nextStartedService)
        // A null prepare result means VpnService.prepare reports the permission as granted.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        val service = deliver(null)
        shown("Connected")
        // The running engine holds the selected server's link.
        assertEquals(link("A", stub.port()), TunnelEngine.running?.first)
        menu("Restart")
        // Restart queues a stop and a start, and both are delivered to the same service.
        deliver(service)
        shown("Connected")
        click("Disconnect")
        deliver(service)
        shown("Not connected")
        assertNull(TunnelEngine.running)
    }

    @Test
    fun connectWithoutASelectedServerTellsTheUser() {
        // With permission already granted, Connect reaches startService. There is no selection, so
        // only the toast appears and no service starts.
        ShadowVpnService.setPrepareResult(null)
        click("Connect")
        toasted("Select a server first")
        assertNull(shadowOf(rule.activity.application).nextStartedService)
    }
}
