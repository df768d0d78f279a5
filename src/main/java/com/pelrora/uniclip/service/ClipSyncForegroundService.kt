/*
 * Runs a foreground service that keeps the Android clipboard in sync with a paired Mac over a
 * WebSocket client. Pairing info from PairingRepository, combined with BLE proximity, decides when
 * the client connects or disconnects. NSD discovery rewrites the stored ip and port when the Mac
 * shows up at a new address. Outgoing text arrives through syncClipboard (automatic and
 * proximity-gated) or sendExplicitClip (explicit), and incoming text is written to the system
 * clipboard. Both directions share lastClipHash so that text just handled is not sent again, and a
 * static instance set in onCreate and cleared in onDestroy lets other components reach the running
 * service.
 */
package com.pelrora.uniclip.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.util.Log
import com.pelrora.uniclip.data.ClipboardEvent
import com.pelrora.uniclip.data.PairingInfo
import com.pelrora.uniclip.data.PairingRepository
import com.pelrora.uniclip.license.LicenseManager
import com.pelrora.uniclip.network.ClipWebSocketClient
import com.pelrora.uniclip.network.NsdDiscoveryHelper
import com.pelrora.uniclip.util.NotificationHelper
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

class ClipSyncForegroundService : Service() {

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others; the scope lives
     * until onDestroy cancels it.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private lateinit var pairingRepository: PairingRepository
    /**
     * Public getter and private setter; it is assigned in onCreate, so reading it before then
     * throws UninitializedPropertyAccessException.
     */
    lateinit var bleProximityManager: BleProximityManager
        private set
    internal lateinit var licenseManager: LicenseManager
    private lateinit var nsdDiscoveryHelper: NsdDiscoveryHelper
    /**
     * Stays null when no WifiManager is available or acquiring fails; onDestroy releases it and
     * sets it back to null.
     */
    private var multicastLock: WifiManager.MulticastLock? = null

    /**
     * ensureWebSocketClient replaces it whenever ip, port or secret change, and the pairing
     * collector sets it to null once pairing info becomes null.
     */
    var webSocketClient: ClipWebSocketClient? = null
        private set
    /**
     * Holds the coroutine collecting the current client's connection; it is cancelled whenever a
     * new client is built and in onDestroy.
     */
    private var connectionStateJob: Job? = null

    /**
     * These three fields record what the present client was built from, so ensureWebSocketClient
     * can decide whether to reuse it.
     */
    private var currentPairingIp: String? = null
    private var currentPairingPort: Int? = null
    private var currentPairingSecretHash: String? = null

    /**
     * SHA-256 hex of the last text sent, queued or received; syncClipboard skips content with the
     * same hash, so a clip just written from the Mac is not sent straight back.
     */
    private var lastClipHash: String? = null

    /**
     * Writable within the module; the pairing collector sets it false on disconnect, and onDestroy
     * resets it.
     */
    internal val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected

    val clipHistory = MutableStateFlow<List<HistoryItem>>(emptyList())

    var onLog: ((String) -> Unit)? = null

    /**
     * Example: with [a,b,c,d,e], adding " c " trims to c, removes the old c and gives [c,a,b,d,e];
     * adding f next makes six items, and take(5) drops e. Text that is blank after trimming is
     * ignored.
     */
    fun addToHistory(text: String, isIncoming: Boolean, status: ClipStatus = if (isIncoming) ClipStatus.RECEIVED else ClipStatus.SENT) {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return

        // Builds and publishes a new list instead of mutating the old one, so collectors of
        // clipHistory receive a fresh value.
        val list = clipHistory.value.toMutableList()
        // Remove duplicates if exact content matches
        list.removeAll { it.content == trimmed }
        // Insert at top
        list.add(0, HistoryItem(trimmed, isIncoming, status))
        // Keep only top 5
        if (list.size > 5) {
            clipHistory.value = list.take(5)
        } else {
            clipHistory.value = list
        }
    }

    fun clearHistory() {
        clipHistory.value = emptyList()
    }

    private val binder = LocalBinder()

    companion object {
        const val ACTION_SEND_CLIP = "com.pelrora.uniclip.ACTION_SEND_CLIP"
        const val EXTRA_CLIP_TEXT = "com.pelrora.uniclip.EXTRA_CLIP_TEXT"

        private const val MAX_PAYLOAD_BYTES = 1_000_000 // 1 MB limit

        // Set in onCreate and cleared in onDestroy; the static helpers below do nothing while it
        // is null.
        private var instance: ClipSyncForegroundService? = null

        fun getInstance(): ClipSyncForegroundService? {
            return instance
        }

        // Returns silently when no service is running, so the clip is dropped rather than queued.
        fun sync(content: String) {
            getInstance()?.syncClipboard(content)
        }

        fun sendExplicit(content: String, onResult: ((Boolean, String) -> Unit)? = null) {
            getInstance()?.sendExplicitClip(content, onResult)
        }

        fun logToUI(msg: String) {
            getInstance()?.onLog?.invoke(msg)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Published first so the companion helpers can reach the service while the rest of setup
        // runs.
        instance = this
        pairingRepository = PairingRepository(applicationContext)
        bleProximityManager = BleProximityManager(applicationContext)
        licenseManager = LicenseManager.getInstance(applicationContext)

        // Launched before startForeground, so this collector keeps running until onDestroy cancels
        // the scope even if the foreground start below fails.
        serviceScope.launch {
            // Sends the active key to the Mac whenever it changes while connected, for the
            // lifetime of serviceScope.
            licenseManager.activeKey.collect(ActiveKeyCollector(this@ClipSyncForegroundService))
        }

        // Start as Foreground service
        try {
            // Android Q and later take a foreground service type, here connected-device; older
            // versions use the two-argument overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NotificationHelper.NOTIFICATION_ID, NotificationHelper.createNotification(this), android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
            } else {
                startForeground(NotificationHelper.NOTIFICATION_ID, NotificationHelper.createNotification(this))
            }
        } catch (e: Exception) {
            Log.e("ClipSyncService", "Failed to startForeground: ${e.message}", e)
            // Stopping here skips the multicast lock, BLE scan, NSD discovery and pairing
            // collector; onDestroy checks for the NSD helper that was never set.
            stopSelf()
            return
        }

        // Acquire Wi-Fi MulticastLock to allow NSD discovery
        try {
            val wifiManager = applicationContext.getSystemService(WIFI_SERVICE) as? WifiManager
            multicastLock = wifiManager?.createMulticastLock("uniclip:mdns_multicast_lock")?.apply {
                // With reference counting on, each acquire needs its own release; this service
                // acquires once and releases once, in onDestroy.
                setReferenceCounted(true)
                acquire()
            }
            Log.d("ClipSyncService", "Acquired Wi-Fi MulticastLock")
        } catch (e: Exception) {
            Log.w("ClipSyncService", "Could not acquire MulticastLock: ${e.message}")
        }

        // Start Bluetooth scanning
        if (bleProximityManager.isGatingEnabled.value) {
            // Scanning starts only if gating is enabled at the moment the service is created.
            bleProximityManager.startScanning()
        }

        // Start NSD Auto-Discovery
        nsdDiscoveryHelper = NsdDiscoveryHelper(applicationContext) { discoveredIp, discoveredPort ->
            serviceScope.launch {
                val currentInfo = pairingRepository.pairingInfo.first()
                if (currentInfo != null && (currentInfo.ip != discoveredIp || currentInfo.port != discoveredPort)) {
                    pairingRepository.savePairing(discoveredIp, discoveredPort, currentInfo.secret)
                }
            }
        }
        nsdDiscoveryHelper.startDiscovery()

        // Observe combined state of Pairing Info & BLE Proximity to connect/disconnect
        serviceScope.launch {
            // Runs again on every emission of either flow. Connecting needs stored info, isPaired,
            // a nonzero port and BLE proximity. In any other case the client is disconnected but
            // kept, so coming back into range reuses it, because ensureWebSocketClient finds ip,
            // port and secret unchanged.
            combine(
                pairingRepository.pairingInfo,
                bleProximityManager.isNearby
            ) { info, isNearby -> Pair(info, isNearby) }
                .collect { (info, isNearby) ->
                    if (info != null && info.isPaired && info.port != 0 && isNearby) {
                        ensureWebSocketClient(info)
                        webSocketClient?.connect()
                    } else {
                        webSocketClient?.disconnect()
                        _isConnected.value = false
                        // Once unpaired, the client is let go, so sends take the unpaired branch.
                        if (info == null) webSocketClient = null
                    }
                }
        }
    }

    fun getBinder(): LocalBinder = binder

    /**
     * An existing client is reused when ip, port and secret are unchanged. The secret is compared
     * through its SHA-256 hex, and only the first 6 hex characters are logged. Synchronized, as the
     * pairing collector (IO) and clipboard syncs (Main) call it at once.
     */
    @Synchronized
    private fun ensureWebSocketClient(info: PairingInfo) {
        val secretHash = hashByteArray(info.secret)
        
        // All three values must match and a client must exist; a client set to null forces a
        // rebuild even for an identical pairing.
        if (currentPairingIp == info.ip && 
            currentPairingPort == info.port && 
            currentPairingSecretHash == secretHash && 
            webSocketClient != null) {
            return
        }

        val hashPreview = secretHash.take(6)
        onLog?.invoke("Configuring WebSocket client for ${info.ip}:${info.port} (key:$hashPreview)")
        Log.d("ClipSyncService", "Configuring WebSocket client. Target: ${info.ip}:${info.port}, SecretHash: ${secretHash.take(6)}")

        // The old client is disconnected before the fields and the reference are swapped, so the
        // replaced client is stopped before the new one is stored.
        webSocketClient?.disconnect()
        currentPairingIp = info.ip
        currentPairingPort = info.port
        currentPairingSecretHash = secretHash

        val newClient = ClipWebSocketClient(info.ip, info.port, info.secret).apply {
            // Callbacks are wired before the client is published in webSocketClient; callers call
            // connect only after this method returns.
            onClipReceived = { clipboardEvent ->
                setIncomingClipboard(clipboardEvent)
            }
            onLicenseReceived = { licenseKey, deviceName ->
                serviceScope.launch {
                    handleHandshake(licenseKey, deviceName)
                }
            }
            onDeviceLimitReached = { message ->
                Log.w("ClipSyncService", "Free tier device limit reached: $message")
                this@ClipSyncForegroundService.onLog?.invoke("Device Limit: Mac is already connected to another device (Free tier)")
                serviceScope.launch(Dispatchers.Main) {
                    showDeviceBusyToast()
                }
            }
            // On each connect, a Pro user with a non-blank active key has it sent on IO; when
            // isPro is false, nothing is sent here.
            onConnected = { client ->
                val key = licenseManager.activeKey.value
                if (licenseManager.isPro.value && !key.isNullOrBlank()) {
                    serviceScope.launch(Dispatchers.IO) {
                        client.sendLicense(key)
                    }
                }
            }
        }
        webSocketClient = newClient

        // The previous collector is cancelled before collectConnection is started for the new
        // client.
        connectionStateJob?.cancel()
        connectionStateJob = serviceScope.launch {
            collectConnection(newClient)
        }
    }

    /**
     * Uses the stored pairing without checking isPaired or BLE proximity, connects immediately and
     * restarts NSD discovery. It does nothing when no pairing is stored.
     */
    fun reconnect() {
        serviceScope.launch {
            val info = pairingRepository.pairingInfo.first()
            if (info != null) {
                ensureWebSocketClient(info)
                webSocketClient?.connect(immediate = true)
                nsdDiscoveryHelper.restartDiscovery()
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d("ClipSyncService", "Service started/restarted with action: ${intent?.action}")
        // A null intent, as delivered after a sticky restart, has a null action and is passed
        // over.
        if (intent?.action == ACTION_SEND_CLIP) {
            val clipText = intent.getStringExtra(EXTRA_CLIP_TEXT)
            if (!clipText.isNullOrEmpty()) {
                sendExplicitClip(clipText)
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, and
        // onStartCommand is then called again with a null intent.
        return START_STICKY
    }

    fun sendExplicitClip(content: String, onResult: ((Boolean, String) -> Unit)? = null) {
        // The limit counts UTF-8 bytes, not characters: 400,000 three-byte characters make
        // 1,200,000 bytes and are rejected, although that is well under a million characters.
        val payloadBytes = content.toByteArray(Charsets.UTF_8)
        if (payloadBytes.size > MAX_PAYLOAD_BYTES) {
            Log.e("ClipSyncService", "Explicit clip exceeds 1MB limit.")
            android.widget.Toast.makeText(applicationContext, "Clipboard item exceeds 1 MB limit", android.widget.Toast.LENGTH_SHORT).show()
            onResult?.invoke(false, "Item exceeds 1 MB limit")
            return
        }

        serviceScope.launch(Dispatchers.Main) {
            // Set before any send attempt and kept even on failure, so a later automatic
            // syncClipboard of the same text returns early.
            lastClipHash = hashString(content)

            // Without a client, one is built from the stored pairing; unlike syncClipboard, this
            // path never checks BLE proximity.
            var client = webSocketClient
            if (client == null) {
                val info = pairingRepository.pairingInfo.first()
                if (info != null) {
                    ensureWebSocketClient(info)
                    client = webSocketClient
                }
            }

            if (client == null) {
                android.widget.Toast.makeText(applicationContext, "Please pair with your Mac first", android.widget.Toast.LENGTH_SHORT).show()
                onResult?.invoke(false, "Not paired")
                return@launch
            }

            // Only a disconnected client triggers the wait; an open connection goes straight to
            // sending.
            if (!client.connectionState.value) {
                onLog?.invoke("Connecting to Mac...")
                android.widget.Toast.makeText(applicationContext, "Connecting to Mac...", android.widget.Toast.LENGTH_SHORT).show()
                client.connect(immediate = true)
                // This suspends on the IO dispatcher until connectionState first becomes true, or
                // gives up after the client's 5 s connect timeout.
                val connected = withContext(Dispatchers.IO) {
                    withTimeoutOrNull(5_000L) { client.connectionState.first { it } } ?: false
                }
                // A failed wait records the clip as FAILED in history; it is not stored in
                // pendingOutgoingClip.
                if (!connected) {
                    addToHistory(content, isIncoming = false, status = ClipStatus.FAILED)
                    android.widget.Toast.makeText(applicationContext, "Could not reach Mac", android.widget.Toast.LENGTH_SHORT).show()
                    onResult?.invoke(false, "Could not reach Mac")
                    return@launch
                }
            }

            val event = ClipboardEvent(
                content = content,
                timestamp = System.currentTimeMillis(),
                deviceName = android.os.Build.MODEL
            )
            // The Boolean from sendClipboard picks between a SENT and a FAILED history entry and
            // decides the message handed to onResult.
            val success = withContext(Dispatchers.IO) {
                client.sendClipboard(event)
            }
            if (success) {
                addToHistory(content, isIncoming = false, status = ClipStatus.SENT)
                onLog?.invoke("Sent clip: ${content.take(30)}...")
                android.widget.Toast.makeText(applicationContext, "Sent to Mac", android.widget.Toast.LENGTH_SHORT).show()
                onResult?.invoke(true, "Sent to Mac")
            } else {
                addToHistory(content, isIncoming = false, status = ClipStatus.FAILED)
                android.widget.Toast.makeText(applicationContext, "Could not reach Mac", android.widget.Toast.LENGTH_SHORT).show()
                onResult?.invoke(false, "Could not reach Mac")
            }
        }
    }

    /**
     * Every bind returns the same LocalBinder, which gives in-process callers the service and its
     * BLE manager.
     */
    override fun onBind(intent: Intent?): IBinder = binder

    inner class LocalBinder : android.os.Binder() {
        fun getService(): ClipSyncForegroundService = this@ClipSyncForegroundService
        fun getBleProximityManager(): BleProximityManager = bleProximityManager
    }

    /**
     * syncClipboard writes it when no connected client exists: a clip copied while disconnected
     * replaces any older one, while a failed send fills it only when it is empty.
     */
    internal var pendingOutgoingClip: String? = null

    /**
     * Reads only the first item's text; clips without text give null and are skipped, and any
     * exception from the clipboard service is logged and swallowed.
     */
    fun checkAndSyncCurrentClipboard() {
        try {
            val clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
            if (clipboardManager.hasPrimaryClip()) {
                val clip = clipboardManager.primaryClip
                if (clip != null && clip.itemCount > 0) {
                    val text = clip.getItemAt(0).text?.toString()
                    if (!text.isNullOrEmpty()) {
                        syncClipboard(text)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("ClipSyncService", "Direct clipboard read on resume failed: ${e.message}")
        }
    }

    fun syncClipboard(content: String) {
        // Automatic syncs are dropped while out of BLE proximity, before any hashing, so the clip
        // is neither sent nor queued and lastClipHash stays unchanged.
        if (!bleProximityManager.isNearby.value) {
            Log.d("ClipSyncService", "Sync ignored: Mac is out of BLE proximity range.")
            return
        }

        val payloadBytes = content.toByteArray(Charsets.UTF_8)
        // Same UTF-8 byte limit as sendExplicitClip, but rejected with only a log entry and no
        // toast.
        if (payloadBytes.size > MAX_PAYLOAD_BYTES) {
            Log.e("ClipSyncService", "Clipboard content exceeds max 1MB payload size limit. Skipping sync.")
            return
        }

        serviceScope.launch(Dispatchers.Main) {
            // The check runs on Main, as do the other two writers of lastClipHash, so reads and
            // writes of it never run on two threads at once.
            val hash = hashString(content)
            if (hash == lastClipHash) {
                return@launch
            }
            // Updated before sending, so a second call with the same text while this one is
            // suspended in sendClipboard is skipped too.
            lastClipHash = hash

            var client = webSocketClient
            if (client == null) {
                val info = pairingRepository.pairingInfo.first()
                if (info != null) {
                    ensureWebSocketClient(info)
                    client = webSocketClient
                }
            }

            // While disconnected, the clip is queued, replacing any earlier queued clip, and an
            // immediate connect starts if a client exists; with no stored pairing, nothing
            // connects.
            if (client == null || client.connectionState.value == false) {
                pendingOutgoingClip = content
                client?.connect(immediate = true)
                return@launch
            }

            val event = ClipboardEvent(
                content = content,
                timestamp = System.currentTimeMillis(),
                deviceName = android.os.Build.MODEL
            )
            val success = withContext(Dispatchers.IO) {
                client.sendClipboard(event)
            }
            if (success) {
                addToHistory(content, isIncoming = false, status = ClipStatus.SENT)
                onLog?.invoke("Synced clip automatically")
                android.widget.Toast.makeText(applicationContext, "Sent to Mac", android.widget.Toast.LENGTH_SHORT).show()
            } else if (pendingOutgoingClip == null) {
                // Kept for the next connect, like a clip copied while disconnected.
                pendingOutgoingClip = content
            }
        }
    }

    /**
     * Empty content is ignored. lastClipHash is set before the clipboard is written, so if that
     * write leads to syncClipboard with the same text, the sync returns early.
     */
    private fun setIncomingClipboard(event: ClipboardEvent) {
        val content = event.content
        if (content.isNotEmpty()) {
            serviceScope.launch(Dispatchers.Main) {
                val hash = hashString(content)
                lastClipHash = hash

                addToHistory(content, isIncoming = true, status = ClipStatus.RECEIVED)

                try {
                    val clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                    // The clip carries the label UniClip; if writing it throws, the error is
                    // logged and the history entry added above stays.
                    val clipData = android.content.ClipData.newPlainText("UniClip", content)
                    clipboardManager.setPrimaryClip(clipData)
                    onLog?.invoke("Synced clip from ${event.deviceName}")
                    android.widget.Toast.makeText(applicationContext, "Copied from ${event.deviceName}", android.widget.Toast.LENGTH_SHORT).show()
                    Log.d("ClipSyncService", "Successfully updated Android clipboard from Mac event.")
                } catch (e: Exception) {
                    Log.e("ClipSyncService", "Failed to update Android clipboard: ${e.message}")
                }
            }
        }
    }

    /**
     * Both helpers return 64 lowercase hex characters; hashString encodes with Kotlin's default
     * UTF-8, matching the size checks.
     */
    private fun hashString(input: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private fun hashByteArray(input: ByteArray): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(input)
        return bytes.joinToString("") { "%02x".format(it) }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared first so the static helpers stop reaching this instance while teardown runs.
        instance = null
        onLog = null
        connectionStateJob?.cancel()
        _isConnected.value = false
        // Not set when onCreate stopped early because startForeground failed.
        if (::nsdDiscoveryHelper.isInitialized) nsdDiscoveryHelper.stopDiscovery()
        bleProximityManager.stopScanning()
        // Cancelling the scope ends the pairing, license and connection collectors before the
        // client is disconnected.
        serviceScope.cancel()
        webSocketClient?.disconnect()

        try {
            // Released only while held, because releasing a lock that is not held throws; any
            // exception here is ignored.
            if (multicastLock?.isHeld == true) {
                multicastLock?.release()
            }
        } catch (e: Exception) {
            // ignore
        }
        multicastLock = null
    }
}
