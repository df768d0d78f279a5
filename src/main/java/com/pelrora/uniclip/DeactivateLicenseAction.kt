/*
 * Suspend action, run with a coroutine scope, that asks the license manager to deactivate the
 * license.
 */
package com.pelrora.uniclip

import com.pelrora.uniclip.license.LicenseManager
import kotlinx.coroutines.CoroutineScope

class DeactivateLicenseAction(
    private val licenseManager: LicenseManager
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        licenseManager.deactivate()
    }
}
