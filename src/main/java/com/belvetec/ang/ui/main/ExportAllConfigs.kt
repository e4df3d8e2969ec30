/*
 * Copies every stored config to the clipboard when no group or keyword filter is set, or only the
 * servers currently shown otherwise; it toasts the exported count, or a failure when nothing was
 * copied.
 */
package com.belvetec.ang.ui.main

import com.belvetec.ang.R
import com.belvetec.ang.util.LogUtil
import java.util.concurrent.CancellationException

suspend fun MainViewModel.exportAllConfigs() {
        try {
            val guidList = if (uiState.value.selectedGroupId.isEmpty() && keywordFilter.isEmpty()) {
                dataSource.getServerGuidList("")
            } else {
                currentServers().map { it.guid }
            }
            // A count of zero means no non-custom config was copied, so it gets the same failure
            // toast as an exception.
            val count = dataSource.shareNonCustomConfigsToClipboard(guidList)
            if (count > 0) {
                toast(dataSource.getString(R.string.title_export_config_count, count))
            } else {
                toastError(R.string.toast_failure)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LogUtil.e("app.example.client", "Export failed", e)
            toastError(R.string.toast_failure)
        }
}
