package com.example.vpnservice.presentation

/** Поле формы, к которому привязана ошибка валидации. */
enum class AuthField { LOGIN, USERNAME, PASSWORD, REFLINK, PROMOCODE }
