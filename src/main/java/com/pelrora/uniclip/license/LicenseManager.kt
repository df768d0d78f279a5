/*
 * Checks offline-signed license keys and keeps the app's pro state in step with them. A key has
 * the form UC1.payload.signature. verify decodes the base64url JSON payload and then checks a
 * 64-byte signature over the prefixed payload text with Ed25519Verifier and the bundled public
 * key. activate saves a key only after it verifies, and deactivate removes it. Both update the
 * same three StateFlows, which start empty and are refilled by a background check of the saved key
 * when the instance is built.
 */
package com.pelrora.uniclip.license

import android.content.Context
import android.util.Base64
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * Holds at most one string, the last key that activate accepted.
 */
private val Context.licenseDataStore: DataStore<Preferences> by preferencesDataStore(name = "uniclip_license_prefs")

/**
 * Fully-offline cryptographic license manager.
 * Verifies signed license keys against a bundled public key, without any network connection.
 */
class LicenseManager private constructor(private val context: Context) {

    // SupervisorJob keeps one failed launch from cancelling the scope, and the IO dispatcher runs
    // the startup DataStore read.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // ignoreUnknownKeys lets payloads with extra fields still parse.
    private val json = Json { ignoreUnknownKeys = true }

    private object Keys {
        val LICENSE_KEY = stringPreferencesKey("active_license_key")
    }

    private val _isPro = MutableStateFlow(false)
    val isPro: StateFlow<Boolean> = _isPro.asStateFlow()

    private val _activeLicense = MutableStateFlow<LicensePayload?>(null)
    val activeLicense: StateFlow<LicensePayload?> = _activeLicense.asStateFlow()

    private val _activeKey = MutableStateFlow<String?>(null)
    val activeKey: StateFlow<String?> = _activeKey.asStateFlow()

    companion object {
        // Public key used to verify license signatures
        const val BUNDLED_PUBLIC_KEY_BASE64 = "sEnJSXJIrQMS2FBxqjXEeNDf1hE7Z1AC90/IbdSLrNA="

        // Volatile plus the second null check inside synchronized lets only one instance be built
        // when threads race.
        @Volatile
        private var instance: LicenseManager? = null

        fun getInstance(context: Context): LicenseManager {
            return instance ?: synchronized(this) {
                // The singleton keeps the application context so that it never holds on to the
                // caller's own context.
                instance ?: LicenseManager(context.applicationContext).also { instance = it }
            }
        }
    }

    // This runs asynchronously, so the flows read false and null for a short time after
    // construction.
    init {
        scope.launch {
            val savedKey = context.licenseDataStore.data.first()[Keys.LICENSE_KEY]
            if (!savedKey.isNullOrBlank()) {
                verify(savedKey).onSuccess { payload ->
                    _activeKey.value = savedKey
                    _activeLicense.value = payload
                    _isPro.value = payload.isPro
                }.onFailure {
                    // Stored key no longer verifies. Downgrade.
                    deactivate()
                }
            }
        }
    }

    fun verify(licenseKey: String): Result<LicensePayload> {
        // For example, "UC1.abc.def" splits into three parts, and any extra dot gives more parts,
        // so the key fails.
        val parts = licenseKey.trim().split(".")
        if (parts.size != 3 || parts[0] != "UC1") {
            return Result.failure(IllegalArgumentException("Invalid key format. Keys start with UC1."))
        }

        val b64Payload = parts[1]
        val b64Sig = parts[2]

        // 1. Deserialize payload
        val decodedPayloadBytes = base64UrlDecode(b64Payload)
            ?: return Result.failure(IllegalArgumentException("Malformed license payload"))
        
        // The payload is parsed before the signature is checked, but it is returned only once the
        // signature passes.
        val payload = try {
            json.decodeFromString(LicensePayload.serializer(), String(decodedPayloadBytes, Charsets.UTF_8))
        } catch (e: Exception) {
            return Result.failure(IllegalArgumentException("Unable to parse license JSON: ${e.message}"))
        }

        // 2. Cryptographically verify signature
        val sigBytes = base64UrlDecode(b64Sig)
            ?: return Result.failure(IllegalArgumentException("Malformed license signature"))
            
        if (sigBytes.size != 64) {
            return Result.failure(IllegalArgumentException("Signature must be 64 bytes"))
        }

        val pubKeyBytes = try {
            Base64.decode(BUNDLED_PUBLIC_KEY_BASE64, Base64.DEFAULT)
        } catch (e: Exception) {
            return Result.failure(IllegalStateException("Invalid bundled public key"))
        }

        // The signed bytes are the literal prefix plus the payload still in base64url form, so the
        // payload text must match the signed text character for character.
        val dataToVerify = "UNICLIP-LIC-V1.${b64Payload}".toByteArray(Charsets.UTF_8)

        return if (Ed25519Verifier.verify(dataToVerify, pubKeyBytes, sigBytes)) {
            Result.success(payload)
        } else {
            Result.failure(SecurityException("Cryptographic signature check failed. Invalid or tampered license."))
        }
    }

    /**
     * Attempts to validate and register the given license key.
     */
    suspend fun activate(licenseKey: String): Result<LicensePayload> {
        // Saving the trimmed form keeps the stored key identical to the one verify accepted.
        val cleanKey = licenseKey.trim()
        // onSuccess returns the same Result, so a failure passes back unchanged and nothing is
        // saved.
        return verify(cleanKey).onSuccess { payload ->
            context.licenseDataStore.edit { prefs ->
                prefs[Keys.LICENSE_KEY] = cleanKey
            }
            _activeKey.value = cleanKey
            _activeLicense.value = payload
            _isPro.value = payload.isPro
        }
    }

    suspend fun deactivate() {
        context.licenseDataStore.edit { prefs ->
            prefs.remove(Keys.LICENSE_KEY)
        }
        _activeKey.value = null
        _activeLicense.value = null
        _isPro.value = false
    }

    private fun base64UrlDecode(str: String): ByteArray? {
        return try {
            // For example, "ab-_cd" becomes "ab+/cd", and since its length 6 leaves 2, two "=" are
            // added, giving "ab+/cd==".
            var padded = str.replace('-', '+').replace('_', '/')
            val padCount = padded.length % 4
            if (padCount > 0) {
                padded += "=".repeat(4 - padCount)
            }
            Base64.decode(padded, Base64.NO_WRAP)
        } catch (e: Exception) {
            // A decoding exception becomes null, which callers report as a malformed payload or
            // signature.
            null
        }
    }
}
