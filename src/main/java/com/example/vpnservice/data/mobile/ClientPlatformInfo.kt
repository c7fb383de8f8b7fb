/*
 * Plain holder of a platform name with optional app version and device name.
 */
package com.example.vpnservice.data.mobile

data class ClientPlatformInfo(
    val platform: String,
    val appVersion: String?,
    val deviceName: String?
)
