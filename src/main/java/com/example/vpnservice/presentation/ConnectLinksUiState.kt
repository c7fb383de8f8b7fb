package com.example.vpnservice.presentation

import com.example.vpnservice.data.mobile.SubscriptionLinks

/**
 * activeUrl and activeApps come from the fallback set only when usingFallback is true, otherwise
 * from the primary.
 */
data class ConnectLinksUiState(
    val isLoading: Boolean = false,
    val links: SubscriptionLinks? = null,
    val activeUrl: String? = null,
    val activeApps: Map<String, String> = emptyMap(),
    val usingFallback: Boolean = false,
    /** nem a URL principal nem o fallback estão alcançáveis. */
    val unreachable: Boolean = false,
    val error: UiError? = null,
)
