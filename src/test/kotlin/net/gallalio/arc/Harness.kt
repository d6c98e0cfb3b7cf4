package net.gallalio.arc

import android.os.Looper
import android.webkit.CookieManager
import androidx.activity.compose.contentWindow
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.InternalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.runInternalSkikoComposeUiTest
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.test.StandardTestDispatcher
import net.gallalio.arc.hub.ArcHub
import net.gallalio.arc.settings.Settings
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

// Shared by the job tests: the hub stand-in on a data folder, the app started on it as MainActivity
// starts, and sign-in as the hub's page does it.

const val EMAIL = "ada@example.test"
const val PASSWORD = "correct horse"

fun settings() = Settings(RuntimeEnvironment.getApplication())

/** A hub over [dir]/data, with [dir]/work as its one root and this build's version on the channel. */
fun startHub(dir: File): ArcHub {
    val data = File(dir, "data").apply { mkdirs() }
    // Tests look for the deck's reading as "QUEUE" and the echo reading as "STREAK"/"12".
    File(data, "workspaces.json").writeText(
        """{"deck": [{"label": "Queue", "value": 3, "unit": "jobs", "freshness": "live"}],
           "echo": [{"label": "Streak", "value": 12, "unit": "days", "freshness": "live"}]}""",
    )
    File(data, "containers.json").writeText(
        """[{"name": "arc-web", "image": "arc/web:1.16", "status": "running", "health": "healthy"}]""",
    )
    // This matches the build's own version, so no update is offered. Screens publishes 1.17 to get
    // the prompt.
    publish(data, "1.16", 16, "same build".toByteArray())
    // IdeTest's "sleep 5" overruns this 2 s limit and so shows "timed out".
    val hub = ArcHub(data, listOf(File(dir, "work").apply { mkdirs() }), EMAIL, PASSWORD, execTimeoutMs = 2_000)
    // The hub's own port is open; port 1 is not.
    File(data, "services.txt").writeText("arc:${URL(hub.url).port}\nclosed:1\n")
    return hub
}

/** Puts a release on the hub's channel; [sha256] defaults to the package's own. */
fun publish(data: File, versionName: String, versionCode: Int, apk: ByteArray, sha256: String? = null) {
    val downloads = File(data, "downloads").apply { mkdirs() }
    File(downloads, "arc.apk").writeBytes(apk)
    // Two lowercase hex digits per byte, 64 characters in all. Passing sha256 lets a test publish
    // a checksum that doesn't match.
    val sum = sha256 ?: java.security.MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    File(downloads, "latest.json").writeText(
        """{"versionName": "$versionName", "versionCode": $versionCode, "notes": "Notes for $versionName", "url": "arc.apk", "sha256": "$sum"}""",
    )
}

/** Signs in to [hub] over HTTP and leaves its cookie where the sign-in page would. */
fun signIn(hub: ArcHub) {
    val conn = URL(hub.url + "/login").openConnection() as HttpURLConnection
    conn.requestMethod = "POST"
    conn.doOutput = true
    conn.outputStream.use { it.write("email=${URLEncoder.encode(EMAIL, "UTF-8")}&password=${URLEncoder.encode(PASSWORD, "UTF-8")}".toByteArray()) }
    // A failed sign-in stops here with its status, instead of surfacing later as a timeout at the
    // gate.
    check(conn.responseCode == 200) { "sign-in answered ${conn.responseCode}" }
    CookieManager.getInstance().setCookie(hub.url, conn.getHeaderField("Set-Cookie"))
}

/**
 * runComposeUiTest with the composition on a StandardTestDispatcher: a coroutine resumed from another
 * dispatcher comes back to the thread that advances the clock, as the main thread does on a phone,
 * not on the thread it resumed from (the default UnconfinedTestDispatcher's way), where its writes
 * could land mid-composition and be lost.
 */
@OptIn(ExperimentalTestApi::class, InternalTestApi::class, InternalComposeUiApi::class)
fun runAppTest(block: ComposeUiTest.() -> Unit) =
    runInternalSkikoComposeUiTest(coroutineDispatcher = StandardTestDispatcher(), block = block)

/** Starts MainActivity on [hub], every host on loopback, signed in unless told otherwise. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.startApp(
    hub: ArcHub,
    signedIn: Boolean = true,
    configure: Settings.() -> Unit = {},
): ActivityController<MainActivity> {
    settings().apply {
        hubHost = "127.0.0.1"
        laptopHost = "127.0.0.1"
        phoneHost = "127.0.0.1"
        desktopPort = "6080"
        desktopPassword = ""
        arcBaseUrl = hub.url
        updateManifest = hub.url + "/downloads/latest.json"
        // configure() runs last, so a test's settings override these defaults.
        configure()
    }
    // Clears any earlier test's session. With signedIn = false the app opens on the gate.
    CookieManager.getInstance().removeAllCookies(null)
    if (signedIn) signIn(hub)
    // The looper must exist before setup(), since the first composition may already create
    // WebViews.
    uiLooper()
    // Frames advance in await() alone, so a ripple never renders to its end after every click.
    mainClock.autoAdvance = false
    // Must be set before setup(), which runs the activity's onCreate.
    contentWindow = { setContent(it) }
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/**
 * The composition runs on the UI thread of Compose's test host (AWT's, which AWT replaces after a
 * while idle), not on the main looper's; views made there (the WebViews) need a looper of their own.
 */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.uiLooper() = runOnUiThread { if (Looper.myLooper() == null) Looper.prepare() }

/** Runs the main looper and the composition until [condition] holds. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.await(condition: () -> Boolean) {
    // Wall-clock deadline: 15 s for the whole wait, not per pass.
    val end = System.currentTimeMillis() + 15_000
    while (true) {
        // Order matters. Posted main-looper work (WebView callbacks, started activities) runs
        // first. Then the UI thread's looper is re-prepared in case that thread was replaced. Only
        // then does a frame advance.
        shadowOf(Looper.getMainLooper()).idle()
        uiLooper()
        mainClock.advanceTimeByFrame()
        waitForIdle()
        if (condition()) return
        // Checked after the condition, so a condition that holds on the last pass still passes.
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        // Gives work on real threads, such as HTTP calls, time to progress between passes.
        Thread.sleep(20)
    }
}

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.awaitText(text: String, substring: Boolean = false) =
    await { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
