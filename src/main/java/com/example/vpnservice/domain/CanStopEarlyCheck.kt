package com.example.vpnservice.domain

import kotlin.jvm.internal.Ref

/** True when we have enough results and can stop. */
fun interface CanStopEarlyCheck {
    /**
     * Read-only check; it takes no arguments and reads the shared test state on each call.
     */
    operator fun invoke(): Boolean
}

/** Early-stop check bound to the current test state. */
class CanStopEarlyCheckImpl(
    private val stopOnceWorking: Boolean,
    private val working: Ref.IntRef,
    private val preferRecommended: Boolean,
    private val recommendedWorking: Ref.BooleanRef,
    private val ordered: List<Int>,
    private val nodes: List<ProxyNode>,
    private val tested: Set<Int>,
    private val tcpFailedSet: Set<Int>,
    private val stopAfterWorking: Int?
) : CanStopEarlyCheck {

    /**
     * Holds references to the mutable counters and sets rather than copies, so each call sees the
     * latest progress.
     */
    override fun invoke(): Boolean =
        TestServersUseCase.testAllInParallelCanStopEarly(
            stopOnceWorking,
            working,
            preferRecommended,
            recommendedWorking,
            ordered,
            nodes,
            tested,
            tcpFailedSet,
            stopAfterWorking
        )
}
