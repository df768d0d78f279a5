package com.pelrora.uniclip

import com.pelrora.uniclip.license.LicenseManager
import kotlinx.coroutines.CoroutineScope

/** Activates a license key and reports success and the failure message, if any, to the callback. */
class ActivateLicenseAction(
    private val licenseManager: LicenseManager,
    private val key: String,
    private val callback: (Boolean, String?) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result = licenseManager.activate(key)
        // Success passes true and null; failure passes false and the exception message, which may
        // itself be null.
        callback.invoke(result.isSuccess, result.exceptionOrNull()?.message)
    }
}
