package com.example.vpnservice.domain.monitor

/**
 * Ждёт окончания смены сервера и возвращает итог.
 */
private suspend fun AutoSwitchCoordinator.switchToOutcome(
    entry: AutoSwitchCoordinator.PendingSwitch,
): SwitchOutcome = entry.outcome.await()
