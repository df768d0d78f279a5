/*
 * Suspend effect that starts the foreground sync service when a pairing exists and stops it
 * otherwise.
 */
package com.pelrora.uniclip

import androidx.compose.runtime.State
import com.pelrora.uniclip.data.PairingInfo
import kotlinx.coroutines.CoroutineScope

/** Keeps the foreground sync service running only while a pairing exists. */
class PairingSyncEffect(
    private val pairingInfo: State<PairingInfo?>,
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The state is read once per run, so the service follows later changes only when the
        // effect runs again.
        if (pairingInfo.value != null) {
            activity.startForegroundSyncService()
        } else {
            activity.stopForegroundSyncService()
        }
    }
}
