/*
 * Imports configs in bulk from text into the selected group, then rebuilds the group tabs on any
 * success and toasts the result.
 */
package com.belvetec.ang.ui.main

import com.belvetec.ang.R
import com.belvetec.ang.util.LogUtil
import java.util.concurrent.CancellationException

suspend fun MainViewModel.importBatchConfig(server: String?) {
        try {
            // The call returns a pair: plain configs imported, and subscriptions imported.
            val (count, countSub) = dataSource.importBatchConfig(server, uiState.value.selectedGroupId, true)
            when {
                count > 0 -> {
                    toast(dataSource.getString(R.string.title_import_config_count, count))
                    setupGroupTab(true)
                }
                // When only subscriptions were added, the tabs are rebuilt without a count toast,
                // since no server was imported.
                countSub > 0 -> setupGroupTab(true)
                else -> toastError(R.string.toast_failure)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LogUtil.e("app.example.client", "Failed to import batch config", e)
            toastError(R.string.toast_failure)
        }
}
