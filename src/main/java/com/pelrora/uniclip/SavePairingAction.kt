/*
 * Suspend action that saves an IP address, port and secret bytes as the pairing through the
 * activity's repository.
 */
package com.pelrora.uniclip

import kotlinx.coroutines.CoroutineScope

class SavePairingAction(
    private val activity: MainActivity,
    private val ip: String,
    private val port: Int,
    private val secret: ByteArray
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.pairingRepository.savePairing(ip, port, secret)
    }
}
