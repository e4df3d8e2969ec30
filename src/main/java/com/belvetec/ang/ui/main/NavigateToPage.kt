/*
 * Moves the pager to a target page, always passing true to navigateToPageOptimized.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.pager.PagerState

private suspend fun navigateToPage(pagerState: PagerState, targetIndex: Int) {
    navigateToPageOptimized(pagerState, targetIndex, true)
}
