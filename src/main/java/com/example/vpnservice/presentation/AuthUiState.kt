package com.example.vpnservice.presentation

/**
 * Состояние экрана входа/регистрации — чистые данные, по которым отрисовывается интерфейс.
 */
data class AuthUiState(
    val isSubmitting: Boolean = false,
    /** Общая ошибка действия; не привязана к полю. */
    val error: UiError? = null,
    /** Ошибки валидации, привязанные к полям. */
    val fieldErrors: Map<AuthField, AuthValidationError> = emptyMap(),
)
