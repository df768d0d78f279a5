/*
 * Keeps one WebSocket connection to a peer at serverIp:serverPort, sends each outgoing
 * ClipboardEvent as encrypted JSON and turns each incoming frame back into an event. connect()
 * opens a socket whose listener updates connectionState. On close or failure the listener calls
 * scheduleReconnect(), which waits for a delay that doubles each time and then calls connect()
 * again. Incoming events go by type to onDeviceLimitReached, onLicenseReceived or onClipReceived.
 * Sending works only while connected and otherwise starts an immediate reconnect, and disconnect()
 * stops automatic reconnects until connect() runs again.
 */
package com.pelrora.uniclip.network

import android.os.Build
import android.util.Base64
import android.util.Log

import com.pelrora.uniclip.data.ClipboardEvent

import java.security.MessageDigest
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class ClipWebSocketClient(
    private val serverIp: String,
    private val serverPort: Int,
    private val sharedSecret: ByteArray
) {
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * A read timeout of 0 disables it, so an idle socket that is waiting for clips stays open, and
     * the 15-second pings detect dead links instead.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(15, TimeUnit.SECONDS) // Send pings every 15s to keep connection alive
        .retryOnConnectionFailure(true)
        .build()

    private var webSocket: WebSocket? = null
    private val json = Json { ignoreUnknownKeys = true }

    private val _connectionState = MutableStateFlow(false)
    val connectionState: StateFlow<Boolean> = _connectionState

    private var reconnectJob: Job? = null
    private var isManualDisconnect = false
    /**
     * This is the delay before the next scheduled reconnect. It resets to 1000 on open or on an
     * immediate connect.
     */
    private var backoffDelayMs = 1000L

    /**
     * Holds the first six hex characters of the SHA-256 of the shared secret, so logs can show
     * which key each end uses without printing the key.
     */
    private val secretFingerprint: String by lazy {
        val digest = MessageDigest.getInstance("SHA-256").digest(sharedSecret)
        digest.joinToString("") { "%02x".format(it) }.take(6)
    }

    var onClipReceived: ((ClipboardEvent) -> Unit)? = null
    var onConnected: ((ClipWebSocketClient) -> Unit)? = null
    var onDeviceLimitReached: ((String) -> Unit)? = null
    var onLicenseReceived: ((licenseKey: String, peerName: String) -> Unit)? = null

    private var isConnecting = false

    /**
     * Returns at once if already connected, and also if a connect is in progress, unless immediate
     * is true. An immediate call also drops any pending reconnect and restarts the backoff at 1000
     * ms. Clearing isManualDisconnect means a later close schedules reconnects again.
     */
    @Synchronized
    fun connect(immediate: Boolean = false) {
        if (_connectionState.value) return
        if (isConnecting && !immediate) return
        
        isManualDisconnect = false
        if (immediate) {
            reconnectJob?.cancel()
            backoffDelayMs = 1000L
        }

        isConnecting = true
        // The previous socket is cancelled and replaced, and its late callbacks then fail the
        // isReplaced check and are ignored.
        try { webSocket?.cancel() } catch (_: Exception) {}
        webSocket = null

        val request = Request.Builder()
            .url("ws://$serverIp:$serverPort")
            .build()

        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                isConnecting = false
                backoffDelayMs = 1000L
                reconnectJob?.cancel()
                _connectionState.value = true
                Log.d("ClipWebSocketClient", "Connected to $serverIp:$serverPort (key fp: $secretFingerprint)")
                this@ClipWebSocketClient.onConnected?.invoke(this@ClipWebSocketClient)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                Log.d("ClipWebSocketClient", "Received message (len: ${text.length})")
                try {
                    // Each frame is Base64 text of the IV plus the AES-GCM ciphertext. A bad
                    // encoding, a wrong key (the tag check fails) or malformed JSON lands in the
                    // catch, which logs the frame and drops it while the socket stays open.
                    val encryptedBytes = Base64.decode(text.trim(), Base64.DEFAULT)
                    val decryptedJson = CryptoUtil.decryptPayload(encryptedBytes, sharedSecret)
                    val event = json.decodeFromString<ClipboardEvent>(decryptedJson)
                    
                    if (event.type == "device_limit") {
                        Log.w("ClipWebSocketClient", "Free tier device limit reached: ${event.content}")
                        // The next reconnect then waits 30 s, and scheduleReconnect caps the
                        // delays after that at 12 s.
                        backoffDelayMs = 30000L
                        onDeviceLimitReached?.invoke(event.content)
                    } else if (event.type == "license_sync" && !event.licenseKey.isNullOrBlank()) {
                        Log.i("ClipWebSocketClient", "Received P2P license sync from Mac (${event.deviceName})")
                        onLicenseReceived?.invoke(event.licenseKey, event.deviceName)
                    } else {
                        Log.d("ClipWebSocketClient", "Decrypted incoming Mac clip from ${event.deviceName} (len: ${event.content.length})")
                        onClipReceived?.invoke(event)
                    }
                } catch (e: Exception) {
                    Log.e("ClipWebSocketClient", "Failed to decrypt incoming clip from Mac: ${e.message}")
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // A replaced socket's late callback must not reset the live one's state.
                if (isReplaced(webSocket)) return
                isConnecting = false
                _connectionState.value = false
                Log.d("ClipWebSocketClient", "WebSocket closing: $code / $reason")
                scheduleReconnect()
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (isReplaced(webSocket)) return
                isConnecting = false
                _connectionState.value = false
                Log.d("ClipWebSocketClient", "WebSocket closed: $code / $reason")
                scheduleReconnect()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (isReplaced(webSocket)) return
                isConnecting = false
                _connectionState.value = false
                Log.e("ClipWebSocketClient", "Connection Failure to $serverIp:$serverPort: ${t.message}")
                scheduleReconnect()
            }
        })
    }

    /** Synchronized with connect(), so a callback that comes before its socket is stored waits. */
    private fun isReplaced(socket: WebSocket) = synchronized(this) { socket !== webSocket }

    /**
     * Does nothing after disconnect(). The current delay is used and the stored one doubles,
     * giving 1000, 2000, 4000, 8000 and then 12000 (16000 capped) for every later attempt.
     * Cancelling the old job first keeps only one reconnect pending when onClosing and onClosed
     * both fire.
     */
    private fun scheduleReconnect() {
        if (isManualDisconnect) return
        reconnectJob?.cancel()
        
        // Exponential backoff up to 12 seconds
        val delayMs = backoffDelayMs
        backoffDelayMs = (backoffDelayMs * 2).coerceAtMost(12000L)

        reconnectJob = scope.launch {
            Log.d("ClipWebSocketClient", "Scheduling reconnect to $serverIp:$serverPort in ${delayMs}ms...")
            delay(delayMs)
            // The state is checked again after the wait, because disconnect() or another connect
            // may have run in the meantime. The closing callback already cleared isConnecting, so
            // this non-immediate connect goes ahead.
            if (!isManualDisconnect && !_connectionState.value) {
                connect(immediate = false)
            }
        }
    }

    fun sendClipboard(event: ClipboardEvent): Boolean {
        val currentWs = webSocket
        if (!_connectionState.value || currentWs == null) {
            Log.w("ClipWebSocketClient", "Cannot send: not connected. Triggering reconnect...")
            // The event is not kept for later, and the caller gets false.
            connect(immediate = true)
            return false
        }

        return try {
            val encodedJson = json.encodeToString(event)
            val encryptedBytes = CryptoUtil.encryptPayload(encodedJson, sharedSecret)
            // NO_WRAP keeps the Base64 on one line. For example, a 5-byte payload becomes 12 + 5 +
            // 16 = 33 bytes, which is sent as 44 characters.
            val base64Payload = Base64.encodeToString(encryptedBytes, Base64.NO_WRAP)
            
            // OkHttp's send returns false when the socket is closing or its outgoing queue is
            // full, so true means the message was queued, not delivered.
            val sent = currentWs.send(base64Payload)
            Log.d("ClipWebSocketClient", "Sent encrypted clipboard event (fp: $secretFingerprint, len: ${base64Payload.length}, ok: $sent)")
            sent
        } catch (e: Exception) {
            Log.e("ClipWebSocketClient", "Failed to encrypt/send: ${e.message}")
            false
        }
    }

    /**
     * Sends the key as a license_sync event with empty content over the same encrypted path, so it
     * needs an open connection and returns false without one.
     */
    fun sendLicense(key: String, deviceName: String = Build.MODEL): Boolean {
        return sendClipboard(ClipboardEvent(
            content = "",
            timestamp = System.currentTimeMillis(),
            deviceName = deviceName,
            type = "license_sync",
            licenseKey = key
        ))
    }

    /**
     * Setting isManualDisconnect before closing makes the close callbacks' calls to
     * scheduleReconnect() return early.
     */
    fun disconnect() {
        isManualDisconnect = true
        reconnectJob?.cancel()
        try {
            webSocket?.close(1000, "User disconnect")
        } catch (e: Exception) {
            try { webSocket?.cancel() } catch (_: Exception) {}
        }
        // With the field null, every callback from the closed socket counts as replaced and leaves
        // the state alone.
        webSocket = null
        _connectionState.value = false
        isConnecting = false
    }
}
