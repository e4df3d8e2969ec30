/*
 * Polls the pairing service once for a ticket through the client.
 */
package com.belvetec.ang.ui.main

fun pollRvvPairing(ticket: RvvPairingTicket): RvvPairingPoll = RvvPairingClient.poll(ticket)
