/*
 * Closed set of subscription states, some carrying data such as a server count, a test progress
 * key or an error message. A when expression over it must handle every subclass.
 */
package com.example.vpnservice.presentation

/**
 * Status of the subscription shown in the UI.
 */
sealed class SubscriptionStatus {
    data object Idle : SubscriptionStatus()
    data object Loading : SubscriptionStatus()
    data class Loaded(val serverCount: Int) : SubscriptionStatus()
    data class Testing(val progressKey: String?) : SubscriptionStatus()
    data object TestingComplete : SubscriptionStatus()
    data object TestingCancelled : SubscriptionStatus()
    data class Error(val message: String?) : SubscriptionStatus()
}
