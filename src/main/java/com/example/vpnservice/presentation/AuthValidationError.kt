package com.example.vpnservice.presentation

/** Ошибки валидации полей формы. */
enum class AuthValidationError {
    /** Недопустимая длина логина. */
    LOGIN_LENGTH,
    /** Недопустимый формат ника. */
    USERNAME_FORMAT,
    /** Пароль слишком короткий. */
    PASSWORD_TOO_SHORT,
    /** Пароль слишком длинный. */
    PASSWORD_TOO_LONG,
    /** Пароль без буквы или без цифры. */
    PASSWORD_NEEDS_LETTER_AND_DIGIT,
    /** Недопустимый формат реферального кода. */
    REFLINK_FORMAT,
    /** Недопустимый формат промокода. */
    PROMOCODE_FORMAT,
}
