/*
 * Renders the main screen by collecting the view model's state flows, keeping local flags for
 * search and dialogs, and turning user gestures into MainAction values sent through onAction or
 * MainDestination values sent through onNavigate. The group list drives a HorizontalPager. Two
 * effects keep the pager's settled page and the selected group id in step both ways, and SelectTab
 * is sent back only when the settled page really changes. Scroll states for each group's list or
 * grid live in two shared maps keyed by group id and are pruned when groups change. Every delete
 * goes through openDeleteServer, which either queues a confirmation dialog or removes the server
 * at once, depending on confirmRemove.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScaffoldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.ui.compose.LocalDarkTheme
import com.belvetec.ang.ui.compose.QRCodeDialog
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * Holds no server data of its own: everything shown comes from mainViewModel, and every change
 * leaves through onAction or onNavigate, except pairing start and cancel, which call the view
 * model directly.
 */
@Composable
fun MainScreen(
    mainViewModel: MainViewModel,
    onAction: (MainAction) -> Unit,
    onNavigate: (MainDestination) -> Unit
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so the
    // screen shows the last value it got until it is visible again.
    val uiState by mainViewModel.uiState.collectAsStateWithLifecycle()
    val rvvPairing by mainViewModel.rvvPairing.collectAsStateWithLifecycle()
    val groups = uiState.groups
    // Counts as having subscriptions as soon as any group has a non-empty id. This flag decides
    // whether the account panel is forced open and whether its toggle button appears.
    val hasSubscriptions = groups.any { it.id.isNotEmpty() }
    val uriHandler = LocalUriHandler.current
    // Saved with rememberSaveable, so it survives rotation and process recreation. The remember
    // flags below reset to false or an empty query when that happens.
    var showRvvAccountActions by rememberSaveable { mutableStateOf(false) }
    var isSearchActive by remember { mutableStateOf(false) }
    var searchQuery by remember { mutableStateOf("") }
    var showRemoveAllConfirm by remember { mutableStateOf(false) }
    var showRemoveDuplicateConfirm by remember { mutableStateOf(false) }
    var showRemoveInvalidConfirm by remember { mutableStateOf(false) }
    // The saver lets an open delete confirmation survive recreation. Null means no confirmation is
    // pending.
    var pendingDeleteServer by rememberSaveable(stateSaver = ServerDeleteTarget.saver) { mutableStateOf<ServerDeleteTarget?>(null) }
    val isLoading by mainViewModel.isLoading.collectAsStateWithLifecycle()
    val isRunning = uiState.isRunning
    // Formatted again on every recomposition from the raw status in uiState.
    val status = mainViewModel.formatStatus(uiState.status)
    val selectedGuid = uiState.selectedGuid
    val doubleColumnDisplay = uiState.doubleColumnDisplay
    val confirmRemove = uiState.confirmRemove
    val shareQRCodeBitmap = uiState.shareQRCodeBitmap
    val isDarkTheme = LocalDarkTheme.current
    // Null hides the share dialog. The Triple holds the first value passed by the page callbacks,
    // the profile, and whether the sub-group variant is wanted; the flag is false for onShare and
    // true for onImportSub.
    var importDialog by remember { mutableStateOf<Triple<String, ProfileItem, Boolean>?>(null) }
    // Composed on every pass and driven entirely by the pairing state. When browserUrl returns
    // null for a code, nothing is opened, and runCatching keeps a failed openUri from throwing out
    // of the click handler.
    RvvPairingDialog(
        state = rvvPairing,
        onClose = mainViewModel::cancelRvvPairing,
        onCabinet = { code ->
            RvvPairingProtocol.browserUrl(code)?.let { url ->
                runCatching { uriHandler.openUri(url) }
            }
        }
    )

    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    val coroutineScope = rememberCoroutineScope()
    // These maps are handed to every GroupPagerPage, so a group's scroll position is kept when the
    // user pages away and back. Entries are removed only by the effect keyed on groups.
    val listStates = remember { mutableStateMapOf<String, LazyListState>() }
    val gridStates = remember { mutableStateMapOf<String, LazyGridState>() }
    // The page count is forced to at least 1, so the pager state stays valid with zero groups; the
    // pager itself is only composed when groups is non-empty.
    val pagerState = rememberPagerState(pageCount = { groups.size.coerceAtLeast(1) })
    // The settled-page collector below starts once and never restarts. It reads groupsSnapshot so
    // it maps page indexes against the latest list, not the one captured at launch.
    val groupsSnapshot by rememberUpdatedState(groups)

    // Reruns whenever the groups list changes. For example, going from groups a, b, c to a, c
    // drops b's list and grid states, so stale entries do not pile up.
    LaunchedEffect(groups) {
        val ids = groups.map { it.id }.toSet()
        listStates.keys.retainAll(ids)
        gridStates.keys.retainAll(ids)
    }

    // Align pager to selectedGroupId when groups or selection change.
    LaunchedEffect(groups, uiState.selectedGroupId) {
        // With no groups there is no page to align to, so the effect returns early.
        if (groups.isEmpty()) return@LaunchedEffect
        // An unknown selected id falls back to page 0. For example, with groups [a, b, c],
        // selecting b gives index 1, and selecting x gives 0.
        val targetIndex = groups.indexOfFirst { it.id == uiState.selectedGroupId }
            .let { if (it < 0) 0 else it }
        // Skipped while the user is dragging, so a state update does not pull the pager out from
        // under the finger, and skipped when the pager is already settled there. scrollToPage
        // jumps without animation.
        if (!pagerState.isScrollInProgress && pagerState.settledPage != targetIndex) {
            pagerState.scrollToPage(targetIndex)
        }
    }

    // Keyed on pagerState, so a single collector runs for the life of the screen.
    // distinctUntilChanged drops repeats of the same page, and a page past the end of the current
    // groups yields no action. A jump made by the effect above also settles and so sends SelectTab
    // for the group that was already selected.
    LaunchedEffect(pagerState) {
        snapshotFlow { pagerState.settledPage }
            .distinctUntilChanged()
            .collect { page ->
                groupsSnapshot.getOrNull(page)?.id?.let { groupId ->
                    onAction(MainAction.SelectTab(groupId))
                }
            }
    }

    // Shared by the share dialog and every pager page. The name is carried only so the
    // confirmation dialog can show it; an immediate removal sends just the guid.
    fun openDeleteServer(guid: String, name: String) {
        if (confirmRemove) {
            pendingDeleteServer = ServerDeleteTarget(guid = guid, name = name)
        } else {
            onAction(MainAction.RemoveServer(guid))
        }
    }

    // Dialogs
    MainDialogs(
        showRemoveAllConfirm = showRemoveAllConfirm,
        onDismissRemoveAll = { showRemoveAllConfirm = false },
        onConfirmRemoveAll = { showRemoveAllConfirm = false; onAction(MainAction.RemoveAllServers) },
        showRemoveDuplicateConfirm = showRemoveDuplicateConfirm,
        onDismissRemoveDuplicate = { showRemoveDuplicateConfirm = false },
        onConfirmRemoveDuplicate = { showRemoveDuplicateConfirm = false; onAction(MainAction.RemoveDuplicateServers) },
        showRemoveInvalidConfirm = showRemoveInvalidConfirm,
        onDismissRemoveInvalid = { showRemoveInvalidConfirm = false },
        onConfirmRemoveInvalid = { showRemoveInvalidConfirm = false; onAction(MainAction.RemoveInvalidServers) },
        pendingDeleteServer = pendingDeleteServer,
        onDismissDeleteServer = { pendingDeleteServer = null },
        onConfirmDeleteServer = { guid ->
            pendingDeleteServer = null
            onAction(MainAction.RemoveServer(guid))
        }
    )

    // The dialog's own dismiss callback is the only path here that clears importDialog.
    importDialog?.let { (guid, profile, isSubGroup) ->
        ShareMethodDialog(
            guid = guid,
            profile = profile,
            isSubGroup = isSubGroup,
            onDismiss = { importDialog = null },
            onAction = onAction,
            onRemoveServer = ::openDeleteServer,
        )
    }

    // Unlike the other dialogs, visibility comes from view-model state. Dismissing sends
    // DismissQRCodeDialog rather than clearing anything locally.
    shareQRCodeBitmap?.let {
        QRCodeDialog(
            bitmap = it,
            onDismiss = { onAction(MainAction.DismissQRCodeDialog) }
        )
    }

    // On a drawer pick, the close animation is launched in a coroutine while onNavigate runs at
    // once, so navigation does not wait for the drawer to finish closing.
    ModalNavigationDrawer(
        drawerContent = {
            MainDrawerContent(
                drawerState = drawerState,
                onItemSelected = { destination ->
                    coroutineScope.launch { drawerState.close() }
                    onNavigate(destination)
                }
            )
        },
        drawerState = drawerState
    ) {
        // The search text lives here and every edit is sent as Search. Closing search first sends
        // an empty query, so the filter is cleared before the field is hidden.
        Scaffold(
            topBar = {
                MainTopBar(
                    searchActive = isSearchActive,
                    isLoading = isLoading,
                    searchQuery = searchQuery,
                    onSearchQueryChange = {
                        searchQuery = it
                        onAction(MainAction.Search(it))
                    },
                    onSearchClose = {
                        searchQuery = ""
                        onAction(MainAction.Search(""))
                        isSearchActive = false
                    },
                    onSearchActiveChange = { isSearchActive = it },
                    onOpenDrawer = { coroutineScope.launch { drawerState.open() } },
                    onAction = onAction,
                    onMoreAction = { action ->
                        when (action) {
                            MainMoreMenuAction.RestartService -> onAction(MainAction.RestartService)
                            // The three delete entries only raise confirmation flags. The matching
                            // MainDialogs confirm callbacks lower the flag and then send the
                            // removal action. Every other menu entry is forwarded straight to
                            // onAction.
                            MainMoreMenuAction.DeleteAll -> showRemoveAllConfirm = true
                            MainMoreMenuAction.DeleteDuplicate -> showRemoveDuplicateConfirm = true
                            MainMoreMenuAction.DeleteInvalid -> showRemoveInvalidConfirm = true
                            MainMoreMenuAction.ExportAll -> onAction(MainAction.ExportAll)
                            MainMoreMenuAction.LocateSelected -> onAction(MainAction.LocateSelectedServer)
                            MainMoreMenuAction.SortByTestResults -> onAction(MainAction.SortByTestResults)
                            MainMoreMenuAction.TestAll -> onAction(MainAction.TestAllServers)
                            MainMoreMenuAction.TestAllRealPing -> onAction(MainAction.TestRealAllServers)
                            MainMoreMenuAction.UpdateSubscriptions -> onAction(MainAction.UpdateSubscriptions)
                        }
                    }
                )
            },

            bottomBar = {
                MainBottomBar(
                    isRunning = isRunning,
                    status = status,
                    isDarkTheme = isDarkTheme,
                    onAction = onAction
                )
            },
            floatingActionButton = {},
            contentWindowInsets = ScaffoldDefaults.contentWindowInsets,
        ) { paddingValues ->
            // Padded by the Scaffold's paddingValues, so the card and pager sit between the top
            // and bottom bars.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // This card holds the account controls and is always shown, even when there are no
                // groups.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 4.dp),
                    shape = RoundedCornerShape(14.dp),
                    color = MaterialTheme.colorScheme.surfaceContainer,
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
                ) {
                    Column(
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Both row buttons carry weight 1f, so they split the row. Without the
                            // toggle, this button takes the full width. The 48dp minimum keeps the
                            // touch target usable.
                            OutlinedButton(
                                onClick = { onNavigate(MainDestination.Cabinet) },
                                modifier = Modifier
                                    .weight(1f)
                                    .heightIn(min = 48.dp),
                            ) {
                                Text(stringResource(R.string.rvv_cabinet))
                            }
                            // The toggle only makes sense once subscriptions exist; before that,
                            // the panel below is always open.
                            if (hasSubscriptions) {
                                TextButton(
                                    onClick = { showRvvAccountActions = !showRvvAccountActions },
                                    modifier = Modifier
                                        .weight(1f)
                                        .heightIn(min = 48.dp),
                                ) {
                                    Text(
                                        text = stringResource(
                                            if (showRvvAccountActions) R.string.rvv_account_actions_close else R.string.rvv_account_actions
                                        ),
                                        style = MaterialTheme.typography.labelLarge
                                    )
                                }
                            }  
                        }
                        // Account actions are always shown until a subscription exists, afterwards only on demand.
                        if (!hasSubscriptions || showRvvAccountActions) {
                            // The first-steps hint is shown only while no subscription exists, not
                            // when the panel is opened on demand.
                            if (!hasSubscriptions) {
                                Text(
                                    text = stringResource(R.string.rvv_first_steps),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                            // Disabled while the service runs, while loading, or while any pairing
                            // state other than Idle is active, so a second pairing cannot start
                            // over a running one.
                            Button(
                                onClick = mainViewModel::startRvvPairing,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 48.dp),
                                enabled = !isRunning && !isLoading && rvvPairing == RvvPairingUi.Idle
                            ) {
                                Text(stringResource(R.string.rvv_pair_device))
                            }
                            // Uses the same running and loading guards as pairing but ignores
                            // pairing state, so import stays available during a pairing.
                            OutlinedButton(
                                onClick = { onAction(MainAction.ImportRvvSubscription) },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 48.dp),
                                enabled = !isRunning && !isLoading
                            ) {
                                Text(stringResource(R.string.rvv_import_subscription))
                            }
                        }
                    }
                }
                // The tab bar appears only with two or more groups; a single group is shown as one
                // pager page with no tabs.
                if (groups.isNotEmpty()) {
                    if (groups.size > 1) {
                        // Uses currentPage, which moves during a swipe, clamped to the list. For
                        // example, currentPage 3 after groups shrink to two gives index 1. A tab
                        // tap only animates the pager; SelectTab is sent later by the settled-page
                        // collector.
                        GroupTabBar(
                            groups = groups,
                            selectedTabIndex = pagerState.currentPage.coerceIn(0, groups.lastIndex),
                            mainViewModel = mainViewModel,
                            onTabSelected = { index -> coroutineScope.launch { pagerState.animateScrollToPage(index) } }
                        )
                    }

                    // One neighbouring page is kept composed for smoother swipes. Keying pages by
                    // group id keeps each page's state attached to its group when groups reorder.
                    // The index-based key covers an index past the list end.
                    HorizontalPager(
                        state = pagerState,
                        modifier = Modifier.fillMaxSize(),
                        beyondViewportPageCount = 1,
                        userScrollEnabled = true,
                        key = { index -> groups.getOrNull(index)?.id ?: "group-page-$index" }
                    ) { index ->
                        val group = groups.getOrNull(index) ?: return@HorizontalPager
                        // Every page gets the same search query, selection, locate target and
                        // shared state maps; only groupId, usageInfo and remarks differ per page.
                        // Share and sub-import both open the same dialog, told apart by the
                        // Boolean in importDialog.
                        GroupPagerPage(
                            groupId = group.id,
                            mainViewModel = mainViewModel,
                            selectedGuid = selectedGuid,
                            locateTarget = uiState.locateTarget,
                            doubleColumnDisplay = doubleColumnDisplay,
                            searchQuery = searchQuery,
                            listStates = listStates,
                            gridStates = gridStates,
                            onSelect = { guid -> onAction(MainAction.SelectServer(guid)) },
                            onEdit = { guid, profile -> onAction(MainAction.EditServer(guid, profile)) },
                            onShare = { guid, profile -> importDialog = Triple(guid, profile, false) },
                            onImportSub = { guid, profile -> importDialog = Triple(guid, profile, true) },
                            onRemoveServer = ::openDeleteServer,
                            usageInfo = group.usageInfo,
                            subscriptionLabel = group.remarks,
                            onRenewSubscription = { url -> onAction(MainAction.OpenSubscriptionLink(url)) },
                            contentPadding = PaddingValues(bottom = 12.dp)
                        )
                    }
                }
            }
        }
    }
}
