/*
 * Tracks whether a BLE advertisement carrying the service UUID has been seen in the last 30
 * seconds, and exposes isNearby, which is false only when gating is enabled and no beacon is
 * present. Gating comes from PairingRepository through a collector launched at construction, and
 * from setGatingEnabled; both start or stop the scan. Each scan result sets the raw flag and
 * pushes back a single timeout on the main-thread handler. When that timeout fires, the raw flag
 * drops and the scan is restarted, then repeated every 10 seconds until a result arrives.
 */
package com.pelrora.uniclip.service

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log
import com.pelrora.uniclip.data.PairingRepository
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class BleProximityManager(private val context: Context) {

    companion object {
        /**
         * This is the grace period after the latest result, and each result restarts it, so a
         * beacon seen every few seconds never times out.
         */
        private const val PROXIMITY_TIMEOUT_MS = 30_000L
        private const val OUT_OF_RANGE_RETRY_MS = 10_000L  // Restart scan every 10s when out of range
        const val UNICLIP_BLE_SERVICE_UUID = "12345678-1234-5678-1234-56789abcdef0"
    }

    /**
     * Hosts the preference collector, the repository writes and the eager sharing of isNearby.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    // Internal raw proximity state (whether the Mac beacon has been seen recently)
    private val _rawIsNearby = MutableStateFlow(false)

    // User preference: whether proximity gating is enabled
    val isGatingEnabled = MutableStateFlow(false)

    // Derived state: final proximity is true only if gating is disabled OR Mac is nearby
    val isNearby: StateFlow<Boolean> = _rawIsNearby.combine(isGatingEnabled) { raw, enabled ->
        !enabled || raw
    }.stateIn(scope, SharingStarted.Eagerly, true)

    /**
     * Makes startScanning and stopScanning idempotent; it is set only after startScan returns
     * without throwing, so a failed start can be tried again.
     */
    private var isScanning = false
    private var bleScanner: BluetoothLeScanner? = null
    /**
     * Resolved on first use; null when there is no Bluetooth service or adapter.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy {
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        bluetoothManager?.adapter
    }

    /**
     * Bound to the main looper, so timeoutRunnable and the restarts it triggers run on the main
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Example: if the last result came at t=0s, the Mac is marked out of range at t=30s, then
     * refreshes run at 40s, 50s and so on until a result resets the 30s window.
     */
    private val timeoutRunnable = Runnable {
        Log.d("BleProximity", "BLE beacon timeout (30s). Marking Mac as OUT OF RANGE. Refreshing scan...")
        _rawIsNearby.value = false
        restartScanInternal()
    }

    private val scanCallback = object : ScanCallback() {
        // Any result counts as the beacon, because the filter admits only advertisements with the
        // service UUID; RSSI is logged but not compared.
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            super.onScanResult(callbackType, result)
            result?.let {
                Log.d("BleProximity", "Discovered Mac BLE beacon! RSSI: ${it.rssi}")
                // Only the false-to-true change is logged; the flag itself is written on every
                // result.
                if (!_rawIsNearby.value) {
                    Log.i("BleProximity", "Mac is BACK IN RANGE!")
                }
                _rawIsNearby.value = true
                resetTimeoutTimer()
            }
        }

        // Leaves isScanning and the pending timeout in place, so the timeout still fires and
        // retries through restartScanInternal.
        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            Log.e("BleProximity", "BLE scan failed with error code: $errorCode")
        }
    }

    /**
     * The collector also receives values written by setGatingEnabled, so start or stop may run
     * twice; the isScanning guards make the repeat a no-op.
     */
    init {
        // Follow the stored gating preference and start or stop scanning accordingly
        scope.launch {
            val repository = PairingRepository(context)
            repository.isBleGatingEnabled.collect { enabled ->
                isGatingEnabled.value = enabled
                if (enabled) {
                    startScanning()
                } else {
                    stopScanning()
                }
            }
        }
    }

    fun startScanning() {
        if (isScanning) return
        val adapter = bluetoothAdapter
        // Returns without setting isScanning, so a later call retries. The raw flag is cleared so
        // that a gated isNearby reads false.
        if (adapter == null || !adapter.isEnabled) {
            Log.w("BleProximity", "Bluetooth is disabled or unavailable")
            _rawIsNearby.value = false
            return
        }

        bleScanner = adapter.bluetoothLeScanner
        if (bleScanner == null) {
            Log.w("BleProximity", "BluetoothLeScanner is unavailable")
            return
        }

        // Define filters to scan only for UniClip desktop advertisement service UUID
        val serviceUuid = ParcelUuid(UUID.fromString(UNICLIP_BLE_SERVICE_UUID))
        val scanFilter = ScanFilter.Builder().setServiceUuid(serviceUuid).build()
        
        val scanSettings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
            .build()

        try {
            Log.d("BleProximity", "Starting BLE proximity scan for service UUID: $UNICLIP_BLE_SERVICE_UUID")
            bleScanner?.startScan(listOf(scanFilter), scanSettings, scanCallback)
            isScanning = true
            // Starts the first 30s window even if no result ever arrives.
            resetTimeoutTimer()
        } catch (e: Exception) {
            Log.e("BleProximity", "Failed to start BLE scan: ${e.message}", e)
        }
    }

    /**
     * Stops the scan, registers the same callback again with identical filter and settings, then
     * reposts the timeout at the shorter 10s interval.
     */
    private fun restartScanInternal() {
        // If scanning was stopped meanwhile, the refresh cycle ends here.
        if (!isScanning) return
        val adapter = bluetoothAdapter ?: return
        // If the adapter or scanner has become unavailable, it returns before rescheduling, so no
        // further refresh is posted.
        val scanner = adapter.bluetoothLeScanner ?: return

        bleScanner = scanner
        try {
            // Stop scan
            scanner.stopScan(scanCallback)
        } catch (e: Exception) {
            // Ignore if already stopped or error
        }

        // Restart scan
        val serviceUuid = ParcelUuid(UUID.fromString(UNICLIP_BLE_SERVICE_UUID))
        val scanFilter = ScanFilter.Builder().setServiceUuid(serviceUuid).build()
        val scanSettings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build()

        try {
            bleScanner?.startScan(listOf(scanFilter), scanSettings, scanCallback)
            Log.d("BleProximity", "Refreshed BLE proximity scanner while out-of-range.")
        } catch (e: Exception) {
            Log.e("BleProximity", "Failed to refresh BLE scan: ${e.message}")
        }

        // Schedule next restart
        handler.removeCallbacks(timeoutRunnable)
        handler.postDelayed(timeoutRunnable, OUT_OF_RANGE_RETRY_MS)
    }

    fun stopScanning() {
        if (!isScanning) return
        try {
            bleScanner?.stopScan(scanCallback)
            Log.d("BleProximity", "Stopped BLE proximity scan")
        } catch (e: Exception) {
            Log.e("BleProximity", "Error stopping BLE scan: ${e.message}")
        } finally {
            isScanning = false
            handler.removeCallbacks(timeoutRunnable)
            _rawIsNearby.value = false
        }
    }

    fun setGatingEnabled(enabled: Boolean) {
        isGatingEnabled.value = enabled
        // Stored asynchronously; the in-memory flag and scan state change right away. Started
        // undispatched, so each write is queued in call order and a quick toggle cannot revert.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            PairingRepository(context).setBleGatingEnabled(enabled)
        }
        if (enabled) {
            startScanning()
        } else {
            stopScanning()
        }
    }

    /**
     * Removing the callback first keeps only one timeout pending, so each result moves the
     * deadline to 30s after itself.
     */
    private fun resetTimeoutTimer() {
        handler.removeCallbacks(timeoutRunnable)
        handler.postDelayed(timeoutRunnable, PROXIMITY_TIMEOUT_MS)
    }
}
