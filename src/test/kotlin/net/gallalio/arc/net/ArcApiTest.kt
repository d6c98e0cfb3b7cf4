/*
 * Tests ArcApi against a started hub, without the UI. Having no cookie and having a forged cookie
 * both end in NotSignedIn, and reading a missing file surfaces as Failed carrying the hub's status
 * and message. The second test feeds parseOverview JSON with nulls, blanks, empty arrays and
 * unrecognised values to pin each fallback.
 */
package net.gallalio.arc.net

import android.webkit.CookieManager
import java.io.File
import kotlinx.coroutines.runBlocking
import net.gallalio.arc.signIn
import net.gallalio.arc.startHub
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArcApiTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun noSessionARejectedOneAndTheHubsErrorsMapToTheirExceptions() {
        startHub(tmp.root).use { hub ->
            val api = ArcApi(hub.url)
            // Clears the shared cookie store so the API starts with no session.
            CookieManager.getInstance().removeAllCookies(null)
            assertFalse(api.hasSession())
            // runBlocking because overview is a suspend call.
            assertThrows(ArcApi.NotSignedIn::class.java) { runBlocking { api.overview() } }

            CookieManager.getInstance().setCookie(hub.url, "session-token=forged")
            // A cookie the hub does not know ends in the same exception as having none.
            assertThrows(ArcApi.NotSignedIn::class.java) { runBlocking { api.overview() } }

            signIn(hub)
            val missing = File(tmp.root, "work/missing.txt").path
            // The path is under the work root but absent, so the hub answers 404.
            val failed = assertThrows(ArcApi.Failed::class.java) { runBlocking { api.read(missing) } }
            assertEquals(404, failed.status)
            assertEquals("No such file: $missing", failed.message)
        }
    }

    @Test
    fun theOverviewFallsBackWhereTheHubLeavesValuesOut() {
        val o = parseOverview(
            JSONObject(
                """{"hub": {"cpuPercent": null, "loadavg": [], "disks": {"root": {"pcent": " "}}},
                    "events": [{"type": "x", "kind": "alien"}],
                    "workspaces": {"echo": [{"label": "Mood", "value": null, "freshness": "live"},
                                            {"label": "Streak", "value": 12, "unit": "", "freshness": "old"}]}}""",
            ),
        )
        // With no hostname in the JSON, the value falls back to "unknown".
        assertEquals("unknown", o.hub.hostname)
        assertNull(o.hub.cpuPercent)
        // An empty loadavg array leaves load1 null, and the blank pcent leaves the disk percent
        // null.
        assertNull(o.hub.load1)
        assertNull(o.hub.diskRootPercent)
        // The unrecognised event kind "alien" maps to RECORD.
        assertEquals(EventKind.RECORD, o.events.single().kind)
        val (mood, streak) = o.workspaces.getValue("echo")
        assertFalse(mood.known)
        // "old" is not a known freshness, so it reads as UNKNOWN.
        assertEquals(Freshness.UNKNOWN, streak.freshness)
        // The number 12 becomes the string "12", and the empty unit becomes null.
        assertEquals("12", streak.value)
        assertNull(streak.unit)
        // known is false here even though a value is present.
        assertFalse(streak.known)
    }
}
