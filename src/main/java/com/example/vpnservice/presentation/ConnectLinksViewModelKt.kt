@file:JvmName("ConnectLinksViewModelKt")

package com.example.vpnservice.presentation

/**
 * Descarta as entradas cujo link é nulo ou em branco; mapa nulo vira mapa vazio.
 */
internal fun Map<String, String?>?.nonNullValues(): Map<String, String> {
    if (this == null) return emptyMap()
    return buildMap {
        for ((client, link) in this@nonNullValues) {
            // Blank links are dropped, so the client is absent from the map rather than mapped to
            // an empty link.
            if (!link.isNullOrBlank()) put(client, link)
        }
    }
}
