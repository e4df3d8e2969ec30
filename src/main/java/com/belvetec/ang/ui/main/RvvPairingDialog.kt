/*
 * Shows the pairing flow as an alert dialog whose content follows an RvvPairingUi state. Nothing
 * is drawn while the state is Idle, and each other state picks its own body text. Only the Waiting
 * state offers an action, which hands its code to onCabinet. Tapping Close and dismissing the
 * dialog both call onClose.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R

@Composable
fun RvvPairingDialog(
    state: RvvPairingUi,
    onClose: () -> Unit,
    onCabinet: (String) -> Unit,
) {
    // Returning before AlertDialog means Idle shows no dialog at all, rather than an empty one.
    if (state == RvvPairingUi.Idle) return
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            if (state is RvvPairingUi.Waiting) {
                // Passes the raw code, not the grouped display text, so the callback gets exactly
                // what the state holds.
                TextButton(onClick = { onCabinet(state.code) }) { Text("Open cabinet") }
            }
        },
        dismissButton = {
            TextButton(onClick = onClose) { Text("Close") }
        },
        title = { Text(stringResource(R.string.rvv_pair_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                when (state) {
                    // This branch is never reached because of the early return, but it keeps the
                    // when covering every state.
                    RvvPairingUi.Idle -> Unit
                    RvvPairingUi.Starting -> Text(stringResource(R.string.rvv_pair_starting))
                    is RvvPairingUi.Waiting -> {
                        // A code such as ABCDEF123456 is displayed as ABCD EF12 3456 below these
                        // instructions.
                        Text(stringResource(R.string.rvv_pair_instructions))
                        // Show the code in groups of four characters
                        Text(
                            text = state.code.chunked(4).joinToString(" "),
                            style = MaterialTheme.typography.headlineSmall,
                        )
                    }
                    RvvPairingUi.Expired -> Text(stringResource(R.string.rvv_pair_expired))
                    RvvPairingUi.Unavailable -> Text(stringResource(R.string.rvv_pair_unavailable))
                }
            }
        },
    )
}
