/*
 * Drives the app end to end under Robolectric against a hub started from a temporary folder. The
 * first test signs in through the login WebView and reads the Deck. It then swaps in an unknown
 * session cookie so a poll opens the sign-in gate again, and finally closes the hub to see the
 * last readings kept with a notice. The second test points the app's API at a separate HTTP server
 * whose first request blocks, switches workspace mid-fetch, and checks that no "left the
 * composition" error shows before the Mesh lists that server's container.
 */
package net.gallalio.arc

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The WebViews that AndroidView hosts in the activity's window. */
fun webViews(activity: Activity): List<WebView> {
    // Recurses depth first. A WebView is returned without looking inside it, a ViewGroup yields
    // its children's results in child order, and any other view yields nothing.
    fun walk(v: View): List<WebView> = when (v) {
        is WebView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { walk(v.getChildAt(it)) }
        else -> emptyList()
    }
    // Starting at the decor view covers the whole window, including views that AndroidView places
    // inside the Compose content.
    return walk(activity.window.decorView)
}

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class DeckTest {
    /**
     * Each test gets a fresh folder, so hub data and work files never carry over between tests.
     */
    @get:Rule val tmp = TemporaryFolder()

    /** Signs in as the page would: the hub's cookie, then the page's onPageFinished. */
    private fun ComposeUiTest.signInThroughPage(activity: Activity, hubUrl: String, hub: net.gallalio.arc.hub.ArcHub) {
        // Waits for the login WebView to exist; single() below throws if there is none or more
        // than one.
        await { webViews(activity).size == 1 }
        val web = webViews(activity).single()
        // The gate must already have pointed the WebView at the hub's /login; the shadow only
        // records the URL and fetches nothing.
        assertEquals("$hubUrl/login", shadowOf(web).lastLoadedUrl)
        // The shadow WebView never runs the page, so the credentials are posted directly and the
        // cookie is stored as the page would leave it.
        signIn(hub)
        // Calling the client's onPageFinished by hand is the page-finished signal; the caller's
        // awaits check what the app does next.
        shadowOf(web).webViewClient.onPageFinished(web, "$hubUrl/login")
    }

    @Test
    fun signsInReadsTheHubReopensTheGateOn401AndKeepsTheLastReadingWhenTheHubFails() = runAppTest {
        val hub = startHub(tmp.root)
        // With signedIn = false no cookie is stored, so the app opens at the sign-in gate.
        val activity = startApp(hub, signedIn = false).get()
        awaitText("Sign in to ARC")
        signInThroughPage(activity, hub.url, hub)

        // The hub is expected to report the machine's own host name, read here from the Linux
        // kernel file, so this line needs a Linux host.
        awaitText(File("/proc/sys/kernel/hostname").readText().trim())
        // QUEUE is the uppercase form of the Queue reading that startHub writes for the deck
        // workspace.
        awaitText("QUEUE")
        awaitText("auth.sign-in")
        // These match the two entries startHub writes to services.txt: the hub's own open port and
        // closed port 1.
        awaitText("up")
        awaitText("down")

        // The hub no longer knows the session: the poll's 401 opens the gate again.
        CookieManager.getInstance().removeAllCookies(null)
        // An unknown token, rather than no cookie at all, makes the hub itself refuse the next
        // poll with 401.
        CookieManager.getInstance().setCookie(hub.url, "session-token=expired")
        // Refresh triggers the poll that meets the 401.
        onNodeWithContentDescription("Refresh").performClick()
        awaitText("Sign in to ARC")
        signInThroughPage(activity, hub.url, hub)
        awaitText("QUEUE")

        // With the hub closed, the next fetch fails to connect at all.
        hub.close()
        onNodeWithContentDescription("Refresh").performClick()
        // The failure notice appears while the previous readings stay on screen, as the next line
        // checks.
        awaitText("showing the last reading", substring = true)
        awaitText("QUEUE")
    }

    @Test
    fun aPollCancelledMidFetchByAWorkspaceChangeLeavesNoErrorBehind() = runAppTest {
        startHub(tmp.root).use { hub ->
            // A hub whose first overview answers only once released.
            val release = CountDownLatch(1)
            // Counts requests, so only the first one blocks and the test can tell when it has
            // arrived.
            val asked = AtomicInteger()
            // Port 0 takes any free loopback port. The handler answers every path with the same
            // one-container JSON.
            val slow = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
                createContext("/") { ex ->
                    if (asked.incrementAndGet() == 1) release.await()
                    val body = """{"containers": [{"name": "slow-box"}]}""".toByteArray()
                    ex.sendResponseHeaders(200, body.size.toLong())
                    ex.responseBody.use { it.write(body) }
                }
                start()
            }
            try {
                // Only the API base moves to the slow server; startApp still signs in against the
                // hub.
                startApp(hub) { arcBaseUrl = "http://127.0.0.1:${slow.address.port}" }
                // Waiting for the first request to arrive puts the fetch in flight before the
                // workspace changes.
                await { asked.get() == 1 }
                onNodeWithContentDescription("Mesh").performClick()
                awaitText("Scan")
                // Releasing only now means the blocked response arrives after the Deck's poll has
                // left the screen.
                release.countDown()
                // The cancelled fetch ends quietly; the Mesh's own poll then reads the hub.
                var sawError = false
                // sawError accumulates across every iteration, so an error caught on any single
                // frame still fails the test.
                await {
                    sawError = sawError || onAllNodesWithText("left the composition", substring = true).fetchSemanticsNodes().isNotEmpty()
                    onAllNodesWithText("slow-box").fetchSemanticsNodes().isNotEmpty()
                }
                assertFalse(sawError)
            } finally {
                // A second countDown does no harm if the latch is already open. After an earlier
                // failure it frees the blocked handler before the server stops.
                release.countDown()
                slow.stop(0)
            }
        }
    }
}
