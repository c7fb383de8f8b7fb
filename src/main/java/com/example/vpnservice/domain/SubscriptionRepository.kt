package com.example.vpnservice.domain

/**
 * Fetches and parses the subscription served by the configured subscription URL.
 */
interface SubscriptionRepository {
    /**
     * Nodes keep subscription order; parsing happens before this returns.
     */
    suspend fun fetchSubscription(): Subscription
}
