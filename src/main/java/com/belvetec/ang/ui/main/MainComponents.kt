/*
 * The main screen's parts around the group pages: top and bottom bars, drawer, confirmations, the
 * share dialog, the edit dialog that MainActivity shows, and the group tabs.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Button
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import com.belvetec.ang.dto.GroupMapItem
import com.belvetec.ang.dto.entities.ProfileItem

/**
 * Builds the main screen's pieces, each taking its data as parameters and reporting user choices
 * through callbacks, so MainScreen and the view model make the decisions. The top bar switches its
 * title between the app name and a search field, and the bottom bar shows the tunnel status and a
 * start or stop button. MainDialogs shows one confirmation for each pending removal.
 * ShareMethodDialog closes before running the chosen action, and EditServerDialog keeps its edits
 * local until Save returns a copied profile. The only local state is the menu's open flag and the
 * edit fields.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainTopBar(
    searchActive: Boolean,
    isLoading: Boolean,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    onSearchClose: () -> Unit,
    onSearchActiveChange: (Boolean) -> Unit,
    onOpenDrawer: () -> Unit,
    onAction: (MainAction) -> Unit,
    onMoreAction: (MainMoreMenuAction) -> Unit,
) {
    // Local to the bar. A menu choice closes the menu first, then reports the entry.
    var menuOpen by remember { mutableStateOf(false) }
    Column {
        TopAppBar(
            title = {
                if (searchActive) {
                    // Shows searchQuery and reports each edit, while the caller keeps the query.
                    TextField(
                        value = searchQuery,
                        onValueChange = onSearchQueryChange,
                        placeholder = { Text(stringResource(R.string.menu_search)) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                } else {
                    Text(stringResource(R.string.app_name))
                }
            },
            navigationIcon = {
                IconButton(onClick = onOpenDrawer) { Icon(Icons.Default.Menu, stringResource(R.string.menu_open_drawer)) }
            },
            actions = {
                if (searchActive) {
                    // Closing calls onSearchClose, not onSearchActiveChange(false), so the caller
                    // decides what closing the search resets.
                    IconButton(onClick = onSearchClose) { Icon(Icons.Default.Close, stringResource(R.string.menu_close_search)) }
                } else {
                    IconButton(onClick = { onSearchActiveChange(true) }) { Icon(Icons.Default.Search, stringResource(R.string.menu_search)) }
                }
                IconButton(onClick = { onAction(MainAction.ImportClipboard) }) {
                    Icon(Icons.Default.Add, stringResource(R.string.menu_import_clipboard))
                }
                Box {
                    IconButton(onClick = { menuOpen = true }) { Icon(Icons.Default.MoreVert, stringResource(R.string.menu_more)) }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        // Items appear in the enum's declaration order.
                        MainMoreMenuAction.entries.forEach { action ->
                            DropdownMenuItem(
                                text = { Text(stringResource(action.label)) },
                                onClick = {
                                    menuOpen = false
                                    onMoreAction(action)
                                },
                            )
                        }
                    }
                }
            },
        )
        // Sits in the same Column as the app bar, so the progress line is drawn just below it
        // while isLoading.
        if (isLoading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
}

@Composable
fun MainBottomBar(isRunning: Boolean, status: String, isDarkTheme: Boolean, onAction: (MainAction) -> Unit) {
    // One fixed colour per theme for the running status text. When the tunnel is not running, the
    // text uses the theme's onSurfaceVariant.
    val runningColor = if (isDarkTheme) Color(0xFF81C784) else Color(0xFF2E7D32)
    BottomAppBar {
        Text(
            text = status,
            modifier = Modifier.weight(1f).padding(horizontal = 16.dp),
            color = if (isRunning) runningColor else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Sends ToggleService for both start and stop, and only the label follows isRunning.
        Button(onClick = { onAction(MainAction.ToggleService) }, modifier = Modifier.padding(end = 16.dp)) {
            Text(stringResource(if (isRunning) R.string.tunnel_stop else R.string.tunnel_start))
        }
    }
}

@Composable
fun MainDrawerContent(drawerState: DrawerState, onItemSelected: (MainDestination) -> Unit) {
    ModalDrawerSheet(drawerState = drawerState) {
        // selected is always false, so no drawer item stays highlighted, and a click only reports
        // the destination.
        MainDestination.entries.forEach { destination ->
            NavigationDrawerItem(
                label = { Text(stringResource(destination.label)) },
                selected = false,
                onClick = { onItemSelected(destination) },
                modifier = Modifier.padding(horizontal = 12.dp),
            )
        }
    }
}

@Composable
private fun ConfirmDialog(text: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Shared by all four confirmations. OK calls onConfirm, while Cancel or a tap outside calls
    // onDismiss. The dialog stays shown until the caller clears its flag.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text(stringResource(R.string.action_ok)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) } },
        text = { Text(text) },
    )
}

@Composable
fun MainDialogs(
    showRemoveAllConfirm: Boolean,
    onDismissRemoveAll: () -> Unit,
    onConfirmRemoveAll: () -> Unit,
    showRemoveDuplicateConfirm: Boolean,
    onDismissRemoveDuplicate: () -> Unit,
    onConfirmRemoveDuplicate: () -> Unit,
    showRemoveInvalidConfirm: Boolean,
    onDismissRemoveInvalid: () -> Unit,
    onConfirmRemoveInvalid: () -> Unit,
    pendingDeleteServer: ServerDeleteTarget?,
    onDismissDeleteServer: () -> Unit,
    onConfirmDeleteServer: (String) -> Unit,
) {
    // The flags are independent, so several true at once show stacked dialogs.
    if (showRemoveAllConfirm) ConfirmDialog(stringResource(R.string.confirm_delete_all), onDismissRemoveAll, onConfirmRemoveAll)
    if (showRemoveDuplicateConfirm) ConfirmDialog(stringResource(R.string.confirm_delete_duplicate), onDismissRemoveDuplicate, onConfirmRemoveDuplicate)
    if (showRemoveInvalidConfirm) ConfirmDialog(stringResource(R.string.confirm_delete_invalid), onDismissRemoveInvalid, onConfirmRemoveInvalid)
    // The text shows the target's name, and OK reports only its guid.
    pendingDeleteServer?.let { target ->
        ConfirmDialog(stringResource(R.string.confirm_delete_server, target.name), onDismissDeleteServer) { onConfirmDeleteServer(target.guid) }
    }
}

@Composable
fun ShareMethodDialog(
    guid: String,
    profile: ProfileItem,
    isSubGroup: Boolean,
    onDismiss: () -> Unit,
    onAction: (MainAction) -> Unit,
    onRemoveServer: (String, String) -> Unit,
) {
    // Each choice dismisses first, so this dialog is gone before whatever the action opens, such
    // as the QR code dialog.
    @Composable
    fun Choice(label: Int, onClick: () -> Unit) = TextButton(onClick = { onDismiss(); onClick() }) { Text(stringResource(label)) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(profile.remarks) },
        text = {
            Column {
                Choice(R.string.share_qr_code) { onAction(MainAction.ShareQRCode(guid)) }
                Choice(R.string.share_copy_link) { onAction(MainAction.ShareToClipboard(guid)) }
                // Delete is offered only when isSubGroup is false.
                if (!isSubGroup) Choice(R.string.action_delete) { onRemoveServer(guid, profile.remarks) }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) } },
    )
}

@Composable
fun EditServerDialog(profile: ProfileItem, onDismiss: () -> Unit, onSave: (ProfileItem) -> Unit) {
    // The fields take their values from the profile when the dialog first appears, then keep the
    // user's edits until it leaves composition.
    var remarks by remember { mutableStateOf(profile.remarks) }
    var server by remember { mutableStateOf(profile.server) }
    var port by remember { mutableStateOf(profile.serverPort.toString()) }
    // Any Int passes this check, so "70000" is accepted, while "" or "abc" gives null, marks the
    // field as an error and disables Save.
    val portNumber = port.toIntOrNull()
    // Save is enabled only with a numeric port and a non-blank address, which makes portNumber!!
    // hold. The address is trimmed, remarks are kept as typed, and every other field is copied
    // unchanged.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.edit_title)) },
        text = {
            Column {
                OutlinedTextField(remarks, { remarks = it }, label = { Text(stringResource(R.string.edit_remarks)) }, singleLine = true)
                OutlinedTextField(server, { server = it }, label = { Text(stringResource(R.string.edit_address)) }, singleLine = true)
                OutlinedTextField(port, { port = it }, label = { Text(stringResource(R.string.edit_port)) }, singleLine = true, isError = portNumber == null)
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onSave(profile.copy(remarks = remarks, server = server.trim(), serverPort = portNumber!!)) },
                enabled = portNumber != null && server.isNotBlank(),
            ) { Text(stringResource(R.string.action_save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) } },
    )
}

/**
 * Tabs follow the order of groups, and onTabSelected reports a position in that list, which the
 * caller maps to a page and group.
 */
@Composable
fun GroupTabBar(groups: List<GroupMapItem>, selectedTabIndex: Int, mainViewModel: MainViewModel, onTabSelected: (Int) -> Unit) {
    ScrollableTabRow(selectedTabIndex = selectedTabIndex, edgePadding = 12.dp) {
        groups.forEachIndexed { index, group ->
            Tab(selected = index == selectedTabIndex, onClick = { onTabSelected(index) }, text = { Text(group.remarks) })
        }
    }
}

/**
 * Returns at once when the pager is already on index; otherwise it animates or jumps there. It
 * suspends until the scroll ends, so it runs inside a coroutine.
 */
suspend fun navigateToPageOptimized(pagerState: PagerState, index: Int, animate: Boolean) {
    if (pagerState.currentPage == index) return
    if (animate) pagerState.animateScrollToPage(index) else pagerState.scrollToPage(index)
}
