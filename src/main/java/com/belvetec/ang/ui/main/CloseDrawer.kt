/*
 * Closes the given navigation drawer, suspending until its close animation finishes.
 */
package com.belvetec.ang.ui.main

import androidx.compose.material3.DrawerState

private suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
