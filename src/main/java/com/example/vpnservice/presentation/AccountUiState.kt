package com.example.vpnservice.presentation

import com.example.vpnservice.data.mobile.Account
import com.example.vpnservice.data.mobile.Plan
import com.example.vpnservice.data.mobile.SubscriptionInfo

/**
 * Состояние экрана аккаунта — какое сейчас отображается и что делается.
 */
data class AccountUiState(
    val isLoading: Boolean = false,
    val account: Account? = null,
    val subscription: SubscriptionInfo? = null,
    /** Момент истечения подписки в миллисекундах Unix-эпохи. */
    val expiresAtMs: Long? = null,
    val plans: List<Plan> = emptyList(),
    /** Текст акционной цены, отображаемый над списком тарифов. */
    val discount: String? = null,
    /** Число месяцев тарифа, покупка которого сейчас выполняется. */
    val payingMonths: Int? = null,
    /** Активация пробного периода выполняется. */
    val isActivatingTrial: Boolean = false,
    /** Ожидается подтверждение оплаты. */
    val isAwaitingPayment: Boolean = false,
    /** Выполняется выход из аккаунта. */
    val isLoggingOut: Boolean = false,
    /** Последняя ошибка действия. */
    val error: UiError? = null,
)
