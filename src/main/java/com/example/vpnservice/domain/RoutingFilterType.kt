/*
 * Decides whether a filter's matcher goes into an Xray rule's ip list (GEOIP) or domain list
 * (GEOSITE).
 */
package com.example.vpnservice.domain

enum class RoutingFilterType {
    GEOIP,
    GEOSITE
}
