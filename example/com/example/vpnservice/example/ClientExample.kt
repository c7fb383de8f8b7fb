package com.example.vpnservice.example

import com.example.vpnservice.di.AppContainer
import com.example.vpnservice.presentation.AccountEvent
import com.example.vpnservice.presentation.SubscriptionStatus
import kotlin.system.exitProcess
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Plays the app's part through [AppContainer] against the mobile API that SPEEDFIX_API_URL names:
 * registers (or logs in when the name is taken), reads the account, asks for the trial, loads the
 * server list and tests the servers by TCP, printing what comes back.
 *
 * Arguments: `[username] [password]`, by default `example_user` and `example123`.
 */
fun main(args: Array<String>) {
    // runBlocking holds main until every step has printed, so exitProcess runs only after the last
    // step.
    runBlocking { playTheApp(args) }
    // The view models' dispatcher and the HTTP client keep threads alive; the example is done.
    exitProcess(0)
}

private suspend fun playTheApp(args: Array<String>) {
    // A missing argument falls back to its default, so both may be left out.
    val username = args.getOrElse(0) { "example_user" }
    val password = args.getOrElse(1) { "example123" }
    println("API: ${System.getenv("SPEEDFIX_API_URL") ?: "(SPEEDFIX_API_URL is unset: the built-in address)"}")

    val auth = AppContainer.createAuthViewModel()
    auth.register(username, password, reflink = null, promocode = null)
    var authState = auth.state.first { !it.isSubmitting }
    // Only REGISTRATION_FAILED is taken as a name in use. Any other error skips the login and goes
    // on to the sign-in check.
    if (authState.error?.code == "REGISTRATION_FAILED") {
        println("Register: ${username} is taken; logging in")
        auth.login(username, password)
        authState = auth.state.first { !it.isSubmitting }
    }
    println("Signed in: ${AppContainer.authSession.isLoggedIn} ${authState.error ?: authState.fieldErrors}")
    // Every later step needs a session, so the example stops here with exit code 1.
    if (!AppContainer.authSession.isLoggedIn) exitProcess(1)

    val account = AppContainer.createAccountViewModel()
    account.refresh(force = true)
    val overview = account.state.first { !it.isLoading }
    println("Account: ${overview.account}")
    println("Plans: ${overview.plans}")

    account.activateTrial()
    // This waits for one event, for at most 10 s. On a timeout, event is null and the else branch
    // prints "Trial: null".
    when (val event = withTimeoutOrNull(10_000) { account.events.first() }) {
        is AccountEvent.TrialActivated -> println("Trial: ${event.message}")
        is AccountEvent.ActionFailed -> println("Trial refused: ${event.error.code} ${event.error.message}")
        else -> println("Trial: $event")
    }
    // The account is read again so that the subscription printed includes the trial.
    account.refresh(force = true)
    account.state.first { !it.isLoading }
    println("Subscription: ${account.state.value.subscription}")

    val servers = AppContainer.createSubscriptionViewModel()
    servers.loadSubscription()
    val loaded = servers.state.first { !it.isLoading }
    println("Servers (${loaded.status}): ${loaded.servers}")
    if (loaded.locked) println("Locked, names only: ${loaded.lockedServerNames}")

    // Servers are tested only when the list loaded; a locked list or a failed load is not tested.
    if (loaded.status is SubscriptionStatus.Loaded) {
        servers.testAllServers(includeProxyTest = false, proxyTester = null)
        val tested = servers.state.first { !it.isTestingServers }
        // zip pairs names and results by position and stops at the shorter list.
        tested.servers.zip(tested.serverTests).forEach { (name, test) ->
            println("TCP $name: ${test.status} ${test.tcpPingMs?.let { "$it ms" } ?: test.error.orEmpty()}")
        }
    }
}
