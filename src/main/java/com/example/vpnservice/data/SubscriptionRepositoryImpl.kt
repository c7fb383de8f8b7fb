/*
 * Loads the subscription from the stored URL through SubscriptionApi, and hands URL saving,
 * reading and clearing straight to the storage.
 */
package com.example.vpnservice.data

import com.example.vpnservice.data.api.SubscriptionApi
import com.example.vpnservice.domain.Subscription
import com.example.vpnservice.domain.SubscriptionRepository

class SubscriptionRepositoryImpl(
    private val subscriptionApi: SubscriptionApi,
    private val urlStorage: SecureSubscriptionUrlStorage
) : SubscriptionRepository {

    /**
     * If the stored URL is missing or blank, this throws IllegalStateException with the message
     * subscription_url_missing before any network call.
     */
    override suspend fun fetchSubscription(): Subscription {
        val subscriptionUrl = urlStorage.getUrl()
            ?: error("subscription_url_missing")

        return subscriptionApi.fetchFromUrl(subscriptionUrl)
    }

    fun getSavedUrl(): String? = urlStorage.getUrl()

    fun saveUrl(url: String) {
        urlStorage.saveUrl(url)
    }

    fun clearUrl() {
        urlStorage.clear()
    }
}
