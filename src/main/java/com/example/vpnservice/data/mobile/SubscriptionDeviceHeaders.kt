package com.example.vpnservice.data.mobile

/**
 * One device's identification headers, built once and sent with subscription
 * requests such as the [SubscriptionDeviceReporter] report.
 */
data class SubscriptionDeviceHeaders(
    val hwid: String,
    val os: String,
    val osVersion: String,
    val model: String,
    val userAgent: String,
) {
    /** The five headers as a plain name-to-value map. */
    fun asMap(): Map<String, String> = mapOf(
        "x-hwid" to hwid,
        "x-device-os" to os,
        "x-ver-os" to osVersion,
        "x-device-model" to model,
        "User-Agent" to userAgent,
    )
}
