/*
 * Writes messages and exceptions to standard output under a fixed prefix, and exceptions also
 * print their stack trace.
 */
package com.example.vpnservice.platform

object ErrorReporter {
    fun captureMessage(message: String, tags: Map<String, String> = emptyMap()) {
        // An empty tags map is printed as nothing instead of as "{}".
        println("[VPNService] $message ${tags.takeIf { it.isNotEmpty() } ?: ""}")
    }

    fun captureException(throwable: Throwable, tags: Map<String, String> = emptyMap()) {
        println("[VPNService] ${throwable.message} ${tags.takeIf { it.isNotEmpty() } ?: ""}")
        throwable.printStackTrace()
    }
}
