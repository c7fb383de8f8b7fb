// A stand-in of JNA's Advapi32Util (the Windows registry) for tests and runs on machines without
// Windows. It answers the few HKEY_LOCAL_MACHINE values that MobilePlatform_jvm.kt reads from this
// machine's own sources: the firmware strings of /sys/class/dmi/id and the machine id. A value that
// has no source here is missing, as an absent registry value is on Windows.
package com.sun.jna.platform.win32

import java.io.File

object Advapi32Util {
    /** Registry value name to the file of this machine that holds the same fact. */
    private val SOURCES = mapOf(
        "SystemManufacturer" to "/sys/class/dmi/id/sys_vendor",
        "SystemProductName" to "/sys/class/dmi/id/product_name",
        "SystemFamily" to "/sys/class/dmi/id/product_family",
        "MachineGuid" to "/etc/machine-id",
    )

    /** Reads the string value [value] under [key]; throws when this machine has no such value. */
    @JvmStatic
    fun registryGetStringValue(root: WinReg.HKEY, key: String, value: String): String {
        // Only the value name picks the file; key is ignored here, unlike JNA, which reads under
        // it.
        val file = SOURCES[value]?.let(::File)?.takeIf { root == WinReg.HKEY_LOCAL_MACHINE && it.canRead() }
            ?: throw NoSuchElementException("no registry value $key\\$value on this machine")
        val text = file.readText().trim()
        // The Windows MachineGuid has the 8-4-4-4-12 form; a 32-digit machine id is given the same.
        return if (value == "MachineGuid" && text.length == 32) {
            listOf(0..7, 8..11, 12..15, 16..19, 20..31).joinToString("-") { text.substring(it) }
        } else {
            text
        }
    }
}
