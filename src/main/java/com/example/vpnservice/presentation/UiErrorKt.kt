/*
 * Converts any Throwable into the UiError shape used by presentation state.
 */
@file:JvmName("UiErrorKt")

package com.example.vpnservice.presentation

import com.example.vpnservice.data.mobile.MobileApiException

/**
 * Only MobileApiException keeps its code, message and Retry-After; any other throwable yields
 * all-null fields.
 */
fun Throwable.toUiError(): UiError = when (this) {
    is MobileApiException -> UiError(code, message, retryAfterSeconds)
    else -> UiError(null, null)
}
