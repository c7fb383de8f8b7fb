/*
 * Serializable request body with an optional day count that is null by default.
 */
package com.example.vpnservice.data.mobile

import kotlinx.serialization.Serializable

@Serializable
data class ExchangeRequest(val days: Int? = null)
