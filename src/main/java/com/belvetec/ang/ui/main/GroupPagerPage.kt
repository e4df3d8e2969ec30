/*
 * One pager page: a subscription's usage text and renew button, then the group's servers that
 * match the search, in a list or a two-column grid, scrolled to locateTarget when it is here.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.R
import com.belvetec.ang.dto.ServersCache
import com.belvetec.ang.dto.entities.ProfileItem

/**
 * Draws one group's page from the view model's uiState: groupServers[groupId], filtered by the
 * search query, each shown as a selectable card with edit, share and delete buttons. The caller
 * holds the scroll states in listStates and gridStates, keyed by group id, so each group keeps its
 * own position when the user pages away and back. Selecting, editing, sharing, removing and
 * renewing are only reported through callbacks, and the page changes no stored data itself. The
 * subscription header appears only when groupId is not empty.
 */
@Composable
fun GroupPagerPage(
    groupId: String,
    mainViewModel: MainViewModel,
    selectedGuid: String?,
    locateTarget: String?,
    doubleColumnDisplay: Boolean,
    searchQuery: String,
    listStates: SnapshotStateMap<String, LazyListState>,
    gridStates: SnapshotStateMap<String, LazyGridState>,
    onSelect: (String) -> Unit,
    onEdit: (String, ProfileItem) -> Unit,
    onShare: (String, ProfileItem) -> Unit,
    onImportSub: (String, ProfileItem) -> Unit,
    onRemoveServer: (String, String) -> Unit,
    usageInfo: String?,
    subscriptionLabel: String,
    onRenewSubscription: (String) -> Unit,
    contentPadding: PaddingValues,
) {
    val uiState by mainViewModel.uiState.collectAsStateWithLifecycle()
    // The filter runs again on every recomposition, and the scroll indices below refer to this
    // filtered list, not to the whole group.
    val servers = uiState.groupServers[groupId].orEmpty().filter { it.matches(searchQuery) }
    // getOrPut creates a state the first time a group is shown. Keying remember on groupId picks
    // up the right state when this page is reused for another group.
    val listState = remember(groupId) { listStates.getOrPut(groupId) { LazyListState() } }
    val gridState = remember(groupId) { gridStates.getOrPut(groupId) { LazyGridState() } }
    // Runs again when the target changes, when the filtered count changes (for example when
    // servers arrive after a refresh and make the target findable), or when the layout switches.
    LaunchedEffect(locateTarget, servers.size, doubleColumnDisplay) {
        val index = servers.indexOfFirst { it.guid == locateTarget }
        // A null target, or one in another group or hidden by the search, gives -1 and no scroll.
        if (index < 0) return@LaunchedEffect
        // Only the state in use scrolls, and the other layout keeps its old position.
        if (doubleColumnDisplay) gridState.scrollToItem(index) else listState.scrollToItem(index)
    }
    // The share button calls onShare on the all-servers page and onImportSub on a subscription
    // page, and both get the same guid and profile.
    val share = if (groupId.isEmpty()) onShare else onImportSub
    // One card builder serves both the list and the grid. A tap reports the guid through onSelect,
    // and selection shows as a 2 dp primary-colour border.
    val row: @Composable (ServersCache) -> Unit = { server ->
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 4.dp)
                .selectable(selected = server.guid == selectedGuid) { onSelect(server.guid) },
            border = if (server.guid == selectedGuid) BorderStroke(2.dp, MaterialTheme.colorScheme.primary) else null,
        ) {
            Row(modifier = Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f).padding(vertical = 8.dp)) {
                    Text(server.profile.remarks, style = MaterialTheme.typography.titleMedium, maxLines = 1)
                    Text("${server.profile.server}:${server.profile.serverPort}", style = MaterialTheme.typography.bodySmall)
                    // Untested servers get no delay line. A negative delay shows the failed text
                    // in the error colour.
                    server.testDelay?.let { delay ->
                        Text(
                            text = if (delay >= 0) "$delay ms" else stringResource(R.string.test_failed),
                            color = if (delay >= 0) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                IconButton(onClick = { onEdit(server.guid, server.profile) }) { Icon(Icons.Default.Edit, stringResource(R.string.action_edit)) }
                IconButton(onClick = { share(server.guid, server.profile) }) { Icon(Icons.Default.Share, stringResource(R.string.action_share)) }
                // Reports the guid with the server's remarks and removes nothing here.
                IconButton(onClick = { onRemoveServer(server.guid, server.profile.remarks) }) { Icon(Icons.Default.Delete, stringResource(R.string.action_delete)) }
            }
        }
    }
    Column(modifier = Modifier.fillMaxSize()) {
        if (groupId.isNotEmpty()) {
            Row(modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(subscriptionLabel, style = MaterialTheme.typography.titleSmall)
                    usageInfo?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                }
                // Reads the subscription's stored URL at click time. If the subscription is no
                // longer stored, the click does nothing.
                OutlinedButton(onClick = { mainViewModel.dataSource.getSubscriptionItem(groupId)?.url?.let(onRenewSubscription) }) {
                    Text(stringResource(R.string.subscription_renew))
                }
            }
        }
        // Both layouts key items by guid, which is a unique map key in storage, so each card keeps
        // its item state when servers are reordered, for example after sorting by test results.
        if (doubleColumnDisplay) {
            LazyVerticalGrid(columns = GridCells.Fixed(2), state = gridState, contentPadding = contentPadding) {
                items(servers, key = { it.guid }) { row(it) }
            }
        } else {
            LazyColumn(state = listState, contentPadding = contentPadding) {
                items(servers, key = { it.guid }) { row(it) }
            }
        }
    }
}
