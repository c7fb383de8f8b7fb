package com.example.vpnservice.presentation

/** Одноразовые события экрана аккаунта. */
sealed class AccountEvent {
    /** Открыть внешнюю страницу оплаты. */
    data class OpenPaymentPage(val url: String) : AccountEvent()

    /** Пробный период активирован. [message] — сообщение об успехе, если пришло. */
    data class TrialActivated(val message: String?) : AccountEvent()

    /** По возвращении в приложение подписка оказалась продлена. */
    data object SubscriptionExtended : AccountEvent()

    /** По возвращении подтверждения оплаты пока нет. */
    data object PaymentNotConfirmedYet : AccountEvent()

    /** Действие не удалось с этой ошибкой. */
    data class ActionFailed(val error: UiError) : AccountEvent()
}
