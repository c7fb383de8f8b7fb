/*
 * Serializable holder for a single status string.
 */
package com.example.vpnservice.data.mobile

import kotlinx.serialization.Serializable

/**
 * The empty default lets decoding succeed when status is absent.
 */
@Serializable
data class QualityReportResponse(
    val status: String = ""
)
