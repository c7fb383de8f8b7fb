package com.example.vpnservice.presentation

/** Одноразовые события «Друзей». */
sealed class FriendsEvent {
    /** Открыть платёжную ссылку. */
    data class OpenPayment(val url: String) : FriendsEvent()

    /** Начислили N дней. */
    data class Exchanged(val days: Int, val expiresAtText: String?) : FriendsEvent()

    /** Ошибка действия. */
    data class ActionFailed(val error: UiError) : FriendsEvent()
}
