/*
 * Keeps the pairing target (IP, port and shared secret), the BLE gating flag and the theme mode in
 * the app's preferences DataStore. Each value is read through a Flow mapped from
 * `context.dataStore.data`, so collectors get a fresh value after every edit, and each setter is a
 * suspend `edit` call. The secret is stored only after encryption with the master key and Base64
 * encoding. `pairingInfo` reverses both steps each time it emits.
 */
package com.pelrora.uniclip.data

import android.content.Context
import android.util.Base64
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.pelrora.uniclip.network.CryptoUtil
import com.pelrora.uniclip.ui.theme.ThemeMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class PairingRepository(private val context: Context) {
    private object PreferencesKeys {
        val MAC_IP         = stringPreferencesKey("mac_ip")
        val MAC_PORT       = intPreferencesKey("mac_port")
        // Shared secret encrypted with the master key, Base64 encoded
        val SHARED_SECRET_ENC = stringPreferencesKey("shared_secret_enc")
        
        // Whether BLE gating is enabled (default: false)
        val BLE_GATING_ENABLED = booleanPreferencesKey("ble_gating_enabled")

        // Theme mode name; missing or unknown values fall back to AUTO
        val THEME_MODE = stringPreferencesKey("theme_mode")
    }

    val isBleGatingEnabled: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[PreferencesKeys.BLE_GATING_ENABLED] ?: false
    }

    suspend fun setBleGatingEnabled(enabled: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[PreferencesKeys.BLE_GATING_ENABLED] = enabled
        }
    }

    val themeMode: Flow<ThemeMode> = context.dataStore.data.map { prefs ->
        val name = prefs[PreferencesKeys.THEME_MODE]
        // Matching is exact and case-sensitive against enum names, so an absent key or a name no
        // current entry has both resolve to AUTO.
        ThemeMode.entries.find { it.name == name } ?: ThemeMode.AUTO
    }

    suspend fun setThemeMode(mode: ThemeMode) {
        context.dataStore.edit { prefs ->
            prefs[PreferencesKeys.THEME_MODE] = mode.name
        }
    }

    /**
     * Encryption runs before `edit`, so if it throws, the previously stored pairing stays
     * unchanged.
     */
    suspend fun savePairing(ip: String, port: Int, secret: ByteArray) {
        // Encrypt the secret with the master key before storing it
        val encrypted = CryptoUtil.encryptWithMasterKey(secret)
        // NO_WRAP keeps the string on one line. The read path decodes with the same flag.
        val encryptedBase64 = Base64.encodeToString(encrypted, Base64.NO_WRAP)
        
        // All three keys are written in one `edit` transaction, so readers never see a new IP
        // combined with an old secret.
        context.dataStore.edit { prefs ->
            prefs[PreferencesKeys.MAC_IP]           = ip
            prefs[PreferencesKeys.MAC_PORT]         = port
            prefs[PreferencesKeys.SHARED_SECRET_ENC] = encryptedBase64
        }
    }

    val pairingInfo: Flow<PairingInfo?> = context.dataStore.data.map { prefs ->
        val ip            = prefs[PreferencesKeys.MAC_IP]
        val port          = prefs[PreferencesKeys.MAC_PORT]
        val encryptedBase64 = prefs[PreferencesKeys.SHARED_SECRET_ENC]
        
        // A partial pairing, such as an IP without a port, yields null just like no pairing.
        if (ip != null && port != null && encryptedBase64 != null) {
            try {
                val encryptedBytes = Base64.decode(encryptedBase64, Base64.NO_WRAP)
                // Decryption repeats on every emission, including ones triggered by unrelated
                // changes such as the theme mode.
                val secretBytes = CryptoUtil.decryptWithMasterKey(encryptedBytes)
                PairingInfo(ip, port, secretBytes)
            } catch (e: Exception) {
                // Callers get null here too, so they cannot tell a broken record from an unpaired
                // state.
                null // Corrupted data or failed decryption
            }
        } else null
    }

    /**
     * Only the three pairing keys are removed. Theme and gating settings survive unpairing.
     */
    suspend fun clearPairing() {
        context.dataStore.edit { prefs ->
            prefs.remove(PreferencesKeys.MAC_IP)
            prefs.remove(PreferencesKeys.MAC_PORT)
            prefs.remove(PreferencesKeys.SHARED_SECRET_ENC)
        }
    }
}
