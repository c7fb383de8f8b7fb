package com.example.vpnservice.data

import com.russhwolf.settings.PropertiesSettings
import com.russhwolf.settings.Settings
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap

/**
 * [Settings] kept in one properties file per store name, in a folder under `%APPDATA%`, or
 * under the user's home where that variable is unset. Every change is written to the file at
 * once, so a restarted process reads back what it wrote. One instance serves each file per
 * process, so two callers of the same store never overwrite each other's changes.
 */
class FileSettings private constructor(
    private val file: File,
    private val properties: Properties,
) : Settings by PropertiesSettings(properties, { save(file, it) }) {

    /** Hands out the store of a name; a null name is the shared store. */
    object Factory : Settings.Factory {
        /**
         * A null name and "shared" give the same instance.
         */
        override fun create(name: String?): Settings = FileSettings.create(name ?: "shared")
    }

    companion object {
        /**
         * Keyed by store name, so each file has a single Properties in this process.
         */
        private val open = ConcurrentHashMap<String, FileSettings>()

        /** The store [name], loaded from its file on first use in this process. */
        fun create(name: String): FileSettings = open.computeIfAbsent(name) {
            // The folder is resolved when a store is first opened. Changing APPDATA or user.home
            // later does not move an open store.
            val file = File(folder(), "$name.properties")
            val properties = Properties()
            // With no file yet the store starts empty; the file is created by the first change.
            if (file.isFile) file.inputStream().use(properties::load)
            FileSettings(file, properties)
        }

        /** `%APPDATA%\vpnservice`, else `~/.vpnservice`; read on each call. */
        private fun folder(): File = System.getenv("APPDATA")?.takeIf { it.isNotBlank() }
            ?.let { File(it, "vpnservice") }
            ?: File(System.getProperty("user.home"), ".vpnservice")

        /**
         * Writes a temporary file beside [file] and moves it over, so a crash mid-write leaves
         * the previous content readable.
         */
        private fun save(file: File, properties: Properties) = synchronized(properties) {
            // The folder may not exist before the first save.
            file.parentFile.mkdirs()
            // Each store has a fixed temp name. The lock on properties keeps two saves of one
            // store from writing it at once.
            val temp = File(file.parentFile, file.name + ".tmp")
            temp.outputStream().use { properties.store(it, null) }
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }
    }
}
