/*
 * Imports a subscription URL, reusing the stored entry with the same URL or creating a new one
 * under a random id, and fetches its servers. On success it may select an auto-select server, then
 * makes the subscription the selected group and rebuilds the tabs before refreshing the selection.
 */
package com.belvetec.ang.ui.main

import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.dto.entities.SubscriptionItem
import kotlinx.coroutines.flow.update
import java.util.UUID
import java.util.concurrent.CancellationException

suspend fun MainViewModel.importRvvSubscription(subscriptionUrl: String) {
        try {
            // Matching is by exact URL, so importing the same link twice updates one entry instead
            // of adding a duplicate.
            val existing = dataSource.getSubscriptions()
                .firstOrNull { it.subscription.url == subscriptionUrl }
            val subId = existing?.guid ?: UUID.randomUUID().toString()

            // A reused entry is forced enabled with insecure URLs disallowed, whatever it had
            // before.
            val item = existing?.subscription?.copy(enabled = true, allowInsecureUrl = false)
                ?: SubscriptionItem(
                    remarks = "Sample Tunnel",
                    url = subscriptionUrl,
                )

            val result = dataSource.updateConfigViaSub(SubscriptionCache(subId, item))

            // Success requires exactly one subscription updated and at least one config received.
            if (result.successCount != 1 || result.configCount <= 0) {
                toastError(R.string.rvv_subscription_failed)
                return
            }

            // Prefer the auto-select server of the imported subscription
            val servers = dataSource.getServerGuidList(subId)
            val autoGuid = servers.firstOrNull { guid ->
                val remarks = dataSource.decodeServerConfig(guid)?.remarks.orEmpty()
                remarks.contains("Автовыбор", ignoreCase = true) ||
                    remarks.equals("Auto", ignoreCase = true)
            }
            // While the service runs, the current server is left untouched.
            if (autoGuid != null && !uiState.value.isRunning) {
                updateSelectedGuid(autoGuid)
            }

            // The stored id and the UI state are set together so the new group is selected both in
            // storage and on screen.
            dataSource.setSelectedSubscriptionId(subId)
            _uiState.update { it.copy(selectedGroupId = subId) }
            // join() waits for the tab rebuild to finish, so refreshSelectedGuid sees the new
            // group's servers.
            setupGroupTab(true).join()
            refreshSelectedGuid()

            toastSuccess(R.string.rvv_subscription_ready)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            toastError(R.string.rvv_subscription_failed)
        }
}
