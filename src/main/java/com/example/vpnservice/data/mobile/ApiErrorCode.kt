/*
 * Lists the mobile API's machine-readable error codes as string constants, grouped into
 * registration, session, state-conflict, platform and decode failures. Each constant's value is
 * the same as its name, so a code string taken from a response can be compared directly against
 * these.
 */
package com.example.vpnservice.data.mobile

/**
 * Machine-readable error codes of the mobile API. Callers branch on the code,
 * not on the human-readable message.
 */
object ApiErrorCode {
    // --- Registration / pre-auth ---
    const val WEAK_PASSWORD = "WEAK_PASSWORD"
    const val REGISTRATION_FAILED = "REGISTRATION_FAILED"
    const val INVALID_PLAN = "INVALID_PLAN"
    const val INVALID_IDEMPOTENCY_KEY = "INVALID_IDEMPOTENCY_KEY"
    const val TRIAL_UNAVAILABLE = "TRIAL_UNAVAILABLE"

    // --- Auth / session ---
    const val UNAUTHORIZED = "UNAUTHORIZED"
    /**
     * Matching is plain string equality, so case and spelling must be exact; a code not listed
     * here matches none of these constants.
     */
    const val INVALID_TOKEN = "INVALID_TOKEN"
    const val WRONG_TOKEN_TYPE = "WRONG_TOKEN_TYPE"
    const val INVALID_CREDENTIALS = "INVALID_CREDENTIALS"
    const val SESSION_REVOKED = "SESSION_REVOKED"
    const val REFRESH_REPLAYED = "REFRESH_REPLAYED"
    const val DEVICE_MISMATCH = "DEVICE_MISMATCH"

    // --- Subscription / state conflict ---
    const val SUBSCRIPTION_REQUIRED = "SUBSCRIPTION_REQUIRED"
    /**
     * SESSION_NOT_FOUND is grouped with the state conflicts, not with the auth and session codes
     * above.
     */
    const val SESSION_NOT_FOUND = "SESSION_NOT_FOUND"
    const val IDEMPOTENCY_CONFLICT = "IDEMPOTENCY_CONFLICT"
    const val VALIDATION_ERROR = "VALIDATION_ERROR"

    // --- Platform conditions ---
    const val RATE_LIMITED = "RATE_LIMITED"
    const val PAYMENT_UNAVAILABLE = "PAYMENT_UNAVAILABLE"
    const val SUBSCRIPTION_LINK_UNAVAILABLE = "SUBSCRIPTION_LINK_UNAVAILABLE"
    const val UPSTREAM_UNAVAILABLE = "UPSTREAM_UNAVAILABLE"
    const val UPSTREAM_TIMEOUT = "UPSTREAM_TIMEOUT"
    const val INTERNAL_ERROR = "INTERNAL_ERROR"

    // --- Transport / decode ---
    const val UNEXPECTED_RESPONSE = "UNEXPECTED_RESPONSE"
}
