/*
 * Checks the Mesh workspace against a hub whose service list holds one open port and one closed
 * one, plus a loopback ServerSocket listening on the desktop port. The test waits for the probe
 * results, checks the reach tags in the node headers and the container row from containers.json,
 * then closes the socket and rescans to see Desktop turn DOWN. Finally it opens the Desktop
 * workspace from that service row.
 */
package net.gallalio.arc

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MeshTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun probesTheInventoryRescansOnScanListsContainersAndOpensTheDesktop() = runAppTest {
        // Port 0 binds any free loopback port. While the socket is open, the Desktop probe finds
        // something listening.
        val desktop = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        startHub(tmp.root).use { hub ->
            startApp(hub) { desktopPort = "${desktop.localPort}" }
            onNodeWithContentDescription("Mesh").performClick()
            // A matching node must carry both texts, meaning one merged service row holds both the
            // label and the state.
            fun service(label: String, state: String) = hasText(label) and hasText(state)
            // Each node's reach tag sits beside the node names in its panel's header row.
            fun reaches() = onAllNodes(hasAnySibling(hasText("homehub")) and (hasText("UP") or hasText("DOWN")), true)
                .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].first().text }
            await {
                // Exactly one row of each state is required, so stray duplicates also fail the
                // wait.
                onAllNodes(service("Desktop", "UP")).fetchSemanticsNodes().size == 1 &&
                    onAllNodes(service("Shell", "DOWN")).fetchSemanticsNodes().size == 1
            }
            // Tags are read in tree order: the first header reads UP and the last reads DOWN.
            assertEquals("UP", reaches().first())
            assertEquals("DOWN", reaches().last())
            awaitText("arc-web")
            awaitText("healthy")

            // Once the socket is closed the port refuses connections, and only the Scan below can
            // update the row.
            desktop.close()
            onNodeWithText("Scan").performClick()
            await { onAllNodes(service("Desktop", "DOWN")).fetchSemanticsNodes().size == 1 }

            // The hub's Desktop service names the Desktop workspace.
            onNode(service("Desktop", "DOWN")).performClick()
            // A single Zoom in control is the sign that the click opened the Desktop workspace.
            await { onAllNodesWithContentDescription("Zoom in").fetchSemanticsNodes().size == 1 }
        }
    }
}
