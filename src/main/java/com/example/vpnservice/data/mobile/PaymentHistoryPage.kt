/*
 * Serializable page of payment records; fields absent from the input decode as total 0, limit 20,
 * offset 0 and an empty list.
 */
package com.example.vpnservice.data.mobile

import kotlinx.serialization.Serializable

@Serializable
data class PaymentHistoryPage(
    val total: Int = 0,
    val limit: Int = 20,
    val offset: Int = 0,
    val payments: List<PaymentRecord> = emptyList(),
)
