package net.gallalio.arc.update

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import net.gallalio.arc.MainActivity
import net.gallalio.arc.await
import net.gallalio.arc.awaitText
import net.gallalio.arc.publish
import net.gallalio.arc.runAppTest
import net.gallalio.arc.startApp
import net.gallalio.arc.startHub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule val tmp = TemporaryFolder()
    private val apk = ByteArray(300_000) { (it % 251).toByte() }
    private val data get() = File(tmp.root, "data")

    private fun started(activity: MainActivity): Intent = shadowOf(activity).nextStartedActivity

    @Test
    fun aNewerVersionDownloadsVerifiesAndGoesToTheInstaller() = runAppTest {
        startHub(tmp.root).use { hub ->
            publish(data, "1.17", 17, apk)
            val activity = startApp(hub).get()
            shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
            awaitText("Version 1.17 available")
            awaitText("Notes for 1.17")
            onNodeWithText("Update").performClick()
            awaitText("Update ready")

            onNodeWithText("Allow installs").performClick()
            started(activity).run {
                assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, action)
                assertEquals("package:${activity.packageName}", dataString)
            }

            shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
            onNodeWithText("Allow installs").performClick()
            started(activity).run {
                assertEquals(Intent.ACTION_VIEW, action)
                assertEquals("application/vnd.android.package-archive", type)
                assertEquals("content://${activity.packageName}.fileprovider/updates/arc-1.17.apk", dataString)
                assertTrue(flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            }
            assertTrue(File(activity.cacheDir, "updates/arc-1.17.apk").readBytes().contentEquals(apk))
        }
    }

    @Test
    fun aPackageThatFailsItsChecksumIsRefusedAndTryAgainChecksAgain() = runAppTest {
        startHub(tmp.root).use { hub ->
            publish(data, "1.17", 17, apk, sha256 = "0".repeat(64))
            startApp(hub)
            awaitText("Version 1.17 available")
            onNodeWithText("Update").performClick()
            awaitText("Update check failed")
            awaitText("Checksum mismatch", substring = true)

            publish(data, "1.18", 18, apk)
            onNodeWithText("Try again").performClick()
            awaitText("Version 1.18 available")
        }
    }

    @Test
    fun theSameVersionShowsNoBannerAndSettingsUpdateNowRunsTheFlow() = runAppTest {
        startHub(tmp.root).use { hub ->
            val activity = startApp(hub).get()
            onNodeWithContentDescription("Settings").performClick()
            awaitText("Up to date.")
            assertTrue(onAllNodesWithText("available", substring = true).fetchSemanticsNodes().isEmpty())

            publish(data, "1.17", 17, apk)
            shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
            // Scrolling animates, so it runs on the clock.
            mainClock.autoAdvance = true
            onNodeWithText("Update now").performScrollTo()
            mainClock.autoAdvance = false
            onNodeWithText("Update now").performClick()
            awaitText("Downloaded and checksum verified.")
            await { shadowOf(activity).peekNextStartedActivity() != null }
            assertEquals("application/vnd.android.package-archive", started(activity).type)
        }
    }
}
