package com.example.vpnservice.domain

/** Source of vpn server nodes. */
interface ServerSource {
    /**
     * Fetches a fresh snapshot; callers fall back to cached() when absent.
     */
    suspend fun load(): LoadedServers

    /** Previous snapshot if anything has it; null otherwise. */
    suspend fun cached(): LoadedServers? = null
}
