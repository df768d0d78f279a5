package com.pelrora.uniclip.service

import android.os.Build
import android.widget.Toast
import com.pelrora.uniclip.data.ClipboardEvent
import com.pelrora.uniclip.network.ClipWebSocketClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ClipSyncForegroundService.collectConnection(newClient: ClipWebSocketClient) {
    // Runs once per connection-state emission and suspends until the client's flow ends.
    newClient.connectionState.collect { connected ->
        _isConnected.value = connected

        // Flush a clip that was queued while connection was down.
        val pending = pendingOutgoingClip
        if (connected && pending != null) {
            // Cleared before sending, so a later reconnect cannot send the same clip twice; put
            // back if the send fails, unless a newer clip was queued meanwhile.
            pendingOutgoingClip = null
            val event = ClipboardEvent(
                content = pending,
                timestamp = System.currentTimeMillis(),
                deviceName = Build.MODEL
            )
            // Network send runs off the main thread.
            val ok = withContext(Dispatchers.IO) { newClient.sendClipboard(event) }
            if (ok) {
                addToHistory(pending, false, ClipStatus.SENT)
                onLog?.invoke("Flushed queued clip to Mac")
                // Toasts must be shown on the main thread.
                withContext(Dispatchers.Main) {
                    Toast.makeText(applicationContext, "Sent to Mac", Toast.LENGTH_SHORT).show()
                }
            } else if (pendingOutgoingClip == null) {
                pendingOutgoingClip = pending
            }
        }
    }
}
