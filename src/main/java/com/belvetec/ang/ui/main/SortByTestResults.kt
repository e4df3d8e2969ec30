/*
 * Runs the sort, then clears the cached group data under its mutex before rebuilding the group
 * tabs.
 */
package com.belvetec.ang.ui.main

import com.belvetec.ang.R
import com.belvetec.ang.util.LogUtil
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock

suspend fun MainViewModel.sortByTestResults() {
    try {
        sortByTestResultsInternal()

        cacheMutex.withLock { groupDataCache.clear() }
        setupGroupTab(true)
    } catch (t: Exception) {
        // Cancellation is rethrown so the coroutine stops instead of showing an error toast.
        if (t is CancellationException) throw t
        LogUtil.e("example.vpnapp.android", "Sort by test results failed", t)
        toastError(R.string.toast_failure)
    }
}
