/*
 * Keeps one session record under a single settings key: save writes it, read turns it back into a
 * StoredSession, and clear removes it. Missing or undecodable data reads as null.
 */
package com.example.vpnservice.data.mobile

import com.russhwolf.settings.Settings
import kotlinx.serialization.Serializable

/**
 * Persists the mobile access/refresh token pair via multiplatform [Settings] as a
 * single JSON blob.
 */
class AuthTokenStore(private val settings: Settings) {
    @Serializable
    private data class Record(
        val access: String,
        val refresh: String,
        val sessionId: String? = null,
        val accessExpiresAtMs: Long = 0
    )

    fun read(): StoredSession? {
        val raw = settings.getStringOrNull(KEY_SESSION) ?: return null
        /**
         * A stored value that fails to decode counts as no session, so corrupt data yields null
         * instead of an exception.
         */
        val record = runCatching<Record> { mobileJson.decodeFromString(raw) }.getOrNull()
            ?: return null
        return StoredSession(
            record.access,
            record.refresh,
            record.sessionId,
            record.accessExpiresAtMs
        )
    }

    /**
     * Expiry is stored as an absolute time, nowMs plus expiresIn seconds: now 1_000 with expiresIn
     * 900 gives 901_000. A null sessionId keeps the one already stored.
     */
    fun save(tokens: AuthTokens, nowMs: Long) {
        settings.putString(
            KEY_SESSION,
            mobileJson.encodeToString(
                Record(
                    tokens.accessToken,
                    tokens.refreshToken,
                    tokens.sessionId ?: read()?.sessionId,
                    nowMs + tokens.expiresIn * 1000
                )
            )
        )
    }

    fun clear() = settings.remove(KEY_SESSION)

    private companion object {
        const val KEY_SESSION = "mobile_session"
    }
}
