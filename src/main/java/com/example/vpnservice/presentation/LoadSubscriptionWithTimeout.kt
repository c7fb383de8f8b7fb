package com.example.vpnservice.presentation

import com.example.vpnservice.domain.LoadedServers
import kotlinx.coroutines.withTimeout

private suspend fun SubscriptionViewModel.loadSubscriptionWithTimeout(): LoadedServers =
    withTimeout(30_000) {
        serverSource.load()
    }
