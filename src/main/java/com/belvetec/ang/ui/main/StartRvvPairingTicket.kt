/*
 * Requests a new pairing ticket; null means no ticket was issued.
 */
package com.belvetec.ang.ui.main

fun startRvvPairingTicket(): RvvPairingTicket? = RvvPairingClient.start()
