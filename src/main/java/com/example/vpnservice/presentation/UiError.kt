package com.example.vpnservice.presentation

/**
 * Normalized UX error: message, raw code and, for rate limits,
 * the Retry-After window.
 */
data class UiError(
    val code: String?,
    val message: String?,
    val retryAfterSeconds: Long? = null,
) {
    /**
     * Only this exact code string counts as a rate limit; retryAfterSeconds may still be null.
     */
    val isRateLimited: Boolean get() = code == "RATE_LIMITED"
}
