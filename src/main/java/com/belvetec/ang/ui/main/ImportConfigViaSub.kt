/*
 * Refreshes servers from one subscription, or from all of them when the id is empty, then picks
 * one of three toasts from the success, failure and skip counts. When any config arrived, it
 * rebuilds the group tabs and re-checks the selected server.
 */
package com.belvetec.ang.ui.main

import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.util.LogUtil
import java.util.concurrent.CancellationException

suspend fun MainViewModel.importConfigViaSub(subscriptionId: String) {
        try {
            val result = if (subscriptionId.isEmpty()) {
                dataSource.updateConfigViaSubAll()
            } else {
                dataSource.getSubscriptionItem(subscriptionId)
                    ?.let { dataSource.updateConfigViaSub(SubscriptionCache(subscriptionId, it)) }
                    ?: return
            }

            // A total of zero means there was nothing to update.
            if (result.successCount + result.failureCount + result.skipCount == 0) {
                toast(R.string.title_update_subscription_no_subscription)
            } else if (result.successCount > 0 && result.failureCount + result.skipCount == 0) {
                toast(
                    getQuantityString(
                        R.plurals.title_update_config_count,
                        result.configCount,
                        result.configCount,
                    ),
                )
            } else {
                toast(
                    dataSource.getString(
                        R.string.title_update_subscription_result,
                        result.configCount,
                        result.successCount,
                        result.failureCount,
                        result.skipCount,
                    ),
                )
            }

            // Tabs and selection are refreshed only when at least one config was fetched, even if
            // some subscriptions failed.
            if (result.configCount > 0) {
                setupGroupTab(true)
                refreshSelectedGuid()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LogUtil.e("app.example.client", "Subscription update failed", e)
            toastError(R.string.toast_failure)
        }
}
