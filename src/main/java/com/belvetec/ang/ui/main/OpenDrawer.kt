/*
 * Opens the given navigation drawer, suspending until its open animation finishes.
 */
package com.belvetec.ang.ui.main

import androidx.compose.material3.DrawerState

private suspend fun openDrawer(drawerState: DrawerState) {
    drawerState.open()
}
