/*
 * The results of one pairing poll. Complete carries the subscription URL but keeps it out of
 * toString output.
 */
package com.belvetec.ang.ui.main

sealed interface RvvPairingPoll {
    data object Pending : RvvPairingPoll
    data object SlowDown : RvvPairingPoll
    data object Expired : RvvPairingPoll
    class Complete(val url: String) : RvvPairingPoll {
        override fun toString() = "Complete(redacted)"
    }
    data object Unavailable : RvvPairingPoll
}
