/*
 * Describes one node as a kotlinx.serialization data record.
 */
package com.example.vpnservice.data.mobile

import kotlinx.serialization.Serializable

/**
 * Decoding accepts input without via, because via has a default value.
 */
@Serializable
data class QualityNode(
    val type: String,
    val server: String,
    val port: Int,
    val name: String,
    val via: String = ""
)
