/*
 * The start: shows MainScreen in a Material3 theme that follows the system's dark mode, and does
 * what only an activity can: asking VPN permission, opening links and showing the edit dialog.
 */
package com.belvetec.ang.ui.main

import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModelProvider
import com.belvetec.ang.ui.compose.LocalDarkTheme

/**
 * Hosts the Compose UI and routes MainScreen's actions. An edit request opens EditServerDialog,
 * held in local state. Links and drawer destinations open through ACTION_VIEW. Starting or
 * restarting the tunnel first asks for VPN permission when VpnService.prepare returns a request.
 * The AndroidViewModelFactory builds the view model with the application, and it lasts across
 * configuration changes.
 */
class MainActivity : ComponentActivity() {
    val viewModel: MainViewModel by viewModels { ViewModelProvider.AndroidViewModelFactory(application) }
    /**
     * Registered as a field, since the launcher must exist before the activity starts. Approval
     * sends ToggleService, and a refusal sends nothing.
     */
    private val vpnPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) viewModel.onAction(MainAction.ToggleService)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val dark = isSystemInDarkTheme()
            // Null means no dialog is shown. remember keeps the request across recompositions.
            var editing by remember { mutableStateOf<MainAction.EditServer?>(null) }
            MaterialTheme(colorScheme = if (dark) darkColorScheme() else lightColorScheme()) {
                CompositionLocalProvider(LocalDarkTheme provides dark) {
                    MainScreen(
                        mainViewModel = viewModel,
                        onAction = { action ->
                            when (action) {
                                is MainAction.EditServer -> editing = action
                                is MainAction.OpenSubscriptionLink -> openUrl(action.url)
                                MainAction.ToggleService, MainAction.RestartService -> {
                                    // prepare returns null once the user has consented, and then
                                    // the action goes straight to the view model.
                                    val request = VpnService.prepare(this)
                                    if (request != null) vpnPermission.launch(request) else viewModel.onAction(action)
                                }
                                else -> viewModel.onAction(action)
                            }
                        },
                        onNavigate = { openUrl(it.url) },
                    )
                    editing?.let { edit ->
                        EditServerDialog(edit.profile, onDismiss = { editing = null }) { profile ->
                            editing = null
                            // The dialog closes first, then the edited profile is saved under the
                            // same guid and replaces the stored one.
                            viewModel.saveServer(edit.guid, profile)
                        }
                    }
                }
            }
        }
    }

    private fun openUrl(url: String) {
        // runCatching absorbs the exception thrown when no app can open the URL, so the tap does
        // nothing and the app does not crash.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }
}
