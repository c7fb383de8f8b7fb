/*
 * Submits a password change through MobileApi and publishes progress as ChangePasswordUiState,
 * through a StateFlow and a CommonStateFlow over one backing flow. The form moves from idle to
 * saving, then to done or to an error, and each step replaces the whole state. Reset returns it to
 * idle once saving has ended.
 */
package com.example.vpnservice.presentation

import com.example.vpnservice.data.mobile.MobileApi
import com.example.vpnservice.presentation.flow.CommonStateFlow
import com.example.vpnservice.presentation.flow.asCommonStateFlow
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ChangePasswordViewModel(
    private val api: MobileApi,
) : BaseViewModel() {
    private val _state = MutableStateFlow(ChangePasswordUiState())
    val state: StateFlow<ChangePasswordUiState> = _state
    val stateFlow: CommonStateFlow<ChangePasswordUiState> = _state.asCommonStateFlow()

    /// Отправляет смену пароля. `signOutOtherDevices == true` завершает
    /// прочие сессии. Успех выставляет `done`, ошибка — `error`.
    fun submit(
        current: String,
        new: String,
        repeat: String,
        signOutOtherDevices: Boolean,
    ) {
        if (_state.value.isSaving) return
        // Input rejected by NewPasswordPolicy returns silently, leaving the state unchanged and
        // showing no error.
        if (!NewPasswordPolicy.canSubmit(current, new, repeat)) return
        // A fresh state clears any earlier error or done flag before the request starts.
        _state.value = ChangePasswordUiState(isSaving = true)
        scope.launch {
            try {
                api.changePassword(
                    currentPassword = current,
                    newPassword = new,
                    signOutOtherDevices = signOutOtherDevices,
                )
                _state.value = ChangePasswordUiState(done = true)
            } catch (ce: CancellationException) {
                // Rethrown so that cancellation from clear is not reported as a failed change.
                throw ce
            } catch (t: Throwable) {
                _state.value = ChangePasswordUiState(error = t.toUiError())
            }
        }
    }

    /// Возвращает форму в начальное состояние.
    /// Во время сохранения ничего не делает.
    fun reset() {
        if (_state.value.isSaving) return
        _state.value = ChangePasswordUiState()
    }
}
