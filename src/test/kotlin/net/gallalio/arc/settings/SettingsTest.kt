/*
 * Edits settings through the UI and checks that they are stored and shape desktopUrl, including
 * percent-encoding of the password. It then checks that Apply makes the Mesh rescan with the new
 * host and port. The second test seeds legacy SharedPreferences next to a value already under a
 * new name, clears SecureStore's cached instance by reflection so that Settings opens storage
 * again, and checks the one-way migration.
 */
package net.gallalio.arc.settings

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import net.gallalio.arc.await
import net.gallalio.arc.awaitText
import net.gallalio.arc.runAppTest
import net.gallalio.arc.settings
import net.gallalio.arc.startApp
import net.gallalio.arc.startHub
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun editsAreStoredAndApplyRescansTheNewInventory() = runAppTest {
        startHub(tmp.root).use { hub ->
            startApp(hub)
            onNodeWithContentDescription("Settings").performClick()
            // The test expects this keystore notice to be shown in this environment.
            awaitText("This device's keystore rejected encrypted storage", substring = true)
            onNode(hasText("Host") and hasSetTextAction()).performTextReplacement("localhost")
            onNode(hasText("Desktop port") and hasSetTextAction()).performTextReplacement("6090")
            onNode(hasText("Desktop password") and hasSetTextAction()).performTextReplacement("pw")
            // The stored value is polled until the field's edit has been written.
            await { settings().hubHost == "localhost" }
            // The URL is built from host, port and the password fragment.
            assertEquals("http://localhost:6090/vnc.html?autoconnect=1&resize=scale&reconnect=1#password=pw", settings().desktopUrl)
            onNode(hasText("Desktop password") and hasSetTextAction()).performTextReplacement("50%&#x")
            await { settings().desktopPassword == "50%&#x" }
            // Each reserved character is percent-encoded: % becomes %25, & becomes %26, # becomes
            // %23 and x stays, giving 50%25%26%23x.
            assertEquals("http://localhost:6090/vnc.html?autoconnect=1&resize=scale&reconnect=1#password=50%25%26%23x", settings().desktopUrl)

            onNodeWithText("Apply and reconnect").performClick()
            onNodeWithContentDescription("Mesh").performClick()
            // The hub's header line now shows the new host.
            awaitText("localhost · Ubuntu 26.04 · always-on hub")
            // A Desktop row naming port 6090 is DOWN, as nothing in this test listens on that
            // port.
            await { onAllNodes(hasText("Desktop") and hasText(":6090") and hasText("DOWN")).fetchSemanticsNodes().size == 1 }
        }
    }

    @Test
    fun legacyValuesMoveToTheNewNamesOnceAndNeverOverAValueAlreadySet() {
        val app = RuntimeEnvironment.getApplication()
        // Clearing the private cached field makes the next Settings open storage afresh.
        fun reopen() = SecureStore::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(SecureStore, null)
        val legacy = app.getSharedPreferences("mesh_console_fallback", Context.MODE_PRIVATE)
        // commit() writes synchronously, so the values are in place before reopen.
        legacy.edit().putString("server_host", "legacy-hub.local").putString("vnc_port", "5901")
            .putString("vnc_pass", "old").commit()
        // desktop_password already has a value under the new name.
        app.getSharedPreferences("arc_local", Context.MODE_PRIVATE).edit().putString("desktop_password", "kept").commit()
        reopen()
        settings().run {
            assertEquals("legacy-hub.local", hubHost)
            assertEquals("5901", desktopPort)
            // The existing "kept" wins over the legacy "old".
            assertEquals("kept", desktopPassword)
        }

        // A later legacy value, written after the migration has already run.
        legacy.edit().putString("server_host", "newer-hub.local").commit()
        settings().hubHost = "mine.local"
        reopen()
        // Neither the newer legacy value nor the reopen overwrites the value set since the
        // migration.
        assertEquals("mine.local", settings().hubHost)
    }
}
