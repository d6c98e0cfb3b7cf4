/*
 * Tests the Desktop and web workspaces. ZoomRecordingWebView replaces the WebView's zoom methods
 * so the zoom buttons' effect can be read back. The first test follows the desktop WebView through
 * its load URL, zooming, back presses with and without history, and a reload after the settings
 * change. The second checks a web workspace's readings and the VIEW intent it starts for the hub's
 * page.
 */
package net.gallalio.arc.console

import android.content.Intent
import android.webkit.WebView
import androidx.compose.ui.test.ComposeUiTest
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
import net.gallalio.arc.startApp
import net.gallalio.arc.startHub
import net.gallalio.arc.webViews
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Records the zoom steps that reach a WebView. */
@Implements(WebView::class)
class ZoomRecordingWebView : ShadowWebView() {
    /**
     * Steps are appended in call order on the shadow of one WebView and read back through
     * Shadow.extract.
     */
    val zooms = mutableListOf<String>()

    @Implementation
    fun zoomIn(): Boolean = zooms.add("in")

    @Implementation
    fun zoomOut(): Boolean = zooms.add("out")
}

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ConsoleTest {
    @get:Rule val tmp = TemporaryFolder()

    /** Leaves the Desktop and comes back, as a user would; the console is kept alive meanwhile. */
    private fun ComposeUiTest.revisitDesktop() {
        // Going to Mesh and back puts a workspace switch between the WebView's load and the back
        // press that follows.
        onNodeWithContentDescription("Mesh").performClick()
        awaitText("Scan")
        onNodeWithContentDescription("Desktop").performClick()
        awaitText("Desktop")
    }

    @Test
    @Config(shadows = [ZoomRecordingWebView::class])
    fun desktopLoadsTheConsoleZoomsStepsBackAndLoadsAgainAfterApply() = runAppTest {
        startHub(tmp.root).use { hub ->
            val activity = startApp(hub) { desktopPassword = "s3cret" }.get()
            onNodeWithContentDescription("Desktop").performClick()
            await { webViews(activity).size == 1 }
            val web = webViews(activity).single()
            assertEquals(
                "http://127.0.0.1:6080/vnc.html?autoconnect=1&resize=scale&reconnect=1#password=s3cret",
                shadowOf(web).lastLoadedUrl,
            )
            onNodeWithContentDescription("Zoom in").performClick()
            onNodeWithContentDescription("Zoom out").performClick()
            // Both clicks reached the same WebView, in order.
            assertEquals(listOf("in", "out"), Shadow.extract<ZoomRecordingWebView>(web).zooms)

            // With history reported, the back press below should go back inside the WebView.
            shadowOf(web).setCanGoBack(true)
            revisitDesktop()
            activity.onBackPressed()
            // One goBack and a live activity: the press was used by the WebView.
            assertEquals(1, shadowOf(web).goBackInvocations)
            assertFalse(activity.isFinishing)

            onNodeWithContentDescription("Settings").performClick()
            // hasSetTextAction singles out the editable field rather than its label text.
            onNode(hasText("Desktop port") and hasSetTextAction()).performTextReplacement("6081")
            // An empty password drops the fragment entirely, as the URL awaited below shows.
            onNode(hasText("Desktop password") and hasSetTextAction()).performTextReplacement("")
            onNodeWithText("Apply and reconnect").performClick()
            onNodeWithContentDescription("Desktop").performClick()
            // The same WebView instance loads the new port, so the console was reloaded rather
            // than recreated.
            await { shadowOf(web).lastLoadedUrl == "http://127.0.0.1:6081/vnc.html?autoconnect=1&resize=scale&reconnect=1" }

            // With no history, the back press should go to the activity instead.
            shadowOf(web).setCanGoBack(false)
            revisitDesktop()
            activity.onBackPressed()
            // The count stays at 1, so no goBack was made and the activity finishes.
            assertEquals(1, shadowOf(web).goBackInvocations)
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun aWebWorkspaceShowsItsReadingsAndOpensInTheBrowser() = runAppTest {
        startHub(tmp.root).use { hub ->
            val activity = startApp(hub).get()
            onNodeWithText("Personal").performClick()
            awaitText("STREAK")
            awaitText("12")
            onNodeWithText("Open Echo on the web").performClick()
            // Waits until the click's intent has been recorded before reading it.
            await { shadowOf(activity).peekNextStartedActivity() != null }
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            // The intent opens the hub's /echo page.
            assertEquals("${hub.url}/echo", intent.dataString)
        }
    }
}
