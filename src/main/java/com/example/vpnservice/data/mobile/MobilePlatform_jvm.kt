/*
 * Builds Windows settings stores and client diagnostics from the registry, environment and JVM
 * properties. Session and quality stores wrap file settings in DpapiSettings, while device
 * settings stay plain. Registry reads run inside runCatching, so failures become null and each
 * function falls back to a default instead of throwing.
 */
package com.example.vpnservice.data.mobile

import com.example.vpnservice.data.FileSettings
import com.russhwolf.settings.Settings
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import java.util.UUID

fun createSecureSettings(): Settings = DpapiSettings(FileSettings.create("session"))

fun createQualityReportSettings(): Settings =
    DpapiSettings(FileSettings.create("quality"))

// Stored without DPAPI protection.
fun createDeviceSettings(): Settings = FileSettings.create("device")

/** Platform info for this Windows client. */
fun currentClientPlatformInfo(): ClientPlatformInfo {
    // Example: version 2.1 with versionCode 45 gives "2.1 (45)"; without a code just "2.1";
    // without a version the result is null even when a code exists.
    val appVersion = System.getProperty("speedfix.version")
        ?.let { version ->
            System.getProperty("speedfix.versionCode")?.let { code -> "$version ($code)" } ?: version
        }
    val device = windowsModel() ?: "Windows PC (${windowsComputerName()})"
    return ClientPlatformInfo(
        "windows",
        appVersion,
        device,
    )
}

/** Windows release name ("10" or "11", plus the display version when known). */
fun windowsReleaseName(): String {
    val build = registryString(CURRENT_VERSION_KEY, "CurrentBuild")
        ?.toIntOrNull()
    // Builds 22000 and up report "11"; a missing or non-numeric build defaults to "10".
    val baseRelease =
        if (build != null && build >= 22000) "11" else "10"
    // The display version is appended only when present, e.g. build 22631 with 23H2 gives "11
    // 23H2".
    return listOfNotNull(
        baseRelease,
        registryString(CURRENT_VERSION_KEY, "DisplayVersion"),
    ).joinToString(" ")
}

/**
 * Manufacturer/model from firmware strings only. Returns null rather than a
 * generic OEM placeholder so callers can fall back to the computer name.
 */
fun windowsModel(): String? {
    val biosKey = "HARDWARE\\DESCRIPTION\\System\\BIOS"
    val manufacturer = registryString(biosKey, "SystemManufacturer")
    // SystemFamily is preferred; if it is missing or noisy, SystemProductName is used, and that is
    // checked again below.
    val model = registryString(biosKey, "SystemFamily")
        ?.takeIf(::isUsefulName)
        ?: registryString(biosKey, "SystemProductName")
    return listOf(
        manufacturer?.takeIf(::isUsefulName),
        model?.takeIf(::isUsefulName),
    )
        .filterNotNull()
        .joinToString(" ")
        // Keep diagnostics ASCII.
        .filter { it.code in 32..126 }
        .trim()
        .ifBlank { null }
}

private fun isUsefulName(value: String): Boolean {
    val normalized = value.trim().lowercase()
    return normalized.isNotEmpty() &&
        OEM_NAME_NOISE.none { noise -> normalized.contains(noise) }
}

private fun registryString(key: String, name: String): String? =
    runCatching {
        Advapi32Util.registryGetStringValue(
            WinReg.HKEY_LOCAL_MACHINE,
            key,
            name,
        )?.trim()?.takeIf(String::isNotEmpty)
    }.getOrNull()

private const val CURRENT_VERSION_KEY =
    "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion"

fun windowsOsName(): String = "Windows"

fun windowsOsVersion(): String =
    runCatching {
        Advapi32Util.registryGetStringValue(
            WinReg.HKEY_LOCAL_MACHINE, CURRENT_VERSION_KEY, "CurrentBuild"
        )
    }.getOrNull()?.let { build ->
        val osVersion = System.getProperty("os.version") ?: ""
        // Example: os.version "10.0" and build "19045" give "10.0.19045"; if os.version already
        // ends with the build it is kept as is.
        if (osVersion.endsWith(build)) osVersion else "$osVersion.$build"
    } ?: System.getProperty("os.version") ?: ""

// Keep diagnostics text ASCII-safe for downstream sanitizers.
fun windowsComputerName(): String =
    (System.getenv("COMPUTERNAME") ?: "PC")
        .filter { it.code in 32..126 }
        .ifBlank { "PC" }

/**
 * Returns MachineGuid when readable; otherwise each call returns a fresh random UUID, so the value
 * is not stable when the registry read fails.
 */
fun windowsHwidSource(): String =
    runCatching {
        Advapi32Util.registryGetStringValue(
            WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE\\Microsoft\\Cryptography", "MachineGuid"
        )
    }.getOrNull() ?: UUID.randomUUID().toString()

/**
 * These are lowercase substrings, and isUsefulName lowercases the value first, so any match
 * rejects the name regardless of case.
 */
private val OEM_NAME_NOISE = listOf(
    "o.e.m",
    "oem",
    "system product",
    "system manufacturer",
    "default string",
    "not applicable",
)
