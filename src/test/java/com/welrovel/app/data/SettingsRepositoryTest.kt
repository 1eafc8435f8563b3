/*
 * Exercises SettingsRepository's PIN handling on the Robolectric application context. setPin
 * stores a hash that verifyPin accepts only for the same digits; a parent PIN set for an account
 * also unlocks until synchronizeParentPins receives a list without that account, while the device
 * PIN keeps working. A settings object built by hand with a salted SHA-256 hash is still accepted,
 * and needsPinUpgrade reports it.
 */
package com.welrovel.app.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.security.MessageDigest
import java.util.Base64
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsRepositoryTest {
    private val repo = SettingsRepository(ApplicationProvider.getApplicationContext<Application>())

    /** The device PIN and the parent PINs are stored hashed and checked; unbound accounts lose theirs. */
    @Test
    fun pinIsStoredAndChecked() = runBlocking {
        repo.setPin("246810")
        var settings = repo.settings.first()
        assertTrue(repo.verifyPin("246810", settings))
        assertFalse(repo.verifyPin("135790", settings))
        // The stored hash must not contain the plain digits, and a freshly set PIN must not be
        // flagged for upgrade.
        assertFalse(settings.pinHash.contains("246810") || repo.needsPinUpgrade(settings))

        repo.setParentPin("account-1", "111222")
        assertTrue(repo.verifyPin("111222", repo.settings.first()))
        // The list names only account-2, so account-1's parent PIN is dropped.
        repo.synchronizeParentPins(listOf("account-2"))
        settings = repo.settings.first()
        assertFalse(repo.verifyPin("111222", settings))
        assertTrue(repo.verifyPin("246810", settings))
    }

    @Test
    fun legacySha256PinStillOpensAndAsksForAnUpgrade() {
        val salt = ByteArray(16) { it.toByte() }
        // The legacy layout is SHA-256 over the salt bytes followed by the PIN bytes, each
        // Base64-encoded, and verifyPin must accept exactly that layout.
        val digest = MessageDigest.getInstance("SHA-256").apply { update(salt) }.digest("246810".toByteArray())
        val encoder = Base64.getEncoder()
        val legacy = AppSettings(pinHash = encoder.encodeToString(digest), pinSalt = encoder.encodeToString(salt))
        assertTrue(repo.verifyPin("246810", legacy))
        assertFalse(repo.verifyPin("246811", legacy))
        assertTrue(repo.needsPinUpgrade(legacy))
    }
}
