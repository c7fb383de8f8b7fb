package com.example.vpnservice.data.mobile

/** Mobile API v1 base URL. */
object MobileApiConfig {
    /**
     * Endpoint paths are appended to this base, which has no trailing slash.
     */
    const val BASE_URL: String = "https://mobile.vpn-service.example/api/mobile/v1"
}
