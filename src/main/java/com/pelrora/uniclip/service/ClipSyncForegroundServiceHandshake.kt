/*
 * Activates a key received over a peer handshake through the license manager; only a successful
 * activation is logged and toasted with the sender's device name, and a failure is ignored.
 */
package com.pelrora.uniclip.service

import android.util.Log
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ClipSyncForegroundService.handleHandshake(key: String, deviceName: String) {
    val result = licenseManager.activate(key)
    if (result.isSuccess) {
        Log.i("ClipSyncService", "Pro tier unlocked via P2P handshake from $deviceName")
        onLog?.invoke("P2P Handshake: UniClip Pro unlocked from $deviceName!")
        // Switches to the main dispatcher because a Toast must be shown from the main thread.
        withContext(Dispatchers.Main) {
            Toast.makeText(applicationContext, "UniClip Pro unlocked from $deviceName", Toast.LENGTH_SHORT).show()
        }
    }
}
