/*
 * Bundles what the subscription screen renders into one immutable value: status, loading and error
 * text, server lists, test results, and lock and staleness flags. The defaults describe an idle,
 * empty start.
 */
package com.example.vpnservice.presentation

data class SubscriptionState(
    val status: SubscriptionStatus = SubscriptionStatus.Idle,
    val isLoading: Boolean = false,
    val error: String? = null,
    val errorMessage: String? = null,
    val debugDetail: String? = null,
    val servers: List<String> = emptyList(),
    val serverKeys: List<String> = emptyList(),
    val serverConfigs: List<String> = emptyList(),
    val serverTests: List<ServerTestInfo> = emptyList(),
    val isTestingServers: Boolean = false,
    val testingTcpOnly: Boolean = false,
    val testProgressKey: String? = null,
    val quickPassDone: Boolean = false,
    val locked: Boolean = false,
    val lockedServerNames: List<String> = emptyList(),
    val unsupportedServerCount: Int = 0,
    val isStale: Boolean = false,
    val updatedAtMs: Long? = null
) {
    /**
     * Also true when isLoading is false but the status is still Idle, so a list that was never
     * requested still counts as pending.
     */
    val isListPending: Boolean
        get() = isLoading || status is SubscriptionStatus.Idle
}
