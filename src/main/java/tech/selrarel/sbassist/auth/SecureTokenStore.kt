/*
 * Persists a paired device's credentials, encrypting the token through TokenCipher and writing
 * every field in one preferences update. save canonicalizes the origin, validates the credentials,
 * stores the ciphertext and metadata, and drops the legacy secret keys in that same update. load
 * reverses this. It returns null when the stored version differs, or when any read, decrypt or
 * validation step fails, after resetting the cipher and wiping the stored keys. The plaintext
 * token bytes are zeroed once encryption or decryption is done.
 */
package tech.selrarel.sbassist.auth

import android.content.Context

/**
 * The constructor is internal, so code outside the module builds a store through create.
 */
class SecureTokenStore internal constructor(
    private val preferences: SecurePreferences,
    private val cipher: TokenCipher
) {
    fun save(baseUrl: String, credentials: MobileCredentials) {
        val normalizedBaseUrl = migrateOfficialServerOrigin(normalizeHttpsOrigin(baseUrl))
        PairingProtocol.validateCredentials(credentials)
        val tokenBytes = credentials.token.toByteArray(Charsets.UTF_8)
        try {
            val ciphertext = cipher.encrypt(tokenBytes)
            preferences.update(
                values = mapOf(
                    MOBILE_AUTH_VERSION_KEY to MOBILE_AUTH_VERSION,
                    MOBILE_BASE_URL_KEY to normalizedBaseUrl,
                    MOBILE_DEVICE_ID_KEY to credentials.deviceId,
                    MOBILE_DEVICE_NAME_KEY to credentials.deviceName,
                    MOBILE_DEVICE_CREATED_AT_KEY to credentials.createdAt,
                    MOBILE_TOKEN_CIPHERTEXT_KEY to ciphertext
                ),
                remove = LEGACY_SECRET_KEYS
            )
        } finally {
            // Runs even when encrypt or update throws, so the byte copy of the token is always
            // overwritten.
            tokenBytes.fill(0)
        }
    }

    fun load(): MobileSession? {
        // A missing or different version returns null without clearing anything.
        if (preferences.getInt(MOBILE_AUTH_VERSION_KEY) != MOBILE_AUTH_VERSION) {
            return null
        }
        var tokenBytes: ByteArray? = null
        return try {
            val baseUrl = normalizeHttpsOrigin(
                requireNotNull(preferences.getString(MOBILE_BASE_URL_KEY))
            )
            val migratedBaseUrl = migrateOfficialServerOrigin(baseUrl)
            val envelope = requireNotNull(preferences.getString(MOBILE_TOKEN_CIPHERTEXT_KEY))
            tokenBytes = cipher.decrypt(envelope)
            val credentials = MobileCredentials(
                token = String(tokenBytes, Charsets.UTF_8),
                deviceId = requireNotNull(preferences.getString(MOBILE_DEVICE_ID_KEY)),
                deviceName = requireNotNull(preferences.getString(MOBILE_DEVICE_NAME_KEY)),
                createdAt = requireNotNull(preferences.getLong(MOBILE_DEVICE_CREATED_AT_KEY))
            )
            PairingProtocol.validateCredentials(credentials)
            // The migrated origin is written back only when it changed, so later loads skip this
            // write.
            if (migratedBaseUrl != baseUrl) {
                preferences.update(mapOf(MOBILE_BASE_URL_KEY to migratedBaseUrl))
            }
            MobileSession(migratedBaseUrl, credentials)
        } catch (_: Exception) {
            runCatching { cipher.reset() }
            clear()
            null
        } finally {
            tokenBytes?.fill(0)
        }
    }

    fun clear() {
        preferences.update(emptyMap(), MOBILE_KEYS + LEGACY_SECRET_KEYS)
    }

    companion object {
        /**
         * applicationContext keeps the store from holding a shorter-lived context.
         */
        fun create(context: Context): SecureTokenStore {
            val sharedPreferences =
                context.applicationContext.getSharedPreferences(DEFAULT_PREFS_NAME, Context.MODE_PRIVATE)
            return SecureTokenStore(
                SharedPreferencesAdapter(sharedPreferences),
                AndroidKeystoreTokenCipher(DEFAULT_KEY_ALIAS)
            )
        }
    }
}
