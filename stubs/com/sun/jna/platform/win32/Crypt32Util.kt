// A stand-in of JNA's Crypt32Util (Windows DPAPI) for tests and runs on machines without Windows.
// It protects data for the current user on this machine, as DPAPI does, with AES-GCM under a key
// derived from the machine id and the user's name and home folder; only the calls of
// DpapiSettings are here.
package com.sun.jna.platform.win32

import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object Crypt32Util {
    private const val IV_BYTES = 12
    private const val TAG_BITS = 128

    /** The key of this user on this machine: the same on every run, different for others. */
    private val key: SecretKeySpec by lazy {
        val machineId = listOf("/etc/machine-id", "/var/lib/dbus/machine-id")
            .map(::File)
            .firstOrNull { it.canRead() }
            ?.readText()?.trim()
            .orEmpty()
        val owner = "$machineId\n${System.getProperty("user.name")}\n${System.getProperty("user.home")}"
        SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(owner.encodeToByteArray()), "AES")
    }

    /** Encrypts [data]; the result is the random IV followed by the ciphertext and its tag. */
    @JvmStatic
    fun cryptProtectData(data: ByteArray): ByteArray {
        val iv = ByteArray(IV_BYTES).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
        return iv + cipher.doFinal(data)
    }

    /** Decrypts what [cryptProtectData] gave; throws when [data] was protected elsewhere or altered. */
    @JvmStatic
    fun cryptUnprotectData(data: ByteArray): ByteArray {
        // Bad input throws IllegalArgumentException or AEADBadTagException here, where JNA throws
        // Win32Exception.
        require(data.size > IV_BYTES) { "not a protected blob" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, data, 0, IV_BYTES))
        return cipher.doFinal(data, IV_BYTES, data.size - IV_BYTES)
    }
}
