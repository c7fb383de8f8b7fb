/*
 * Exception carrying HTTP status, error code, optional retry delay and JSON details; its two flags
 * derive from code and status.
 */
package com.example.vpnservice.data.mobile

import kotlinx.serialization.json.JsonElement

/** Mobile API failure with its HTTP status and error code. */
class MobileApiException(
    val httpStatus: Int,
    val code: String,
    override val message: String,
    val retryAfterSeconds: Long? = null,
    val details: JsonElement? = null,
) : Exception(message) {
    val endsSession: Boolean
        get() = code in SESSION_ENDING_CODES

    /**
     * Status 401 with code UNEXPECTED_RESPONSE gives false; 401 with any other code gives true.
     */
    val isApiAuthFailure: Boolean
        get() = httpStatus == 401 && code != "UNEXPECTED_RESPONSE"

    private companion object {
        val SESSION_ENDING_CODES =
            setOf("SESSION_REVOKED", "REFRESH_REPLAYED", "DEVICE_MISMATCH")
    }
}
