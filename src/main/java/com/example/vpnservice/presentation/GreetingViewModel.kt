package com.example.vpnservice.presentation

import com.example.vpnservice.domain.GetGreetingUseCase
import com.example.vpnservice.presentation.flow.CommonStateFlow
import com.example.vpnservice.presentation.flow.asCommonStateFlow

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * ViewModel приветствия. Работает «по интенту»: UI шлёт интенты через dispatch().
 */
class GreetingViewModel(
    private val getGreetingUseCase: GetGreetingUseCase // внедрение через конструктор
) {
    /**
     * Starts as empty text with isLoaded false until the first load().
     */
    private val _state = MutableStateFlow(GreetingState())
    val state: StateFlow<GreetingState> = _state

    /** Платформо-агностичный поток состояния. */
    val stateFlow: CommonStateFlow<GreetingState> = _state.asCommonStateFlow()

    /** Единая точка входа интентов. */
    fun dispatch(intent: GreetingIntent) {
        when (intent) {
            GreetingIntent.Load -> load()
        }
    }

    /** Загружает приветствие и обновляет состояние. */
    fun load() {
        // Runs synchronously on the caller's thread; a failing use case leaves the state
        // untouched.
        val greeting = getGreetingUseCase()
        // Replaces the whole state, so reloading always yields isLoaded true with fresh text.
        _state.value = GreetingState(text = greeting.text, isLoaded = true)
    }

    /** Текущий текст без триггера загрузки. */
    fun currentText(): String = _state.value.text

    /** Загружает приветствие и сразу возвращает его текст. */
    fun loadAndGetText(): String {
        // Returns the text just written, since load() sets the state before returning.
        load()
        return _state.value.text
    }
}
