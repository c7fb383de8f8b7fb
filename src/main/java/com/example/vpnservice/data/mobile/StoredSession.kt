/*
 * Plain holder for access and refresh tokens, a nullable session id and the access expiry time.
 */
package com.example.vpnservice.data.mobile

data class StoredSession(
    val accessToken: String,
    val refreshToken: String,
    val sessionId: String?,
    val accessExpiresAtMs: Long,
)
