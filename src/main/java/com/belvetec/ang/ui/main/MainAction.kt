/*
 * What the main screen sends out: actions, destinations outside the app, and the overflow menu.
 */
package com.belvetec.ang.ui.main

import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.ProfileItem

/**
 * Every user intent from the main screen is a MainAction. MainActivity handles EditServer,
 * OpenSubscriptionLink, ToggleService and RestartService itself and passes every other action to
 * the view model. The data classes carry the guid, query or URL the handler needs, and the data
 * objects need nothing more.
 */
sealed interface MainAction {
    data class SelectTab(val groupId: String) : MainAction
    data class SelectServer(val guid: String) : MainAction
    data class Search(val query: String) : MainAction
    data class RemoveServer(val guid: String) : MainAction
    data class EditServer(val guid: String, val profile: ProfileItem) : MainAction
    data class OpenSubscriptionLink(val url: String) : MainAction
    data class ShareQRCode(val guid: String) : MainAction
    data class ShareToClipboard(val guid: String) : MainAction
    data object RemoveAllServers : MainAction
    data object RemoveDuplicateServers : MainAction
    data object RemoveInvalidServers : MainAction
    data object DismissQRCodeDialog : MainAction
    data object ToggleService : MainAction
    data object RestartService : MainAction
    data object ExportAll : MainAction
    data object LocateSelectedServer : MainAction
    data object SortByTestResults : MainAction
    data object TestAllServers : MainAction
    data object TestRealAllServers : MainAction
    data object UpdateSubscriptions : MainAction
    data object ImportRvvSubscription : MainAction
    data object ImportClipboard : MainAction
}

/**
 * Each entry is a drawer item with a string resource label, and MainActivity opens its URL with
 * ACTION_VIEW.
 */
enum class MainDestination(val label: Int, val url: String) {
    Cabinet(R.string.rvv_cabinet, "https://admin.provider.example/customer"),
}

/**
 * MainTopBar lists these entries in declaration order, so reordering them reorders the overflow
 * menu.
 */
enum class MainMoreMenuAction(val label: Int) {
    RestartService(R.string.menu_restart_service),
    DeleteAll(R.string.menu_delete_all),
    DeleteDuplicate(R.string.menu_delete_duplicate),
    DeleteInvalid(R.string.menu_delete_invalid),
    ExportAll(R.string.menu_export_all),
    LocateSelected(R.string.menu_locate_selected),
    SortByTestResults(R.string.menu_sort_by_test_results),
    TestAll(R.string.menu_test_all),
    TestAllRealPing(R.string.menu_test_all_real_ping),
    UpdateSubscriptions(R.string.menu_update_subscriptions),
}
