package com.example.vpnservice.presentation

/** Проблема нового пароля. */
enum class NewPasswordProblem { TOO_SHORT, TOO_LONG, BAD_CHARACTERS }
