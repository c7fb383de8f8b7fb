/*
 * Tests CredentialsPolicy and NewPasswordPolicy directly, and also through the auth and
 * change-password view models from AppContainer. The view model calls run on Dispatchers.Main, and
 * their state is read afterwards. Each view model is cleared in finally, so a failing assertion
 * still releases it.
 */
package com.example.vpnservice.presentation

import com.example.vpnservice.di.AppContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The local checks of the sign-in, registration and change-password forms. */
class FormPolicyTest {
    @Test
    fun `a registration form with a bad username, password and promo code is rejected field by field`() {
        val viewModel = AppContainer.createAuthViewModel()
        try {
            runBlocking(Dispatchers.Main) {
                // reflink is blank but gets no error, so the expected map names only the three bad
                // fields.
                viewModel.register(username = "ab", password = "onlyletters", reflink = "  ", promocode = "no spaces")
            }

            assertEquals(
                AuthUiState(
                    fieldErrors = mapOf(
                        AuthField.USERNAME to AuthValidationError.USERNAME_FORMAT,
                        AuthField.PASSWORD to AuthValidationError.PASSWORD_NEEDS_LETTER_AND_DIGIT,
                        AuthField.PROMOCODE to AuthValidationError.PROMOCODE_FORMAT,
                    ),
                ),
                viewModel.state.value,
            )
        } finally {
            viewModel.clear()
        }
    }

    @Test
    fun `password rules count UTF-8 bytes and take the first failure in order`() {
        // 36 × "é" + "1" is 37 chars but 73 bytes.
        assertEquals(AuthValidationError.PASSWORD_TOO_LONG, CredentialsPolicy.passwordError("é".repeat(36) + "1"))
        // 35 × "é" + "1" is 71 bytes and passes, so the byte limit sits at 71 or 72.
        assertEquals(null, CredentialsPolicy.passwordError("é".repeat(35) + "1"))
        assertEquals(AuthValidationError.PASSWORD_TOO_SHORT, CredentialsPolicy.passwordError("abc"))
        // Cyrillic letters count as letters for the letter-and-digit rule.
        assertEquals(null, CredentialsPolicy.passwordError("пароль123"))
    }

    @Test
    fun `sign-in trims the login but takes the password as typed`() {
        // The padded login trims to bob, and a single space passes as the password while an empty
        // one is too short.
        assertEquals(emptyMap(), CredentialsPolicy.validateLogin("  bob  ", " "))
        // " bo " trims to bo, which is too short, and both field errors are reported together.
        assertEquals(
            mapOf(AuthField.LOGIN to AuthValidationError.LOGIN_LENGTH, AuthField.PASSWORD to AuthValidationError.PASSWORD_TOO_SHORT),
            CredentialsPolicy.validateLogin(" bo ", ""),
        )
    }

    @Test
    fun `a new password with a backtick, or a repeat that differs, is not sent`() {
        val viewModel = AppContainer.createChangePasswordViewModel()
        try {
            runBlocking(Dispatchers.Main) {
                viewModel.submit(current = "old", new = "pass`word", repeat = "pass`word", signOutOtherDevices = false)
                viewModel.submit(current = "old", new = "secret1", repeat = "secret2", signOutOtherDevices = false)
            }

            // Neither submit changed the state, because both fail the local checks before anything
            // is sent.
            assertEquals(ChangePasswordUiState(), viewModel.state.value)
        } finally {
            viewModel.clear()
        }
        assertEquals(NewPasswordProblem.BAD_CHARACTERS, NewPasswordPolicy.problem("pass\tword"))
        // Matching new passwords still can't be submitted while the current password is empty.
        assertFalse(NewPasswordPolicy.canSubmit("", "secret1", "secret1"))
        assertTrue(NewPasswordPolicy.canSubmit("old", "secret1", "secret1"))
    }

    @Test
    fun `new password length is bounded on both sides`() {
        // Five characters is too short, and 64 is the longest length accepted.
        assertEquals(NewPasswordProblem.TOO_SHORT, NewPasswordPolicy.problem("12345"))
        assertEquals(null, NewPasswordPolicy.problem("x".repeat(64)))
        assertEquals(NewPasswordProblem.TOO_LONG, NewPasswordPolicy.problem("x".repeat(65)))
    }
}
