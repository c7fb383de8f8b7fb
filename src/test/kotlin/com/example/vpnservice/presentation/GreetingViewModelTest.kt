/*
 * Backs GreetingViewModel with a repository that numbers each call, so the text shows how many
 * times it was asked.
 */
package com.example.vpnservice.presentation

import com.example.vpnservice.domain.GetGreetingUseCase
import com.example.vpnservice.domain.GreetingMessage
import com.example.vpnservice.domain.GreetingRepository
import kotlin.test.Test
import kotlin.test.assertEquals

class GreetingViewModelTest {
    @Test
    fun `the load intent fills the state with the repository's greeting, fresh on every load`() {
        var calls = 0
        val repository = object : GreetingRepository {
            override fun getGreeting() = GreetingMessage("Hello #${++calls}")
        }
        val viewModel = GreetingViewModel(GetGreetingUseCase(repository))

        viewModel.dispatch(GreetingIntent.Load)
        assertEquals(GreetingState(text = "Hello #1", isLoaded = true), viewModel.stateFlow.value)

        // loadAndGetText asks the repository again instead of reusing the state, hence #2.
        assertEquals("Hello #2", viewModel.loadAndGetText())
    }
}
