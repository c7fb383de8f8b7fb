package com.example.vpnservice.presentation

/**
 * In-memory store for values, scoped by session id.
 *
 * A hit is valid only if its recorded session id matches the current one;
 * with no current session, [get] returns null and [set] does nothing.
 *
 * Keys are typed ([Key]) — passing the wrong value type fails at compile time.
 */
class SectionCache(private val currentSessionId: () -> String?) {
    class Key<T>(val name: String)

    private class Entry(val sessionId: String, val value: Any)

    private val entries = mutableMapOf<String, Entry>()

    fun <T> get(key: Key<T>): T? {
        val sessionId = currentSessionId() ?: return null
        val entry = entries[key.name] ?: return null
        /**
         * An entry written under another session reads as a miss but stays in the map until
         * overwritten.
         */
        if (entry.sessionId != sessionId) return null
        @Suppress("UNCHECKED_CAST")
        return entry.value as T
    }

    /**
     * Values are non-null, so a null from get always means a miss.
     */
    fun <T : Any> set(key: Key<T>, value: T) {
        val sessionId = currentSessionId() ?: return
        entries[key.name] = Entry(sessionId, value)
    }
}
