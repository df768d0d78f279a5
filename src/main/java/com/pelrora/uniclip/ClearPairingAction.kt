/*
 * Suspend action that clears the stored pairing through the activity's pairing repository.
 */
package com.pelrora.uniclip

import kotlinx.coroutines.CoroutineScope

class ClearPairingAction(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.pairingRepository.clearPairing()
    }
}
