package com.example.vpnservice.domain

/** Server load class, parsed from a name's marker emoji: 🟢 low, 🟡/🟠 medium, 🔴 high. */
enum class ServerLoad { Low, Medium, High }
