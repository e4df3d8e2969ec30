/*
 * Deletes every server when no group or keyword filter is active, otherwise only the servers
 * currently shown. It then clears test results and the stat cache in the background, rebuilds the
 * tabs and toasts how many were removed.
 */
package com.belvetec.ang.ui.main

import androidx.lifecycle.viewModelScope
import com.belvetec.ang.R
import com.belvetec.ang.util.LogUtil
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

suspend fun MainViewModel.removeAllServers() {
        try {
            val count = if (uiState.value.selectedGroupId.isEmpty() && keywordFilter.isEmpty()) {
                dataSource.removeAllServer()
            } else {
                // The visible list is captured first, so removing servers one by one cannot change
                // which servers get removed.
                val guids = currentServers().map { it.guid }
                guids.forEach { dataSource.removeServer(it) }
                guids.size
            }
            // This launch is not awaited, so the tabs rebuild and the toast may run before the
            // caches are cleared.
            viewModelScope.launch(ioDispatcher) {
                dataSource.clearAllTested()
                dataSource.clearServerStatCache()
            }
            setupGroupTab(true)
            toast(dataSource.getString(R.string.title_del_config_count, count))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LogUtil.e("app.example.client", "Delete all failed", e)
            toastError(R.string.toast_failure)
        }
}
