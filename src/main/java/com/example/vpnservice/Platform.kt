package com.example.vpnservice

/** The platform the library runs on. */
interface Platform {
    /** Human-readable name, such as "Java 17.0.2 on Linux". */
    val name: String
}

/**
 * The properties are read once, when the instance is built; a missing one prints as "null".
 */
private class JvmPlatform : Platform {
    override val name: String =
        "Java ${System.getProperty("java.version")} on ${System.getProperty("os.name")}"
}

/** The platform of this process. */
fun getPlatform(): Platform = JvmPlatform()
