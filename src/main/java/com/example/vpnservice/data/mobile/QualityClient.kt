package com.example.vpnservice.data.mobile

/**
 * Client metadata (version/model/os).
 */
data class QualityClient(
    val version: String,
    val model: String,
    val os: String,
)
