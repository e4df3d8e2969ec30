/*
 * Wraps the view model so that calling it starts the pairing.
 */
package com.belvetec.ang.ui.main

private class RvvPairingAction(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.startRvvPairing()
    }
}
