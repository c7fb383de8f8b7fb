package com.example.vpnservice.presentation

/**
 * Validação local das credenciais dos formulários de login e registro.
 */
object CredentialsPolicy {

    /** Login: só checa o tamanho (3..64 após trim) e se a senha não está vazia. */
    fun validateLogin(login: String, password: String): Map<AuthField, AuthValidationError> =
        buildMap {
            // Only the login is trimmed; the password is checked as typed, and any non-empty
            // password passes here.
            if (login.trim().length !in 3..64) put(AuthField.LOGIN, AuthValidationError.LOGIN_LENGTH)
            if (password.isEmpty()) put(AuthField.PASSWORD, AuthValidationError.PASSWORD_TOO_SHORT)
        }

    /** Registro: formato do usuário, regras da senha e formato de reflink/promocode quando informados. */
    fun validateRegistration(
        username: String,
        password: String,
        reflink: String?,
        promocode: String?,
    ): Map<AuthField, AuthValidationError> = buildMap {
        // The username is trimmed before matching and must be ASCII letters, digits or underscore.
        if (!USERNAME.matches(username.trim())) put(AuthField.USERNAME, AuthValidationError.USERNAME_FORMAT)
        passwordError(password)?.let { put(AuthField.PASSWORD, it) }
        // A blank reflink counts as not provided and never produces an error.
        if (!reflink.isNullOrBlank() && !REFLINK.matches(reflink.trim())) {
            put(AuthField.REFLINK, AuthValidationError.REFLINK_FORMAT)
        }
        if (!promocode.isNullOrBlank() && !PROMOCODE.matches(promocode.trim())) {
            put(AuthField.PROMOCODE, AuthValidationError.PROMOCODE_FORMAT)
        }
    }

    /**
     * Primeira falha da senha, na ordem: curta, longa, sem letra ou dígito. `null` = senha válida.
     * Regra: ≥8 chars, ≤ 72 **bytes UTF-8** (medido em bytes — não em UTF-16 units), e conter ao
     * menos uma letra (unicode) e um dígito.
     */
    fun passwordError(password: String): AuthValidationError? = when {
        password.length < PASSWORD_MIN_CHARS -> AuthValidationError.PASSWORD_TOO_SHORT
        // Bytes, not chars: 40 copies of "é" are 40 chars but 80 UTF-8 bytes, so they exceed 72.
        password.encodeToByteArray().size > PASSWORD_MAX_BYTES -> AuthValidationError.PASSWORD_TOO_LONG
        // Letter and digit are Unicode-aware, so non-Latin letters and digits also satisfy the
        // rule.
        !password.any { it.isLetter() } || !password.any { it.isDigit() } ->
            AuthValidationError.PASSWORD_NEEDS_LETTER_AND_DIGIT
        else -> null
    }

    private val USERNAME = Regex("^[a-zA-Z0-9_]{3,20}$")
    private val REFLINK = Regex("^[A-Za-z0-9_-]{1,64}$")
    private val PROMOCODE = Regex("^[A-Za-z0-9_-]{1,32}$")
    private const val PASSWORD_MIN_CHARS = 8
    private const val PASSWORD_MAX_BYTES = 72
}
