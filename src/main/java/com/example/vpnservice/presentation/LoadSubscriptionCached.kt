package com.example.vpnservice.presentation

import com.example.vpnservice.domain.LoadedServers

/**
 * Returns whatever serverSource.cached() holds, with no timeout and no fresh load.
 */
private suspend fun SubscriptionViewModel.loadSubscriptionCached(): LoadedServers = serverSource.cached()
