/*
 * Checks for and runs a strong-biometric parent check, with results delivered through callbacks on
 * the main executor. canAuthenticate reports whether strong biometrics are usable right now.
 * prompt builds the dialog with translated text and a PIN button, and passes on only those errors
 * the user did not cause.
 */
package com.welrovel.app.util

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.welrovel.app.i18n.I18n

object BiometricHelper {
    fun canAuthenticate(context: Context): Boolean {
        val manager = BiometricManager.from(context)
        val result = manager.canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_STRONG
        )
        // Any other status, such as no hardware or nothing enrolled, counts as unavailable.
        return result == BiometricManager.BIOMETRIC_SUCCESS
    }

    fun prompt(
        activity: FragmentActivity,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        val executor = ContextCompat.getMainExecutor(activity)
        val biometricPrompt = BiometricPrompt(
            activity,
            executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    onSuccess()
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    // A user cancel or a tap on the PIN button calls neither callback, so only
                    // other errors reach onError.
                    if (errorCode != BiometricPrompt.ERROR_USER_CANCELED &&
                        errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON
                    ) {
                        onError(errString.toString())
                    }
                }
            }
        )

        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(I18n.t("家长验证"))
            .setSubtitle(I18n.t("用指纹或面容验证，或改用 PIN"))
            .setNegativeButtonText(I18n.t("使用 PIN"))
            .setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_STRONG
            )
            .build()

        // If authenticate throws, the exception is swallowed and onError receives a fixed
        // translated message.
        runCatching { biometricPrompt.authenticate(promptInfo) }
            .onFailure { onError(I18n.t("当前设备无法使用生物识别")) }
    }
}
