/*
 * Runs login, token login and registration against MobileApi and publishes the outcome as one
 * AuthUiState, exposed both as a StateFlow and as a CommonStateFlow over the same flow. Every
 * entry point goes through submit, which owns all state transitions, and each transition replaces
 * the whole state.
 */
package com.example.vpnservice.presentation

import com.example.vpnservice.data.mobile.MobileApi
import com.example.vpnservice.presentation.flow.CommonStateFlow
import com.example.vpnservice.presentation.flow.asCommonStateFlow
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class AuthViewModel(
    private val api: MobileApi,
) : BaseViewModel() {
    private val _state = MutableStateFlow(AuthUiState())
    val state: StateFlow<AuthUiState> = _state
    val stateFlow: CommonStateFlow<AuthUiState> = _state.asCommonStateFlow()
    private var submitJob: Job? = null

    fun login(login: String, password: String) {
        val errors = CredentialsPolicy.validateLogin(login, password)
        // Only the login is trimmed; the password is sent exactly as typed.
        submit(errors) { api.login(login.trim(), password) }
    }

    fun loginWithToken(token: String) {
        // Token login skips client validation, so the empty map sends it straight to the request.
        submit(emptyMap()) { api.loginWithToken(token) }
    }

    fun register(
        username: String,
        password: String,
        reflink: String?,
        promocode: String?,
    ) {
        val errors = CredentialsPolicy.validateRegistration(
            username = username,
            password = password,
            reflink = reflink,
            promocode = promocode,
        )
        submit(errors) {
            api.register(
                username = username.trim(),
                password = password,
                reflink = reflink?.trim(),
                promocode = promocode?.trim(),
            )
        }
    }

    fun clearErrors() {
        // Unlike submit, this copies the state, so an in-flight isSubmitting flag survives.
        _state.value = _state.value.copy(error = null, fieldErrors = emptyMap())
    }

    private fun submit(
        validationErrors: Map<AuthField, AuthValidationError>,
        block: suspend () -> Unit,
    ) {
        // Calls made while a request is in flight are dropped, so only one request runs at a time.
        if (_state.value.isSubmitting) return
        if (validationErrors.isNotEmpty()) {
            _state.value = AuthUiState(fieldErrors = validationErrors)
            return
        }
        _state.value = AuthUiState(isSubmitting = true)
        submitJob = scope.launch {
            try {
                block()
                _state.value = AuthUiState()
            } catch (ce: CancellationException) {
                // Rethrown so that a cancelled scope is not shown to the user as an error.
                throw ce
            } catch (t: Throwable) {
                _state.value = AuthUiState(error = t.toUiError())
            }
        }
    }

}
