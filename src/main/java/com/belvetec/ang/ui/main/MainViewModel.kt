/*
 * Holds the main screen's state and does its work through the data source. onAction is the one
 * place every MainAction arrives; long actions run on ioDispatcher with isLoading raised.
 */
package com.belvetec.ang.ui.main

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.os.SystemClock
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.R
import com.belvetec.ang.dto.GroupMapItem
import com.belvetec.ang.dto.ServersCache
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.handler.MainDataSource
import com.belvetec.ang.service.TunnelStatus
import com.belvetec.ang.service.TunnelVpnService
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import engine.TunnelEngine
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The match is a case-insensitive substring test on the remarks or the server address. An empty
 * keyword matches every server, because contains("") is always true. For example, "alp" matches
 * remarks "Alpha".
 */
fun ServersCache.matches(keyword: String) =
    profile.remarks.contains(keyword, ignoreCase = true) || profile.server.contains(keyword, ignoreCase = true)

class MainViewModel(application: Application) : AndroidViewModel(application) {
    val dataSource = MainDataSource(application)
    val ioDispatcher = Dispatchers.IO
    // The state is seeded with the persisted subscription and server, so the saved selection shows
    // before the first setupGroupTab run finishes.
    val _uiState = MutableStateFlow(
        MainUiState(selectedGroupId = dataSource.getSelectedSubscriptionId(), selectedGuid = dataSource.getSelectedServer()),
    )
    val uiState = _uiState.asStateFlow()
    private val _rvvPairing = MutableStateFlow<RvvPairingUi>(RvvPairingUi.Idle)
    val rvvPairing = _rvvPairing.asStateFlow()
    // launchLoading raises this flag before its block runs and lowers it in a finally block once
    // the block ends.
    val isLoading = MutableStateFlow(false)
    // Only the Search action sets this. currentServers applies it, but it is not part of uiState,
    // so changing it emits no new state.
    var keywordFilter = ""
        private set
    // This mutex guards groupDataCache, which maps a group id to its server list. setupGroupTab
    // and sortByTestResults both take the lock before they touch the cache.
    val cacheMutex = Mutex()
    val groupDataCache = mutableMapOf<String, List<ServersCache>>()
    private var pairingJob: Job? = null

    // The cache is empty at start, so no reload is needed. The collector mirrors
    // TunnelVpnService.status into isRunning and status for as long as viewModelScope lives.
    init {
        setupGroupTab(false)
        viewModelScope.launch {
            TunnelVpnService.status.collect { status ->
                _uiState.update { it.copy(isRunning = status == TunnelStatus.Running, status = status) }
            }
        }
    }

    // The Job is returned so callers can wait for the rebuild. With reload true, the cache is
    // cleared under the lock, so each group is read again from dataSource; otherwise cached lists
    // are reused. A selected group that no longer exists falls back to "", the all group; for
    // example, a deleted subscription "g" that was selected becomes "". Both display prefs are
    // reread on every run, with defaults false and true.
    fun setupGroupTab(reload: Boolean): Job = viewModelScope.launch(ioDispatcher) {
        val groups = listOf(GroupMapItem("", dataSource.getString(R.string.group_all), null)) +
            dataSource.getSubscriptions().map { GroupMapItem(it.guid, it.subscription.remarks, it.subscription.usageInfo) }
        val servers = cacheMutex.withLock {
            if (reload) groupDataCache.clear()
            groups.associate { group -> group.id to groupDataCache.getOrPut(group.id) { dataSource.getServers(group.id) } }
        }
        _uiState.update { state ->
            state.copy(
                groups = groups,
                groupServers = servers,
                selectedGroupId = state.selectedGroupId.takeIf { id -> groups.any { it.id == id } }.orEmpty(),
                doubleColumnDisplay = dataSource.prefs.getBoolean("double_column_display", false),
                confirmRemove = dataSource.prefs.getBoolean("confirm_remove", true),
            )
        }
    }

    // This reads dataSource directly rather than groupDataCache, so it sees writes the cache has
    // not picked up yet. It then applies the keyword filter.
    fun currentServers(): List<ServersCache> =
        dataSource.getServers(uiState.value.selectedGroupId).filter { it.matches(keywordFilter) }

    fun updateSelectedGuid(guid: String) {
        dataSource.setSelectedServer(guid)
        _uiState.update { it.copy(selectedGuid = guid) }
    }

    // The stored selection is kept only if it still decodes to a profile. Otherwise the first
    // server of the filtered current list is chosen, and null is used when that list is empty. For
    // example, after the selected server is deleted, the first remaining server becomes selected.
    fun refreshSelectedGuid() {
        val guid = dataSource.getSelectedServer()?.takeIf { dataSource.decodeServerConfig(it) != null }
            ?: currentServers().firstOrNull()?.guid
        if (guid != null) updateSelectedGuid(guid) else _uiState.update { it.copy(selectedGuid = null) }
    }

    fun sortByTestResultsInternal() = dataSource.sortServersByTestResults()

    // setupGroupTab launches its own job, so isLoading drops as soon as this block returns, before
    // the tab rebuild completes.
    fun saveServer(guid: String, profile: ProfileItem) = launchLoading {
        dataSource.saveServer(guid, profile)
        setupGroupTab(true)
    }

    // Posting to Main lets callers running on ioDispatcher show a toast.
    fun toast(message: String) {
        viewModelScope.launch(Dispatchers.Main) { Toast.makeText(getApplication(), message, Toast.LENGTH_SHORT).show() }
    }

    fun toast(resId: Int) = toast(dataSource.getString(resId))

    // toastError and toastSuccess both show the same plain short toast.
    fun toastError(resId: Int) = toast(resId)

    fun toastSuccess(resId: Int) = toast(resId)

    fun getQuantityString(resId: Int, quantity: Int, vararg args: Any): String =
        getApplication<Application>().resources.getQuantityString(resId, quantity, *args)

    fun formatStatus(status: TunnelStatus): String = dataSource.getString(
        when (status) {
            TunnelStatus.Stopped -> R.string.status_stopped
            TunnelStatus.Running -> R.string.status_running
            TunnelStatus.Failed -> R.string.status_failed
        },
    )

    // SelectTab, SelectServer, Search, DismissQRCodeDialog, LocateSelectedServer and the service
    // actions run on the calling thread. Every branch that uses launchLoading runs on
    // ioDispatcher. SelectTab persists the group id before it updates the state.
    fun onAction(action: MainAction) {
        when (action) {
            is MainAction.SelectTab -> {
                dataSource.setSelectedSubscriptionId(action.groupId)
                _uiState.update { it.copy(selectedGroupId = action.groupId) }
            }
            is MainAction.SelectServer -> updateSelectedGuid(action.guid)
            is MainAction.Search -> keywordFilter = action.query
            is MainAction.RemoveServer -> launchLoading { removeServers(listOf(action.guid)) }
            is MainAction.ShareQRCode -> launchLoading {
                val bitmap = dataSource.decodeServerConfig(action.guid)?.let { qrCode(it.toLink()) }
                _uiState.update { it.copy(shareQRCodeBitmap = bitmap) }
            }
            is MainAction.ShareToClipboard -> launchLoading { dataSource.shareNonCustomConfigsToClipboard(listOf(action.guid)) }
            MainAction.DismissQRCodeDialog -> _uiState.update { it.copy(shareQRCodeBitmap = null) }
            MainAction.RemoveAllServers -> launchLoading { removeAllServers() }
            // Duplicates share the whole link but for the name; the first of each is kept.
            MainAction.RemoveDuplicateServers -> launchLoading {
                // subscriptionId is blanked as well as remarks, so copies in different groups also
                // count as duplicates. Only servers in the current filtered view are compared.
                // groupBy keeps encounter order, so drop(1) removes all but the first of each key.
                // For example, A and "A copy" with the same link leave only A.
                removeServers(currentServers().groupBy { it.profile.copy(subscriptionId = "", remarks = "") }.values.flatMap { it.drop(1) }.map { it.guid })
            }
            MainAction.RemoveInvalidServers -> launchLoading {
                // An untested server has a null delay, which counts as 0, so it is kept. Only
                // negative results, such as tcping's -1, are removed.
                removeServers(currentServers().filter { (it.testDelay ?: 0) < 0 }.map { it.guid })
            }
            MainAction.ExportAll -> launchLoading { exportAllConfigs() }
            MainAction.SortByTestResults -> launchLoading { sortByTestResults() }
            MainAction.UpdateSubscriptions -> launchLoading { importConfigViaSub(uiState.value.selectedGroupId) }
            MainAction.ImportClipboard -> launchLoading { importBatchConfig(dataSource.getClipboard()) }
            MainAction.ImportRvvSubscription -> launchLoading {
                // The clipboard text is trimmed and must pass RvvSubscriptionLink.validate. An
                // empty clipboard or a non-https link produces the error toast.
                val url = dataSource.getClipboard()?.trim()?.let(RvvSubscriptionLink::validate)
                if (url != null) importRvvSubscription(url) else toastError(R.string.rvv_subscription_failed)
            }
            MainAction.TestAllServers -> launchLoading { testServers { tcping(it.profile) } }
            // This measures each server through TunnelEngine.delay on its link, whereas
            // TestAllServers only times a TCP connect.
            MainAction.TestRealAllServers -> launchLoading { testServers { TunnelEngine.delay(it.profile.toLink()) } }
            MainAction.LocateSelectedServer -> locateSelectedServer()
            // A null link is what this screen sends to stop the tunnel. Disconnect and the first
            // half of RestartService use it the same way.
            MainAction.ToggleService -> if (uiState.value.isRunning) TunnelVpnService.command(getApplication(), null) else startService()
            // The stop command is sent before the start, so the service receives them in that
            // order.
            MainAction.RestartService -> {
                TunnelVpnService.command(getApplication(), null)
                startService()
            }
            // MainActivity shows the edit dialog and opens links.
            is MainAction.EditServer, is MainAction.OpenSubscriptionLink -> Unit
        }
    }

    // Any earlier job is cancelled first, so only one poll loop runs at a time. The state stays
    // Starting until pair sets Waiting or returns its final state.
    fun startRvvPairing() {
        pairingJob?.cancel()
        pairingJob = viewModelScope.launch {
            _rvvPairing.value = RvvPairingUi.Starting
            _rvvPairing.value = pair()
        }
    }

    // Cancelling stops pair while it waits on a delay or a withContext call. The final assignment
    // in startRvvPairing then never runs, so Idle stays.
    fun cancelRvvPairing() {
        pairingJob?.cancel()
        _rvvPairing.value = RvvPairingUi.Idle
    }

    // Any exception while getting the ticket gives Unavailable, and so does any exception while
    // polling. The deadline uses elapsedRealtime and is checked after each delay and before each
    // poll. With a 3-second interval, the first poll goes out at 3 s; one SlowDown makes every
    // later wait 8 s. Complete starts the import as a separate job and returns Idle.
    private suspend fun pair(): RvvPairingUi {
        val ticket = withContext(ioDispatcher) { runCatching { startRvvPairingTicket() }.getOrNull() }
            ?: return RvvPairingUi.Unavailable
        _rvvPairing.value = RvvPairingUi.Waiting(ticket.userCode)
        // Multiplying by the Long 1_000L makes the product a Long, so large expiry values do not
        // overflow Int.
        val expiresAt = SystemClock.elapsedRealtime() + ticket.expiresInSeconds * 1_000L
        var interval = ticket.intervalSeconds * 1_000L
        while (true) {
            delay(interval)
            if (SystemClock.elapsedRealtime() >= expiresAt) return RvvPairingUi.Expired
            when (val poll = withContext(ioDispatcher) { runCatching { pollRvvPairing(ticket) }.getOrDefault(RvvPairingPoll.Unavailable) }) {
                RvvPairingPoll.Pending -> Unit
                // Each SlowDown adds to the interval and the additions accumulate. For example,
                // two SlowDowns add 10 seconds to every later wait.
                RvvPairingPoll.SlowDown -> interval += 5_000
                RvvPairingPoll.Expired -> return RvvPairingUi.Expired
                RvvPairingPoll.Unavailable -> return RvvPairingUi.Unavailable
                is RvvPairingPoll.Complete -> {
                    launchLoading { importRvvSubscription(poll.url) }
                    return RvvPairingUi.Idle
                }
            }
        }
    }

    private fun launchLoading(block: suspend () -> Unit) = viewModelScope.launch(ioDispatcher) {
        isLoading.value = true
        try {
            block()
        } finally {
            isLoading.value = false
        }
    }

    // The selection is refreshed after the deletes so it never points at a removed server. The
    // tabs are then rebuilt with the cache cleared. The toast counts the guids requested, so an
    // empty list reports 0.
    private fun removeServers(guids: List<String>) {
        guids.forEach(dataSource::removeServer)
        refreshSelectedGuid()
        setupGroupTab(true)
        toast(dataSource.getString(R.string.title_del_config_count, guids.size))
    }

    // One child is launched per server. The children inherit the caller's dispatcher and run
    // concurrently. coroutineScope waits for all of them before the tabs are reloaded.
    private suspend fun testServers(measure: (ServersCache) -> Long) {
        coroutineScope {
            currentServers().forEach { server -> launch { dataSource.setTestDelay(server.guid, measure(server)) } }
        }
        setupGroupTab(true)
    }

    // This returns the connect time in milliseconds, with a 3-second timeout. The integer division
    // truncates, so a connect under 1 ms reports 0, and 2,500,000 ns reports 2. A refused or
    // timed-out connect throws IOException, which gives -1.
    private fun tcping(profile: ProfileItem): Long = try {
        val start = System.nanoTime()
        Socket().use { it.connect(InetSocketAddress(profile.server, profile.serverPort), 3_000) }
        (System.nanoTime() - start) / 1_000_000
    } catch (e: IOException) {
        -1
    }

    private fun qrCode(text: String): Bitmap {
        val size = 512
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        // Pixel index it maps to column it % size and row it / size. That is the row-major layout
        // createBitmap reads. Set modules are drawn black and all others white.
        val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }

    // This does nothing if no server is selected or its config no longer decodes. A subscription
    // id with no tab falls back to "", the all group. The tab is switched through onAction so the
    // choice is persisted, and locateTarget is set afterwards.
    private fun locateSelectedServer() {
        val guid = uiState.value.selectedGuid ?: return
        val groupId = dataSource.decodeServerConfig(guid)?.subscriptionId ?: return
        onAction(MainAction.SelectTab(groupId.takeIf { id -> uiState.value.groups.any { it.id == id } }.orEmpty()))
        _uiState.update { it.copy(locateTarget = guid) }
    }

    private fun startService() {
        // A missing selection and a selection that no longer decodes both lead to the same toast.
        val profile = uiState.value.selectedGuid?.let(dataSource::decodeServerConfig)
        if (profile == null) toast(R.string.toast_no_server_selected) else TunnelVpnService.command(getApplication(), profile.toLink())
    }
}
