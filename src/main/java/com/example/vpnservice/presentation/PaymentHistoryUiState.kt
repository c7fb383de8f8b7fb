package com.example.vpnservice.presentation

import com.example.vpnservice.data.mobile.PaymentRecord

/** UI-состояние экрана «История платежей». */
data class PaymentHistoryUiState(
    val payments: List<PaymentRecord> = emptyList(),
    val total: Int = 0,
    val isLoading: Boolean = false,
    val error: UiError? = null
) {
    /** Можно ли догрузить ещё (показана не вся история). */
    val canLoadMore: Boolean get() = payments.size < total
}
