/*
 * Wraps another Settings so that string values are encrypted with Windows DPAPI, Base64-encoded
 * and tagged with PREFIX before being stored, while every other value type and operation passes
 * straight through to the delegate. putString encrypts and then encodes, getStringOrNull strips
 * the tag, decodes and decrypts, and getString turns its null into the caller's default. keys,
 * size, hasKey and remove see the delegate's raw entries, so a key holding an untagged or
 * unreadable string still counts as present even though string reads return null.
 */
package com.example.vpnservice.data.mobile

import com.russhwolf.settings.Settings
import com.sun.jna.platform.win32.Crypt32Util
import java.util.Base64

/** Settings wrapper that stores string values encrypted with Windows DPAPI. */
internal class DpapiSettings(private val delegate: Settings) : Settings {
    private companion object {
        // Marks values written through DPAPI; other stored strings are treated as absent
        const val PREFIX = "dpapi:"
    }

    override fun putString(key: String, value: String) {
        // The string's UTF-8 bytes are encrypted, and the ciphertext is Base64-encoded so the
        // binary result can be kept in a string-only store.
        val encoded = Crypt32Util.cryptProtectData(value.encodeToByteArray())
        val b64 = Base64.getEncoder().encodeToString(encoded)
        delegate.putString(key, PREFIX + b64)
    }

    override fun getString(key: String, defaultValue: String): String {
        return getStringOrNull(key) ?: defaultValue
    }

    override fun getStringOrNull(key: String): String? {
        val stored = delegate.getStringOrNull(key) ?: return null
        if (!stored.startsWith(PREFIX)) return null
        // Malformed Base64 or a failed DPAPI decryption throws, and runCatching turns that into
        // null, so callers see the key as unset rather than getting an exception.
        return runCatching {
            val raw = Base64.getDecoder().decode(stored.removePrefix(PREFIX))
            val decrypted = Crypt32Util.cryptUnprotectData(raw)
            decrypted.decodeToString()
        }.getOrNull()
    }

    override fun clear() = delegate.clear()
    override fun getBoolean(key: String, defaultValue: Boolean) = delegate.getBoolean(key, defaultValue)
    override fun getBooleanOrNull(key: String) = delegate.getBooleanOrNull(key)
    override fun getDouble(key: String, defaultValue: Double) = delegate.getDouble(key, defaultValue)
    override fun getDoubleOrNull(key: String) = delegate.getDoubleOrNull(key)
    override fun getFloat(key: String, defaultValue: Float) = delegate.getFloat(key, defaultValue)
    override fun getFloatOrNull(key: String) = delegate.getFloatOrNull(key)
    override fun getInt(key: String, defaultValue: Int) = delegate.getInt(key, defaultValue)
    override fun getIntOrNull(key: String) = delegate.getIntOrNull(key)
    override fun getLong(key: String, defaultValue: Long) = delegate.getLong(key, defaultValue)
    override fun getLongOrNull(key: String) = delegate.getLongOrNull(key)
    override fun hasKey(key: String) = delegate.hasKey(key)
    override fun putBoolean(key: String, value: Boolean) = delegate.putBoolean(key, value)
    override fun putDouble(key: String, value: Double) = delegate.putDouble(key, value)
    override fun putFloat(key: String, value: Float) = delegate.putFloat(key, value)
    override fun putInt(key: String, value: Int) = delegate.putInt(key, value)
    override fun putLong(key: String, value: Long) = delegate.putLong(key, value)
    override fun remove(key: String) = delegate.remove(key)
    override val keys: Set<String> get() = delegate.keys
    override val size: Int get() = delegate.size
}
