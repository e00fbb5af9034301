/*
 * Tests DesktopActivationManager, an object shared by all tests, against activation_stub.py on one
 * port chosen when the class loads. Only the first test starts the server process, so the second
 * test reaches no server and gets the connection error. The third test writes the manager's
 * preferences directly and removes them afterwards.
 */
package com.garrinia.desktop.core

import com.garrinia.desktop.connection.StandIn
import java.net.ServerSocket
import java.util.prefs.Preferences
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Preferences go to target/test-prefs (pom.xml); no test makes a valid token or key. */
class DesktopActivationManagerTest {
    companion object {
        // A free port, closed again: the stand-in listens on it only while a test runs it.
        private val port = ServerSocket(0).use { it.localPort }

        init {
            // The companion is initialised with the test class, so the URL property is set before
            // any test method runs.
            System.setProperty("garrinia.activation.url", "http://127.0.0.1:$port")
        }
    }

    @Test
    fun `the server's refusal returns its reason and the tier stays FREE`() = runBlocking {
        // The server listens on the shared port only inside this use block.
        StandIn("stubs/activation/activation_stub.py", "--port", "$port").use {
            assertEquals(ActivationResult.Error("Ключ активации не найден"), DesktopActivationManager.activateCode("pro-1234"))
            assertEquals(ActivationResult.Error("Пробный период для этого устройства недоступен"), DesktopActivationManager.requestTrialOtp("a@b.example"))
            assertEquals(ActivationResult.Error("Неверный код из письма"), DesktopActivationManager.verifyTrialOtp("a@b.example", "123456"))
            // Both the getter and the tier flow must stay FREE after the three refusals.
            assertEquals(DesktopUserTier.FREE, DesktopActivationManager.getUserTier())
            assertEquals(DesktopUserTier.FREE, DesktopActivationManager.currentTierFlow.value)
        }
    }

    @Test
    fun `an empty code and an e-mail without @ are refused before any request, and no server gives the connection error`() = runBlocking {
        // A blank code and an e-mail without @ return their errors without any request.
        assertEquals(ActivationResult.Error("Введите код активации"), DesktopActivationManager.activateCode("   "))
        assertEquals(ActivationResult.Error("Введите корректный E-mail"), DesktopActivationManager.requestTrialOtp("user.example"))
        // Nothing listens on the port here; the cast throws if the result is anything other than
        // an Error.
        val unreachable = DesktopActivationManager.activateCode("PRO-1234") as ActivationResult.Error
        assertTrue(unreachable.message.startsWith("Ошибка связи с сервером активации"), unreachable.message)
    }

    @Test
    fun `a saved code whose token does not match reads as FREE`() {
        // The preference node of the manager's package, which the manager also reads.
        val prefs = Preferences.userNodeForPackage(DesktopActivationManager::class.java)
        prefs.put("activation_code", "PRO-1234")
        prefs.put("offline_token", "not-the-token")
        // A saved PRO_PLUS tier does not count when the token does not match the code.
        prefs.put("user_tier", DesktopUserTier.PRO_PLUS.name)
        try {
            assertFalse(DesktopActivationManager.isProActivated())
            assertEquals(DesktopUserTier.FREE, DesktopActivationManager.getUserTier())
        } finally {
            // The keys are removed even if an assertion fails, so later runs start with no saved
            // activation.
            listOf("activation_code", "offline_token", "user_tier").forEach(prefs::remove)
        }
    }
}
