package com.example.vpnservice.domain

/** Servers from the subscription at [repository]. */
class SubscriptionUrlServerSource(
    private val repository: SubscriptionRepository,
) : ServerSource {
    /**
     * Always a fresh fetch; cached() keeps the default null here.
     */
    override suspend fun load() =
        LoadedServers(repository.fetchSubscription().nodes)
}
