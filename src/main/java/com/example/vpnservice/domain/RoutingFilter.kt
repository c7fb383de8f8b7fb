/*
 * One selectable routing filter; RoutingRulesBuilder writes its matcher into an Xray rule chosen
 * by its type.
 */
package com.example.vpnservice.domain

data class RoutingFilter(
    val id: String,
    val labelKey: String,
    val descriptionKey: String,
    val type: RoutingFilterType,
    val matcher: String
)
