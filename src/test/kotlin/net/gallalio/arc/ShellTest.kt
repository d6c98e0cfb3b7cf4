/*
 * Checks that the app opens on the Command Deck with all four envs listed. It also checks that
 * Mesh stays shown when Console is picked again, and that switching to Personal and back to
 * Console moves between workspaces.
 */
package net.gallalio.arc

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun startsOnTheDeckAndMovesBetweenEnvsAndWorkspaces() = runAppTest {
        startHub(tmp.root).use { hub ->
            startApp(hub)
            awaitText("Command Deck")
            // Reading labels are shown in uppercase, so the fixture's Queue is matched as QUEUE.
            awaitText("Queue".uppercase())
            // Index 0 is used because a label can appear more than once, as Console does below.
            listOf("Console", "Personal", "Professional", "Shared").forEach { onAllNodesWithText(it)[0].assertExists() }

            onNodeWithContentDescription("Mesh").performClick()
            awaitText("Scan")
            // Mesh is in Console already: picking Console again stays on it.
            onAllNodesWithText("Console")[1].performClick()
            awaitText("Scan")

            onNodeWithText("Personal").performClick()
            awaitText("Open Echo on the web")
            onNodeWithText("Console").performClick()
            awaitText("QUEUE")
        }
    }
}
