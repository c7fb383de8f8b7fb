package com.example.vpnservice.presentation

/**
 * Проверка нового пароля:
 * 6–64 символа, без пробелов и бэктика `.
 */
object NewPasswordPolicy {
    const val MIN_LENGTH = 6
    const val MAX_LENGTH = 64

    /** Причина проблемы или null, если пароль годится. */
    fun problem(password: String): NewPasswordProblem? = when {
        // Length counts UTF-16 chars, so one emoji may count as two.
        password.length < MIN_LENGTH -> NewPasswordProblem.TOO_SHORT
        password.length > MAX_LENGTH -> NewPasswordProblem.TOO_LONG
        // Rejects any whitespace, including tabs and newlines, plus the backtick anywhere in the
        // string.
        password.any { it.isWhitespace() } || '`' in password -> NewPasswordProblem.BAD_CHARACTERS
        else -> null
    }

    /** Можно ли отправить смену пароля. */
    fun canSubmit(current: String, new: String, repeat: String): Boolean =
        current.isNotEmpty() &&
            problem(new) == null &&
            new == repeat
}
