package com.pelrora.uniclip.service

import kotlinx.coroutines.flow.FlowCollector

/**
 * Sends each emitted non-blank license key to the Mac while connected.
 */
class ActiveKeyCollector(
    private val service: ClipSyncForegroundService
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // Null, blank, or while-disconnected keys are dropped, not kept for later.
        if (!value.isNullOrBlank() && service._isConnected.value) {
            service.webSocketClient?.sendActiveLicense(value)
        }
    }
}
