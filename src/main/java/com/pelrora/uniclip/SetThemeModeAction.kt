/*
 * Suspend action that saves the chosen theme mode, which is stored by the activity's pairing
 * repository.
 */
package com.pelrora.uniclip

import com.pelrora.uniclip.ui.theme.ThemeMode
import kotlinx.coroutines.CoroutineScope

class SetThemeModeAction(
    private val activity: MainActivity,
    private val mode: ThemeMode
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.pairingRepository.setThemeMode(mode)
    }
}
