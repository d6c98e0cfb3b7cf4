/*
 * Walks the app through each workspace on a hub given an extra source file and a newer release,
 * saving a PNG of the root after each stop into target/screens. shoot advances the paused clock
 * before capturing. open clicks a workspace button and waits for text from that pane. The steps
 * must run in this order, because each starts from the screen the previous one left; the update
 * offer, for one, is dismissed before the first move.
 */
package net.gallalio.arc

import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import javax.imageio.ImageIO
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command (not a test: surefire runs it only when named, -Dtest=Screens): the
 * app on the hub stand-in, with a screenshot of each pane in target/screens/.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class Screens {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun start() = runAppTest {
        // The relative path resolves against the working directory of the test run.
        val out = File("target/screens").apply { mkdirs() }
        fun shoot(name: String) {
            mainClock.advanceTimeBy(2_000) // lets click ripples fade
            // captureToImage renders the root node, and toAwtImage converts it for ImageIO.
            ImageIO.write(onRoot().captureToImage().toAwtImage(), "png", File(out, "$name.png"))
        }
        fun open(workspace: String, shown: String) {
            onNodeWithContentDescription(workspace).performClick()
            awaitText(shown, substring = true)
        }
        // An open loopback socket, so the Desktop service probes as up in the mesh shot.
        val desktop = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        startHub(tmp.root).use { hub ->
            File(tmp.root, "work/hello.kt").writeText("// Says hello\nfun main() {\n    val times = 3\n    if (times > 0) println(\"hello\")\n}\n")
            // Version code 17 is above the 16 that startHub publishes, so the app offers this
            // release. Its hash is computed from these 4096 zero bytes.
            publish(File(tmp.root, "data"), "1.17", 17, ByteArray(4096))
            startApp(hub) { desktopPort = "${desktop.localPort}" }
            // Waiting for the offer before the first shot puts it in the deck image.
            awaitText("Version 1.17 available")
            awaitText("QUEUE")
            shoot("deck")
            // The offer is dismissed before any navigation, so the later shots show only their
            // panes.
            onNodeWithText("Not now").performClick()
            open("Mesh", "UP")
            shoot("mesh")
            open("Code", "work")
            // Opening the root lists its files, hello.kt among them.
            onNodeWithText("work").performClick()
            awaitText("hello.kt")
            onNodeWithText("hello.kt").performClick()
            awaitText("Says hello", substring = true)
            shoot("code")
            open("Desktop", "Desktop")
            shoot("desktop")
            open("Settings", "Apply and reconnect")
            shoot("settings")
            // The Personal env shows the echo workspace, whose Streak reading is checked below.
            onNodeWithText("Personal").performClick()
            awaitText("STREAK")
            shoot("echo")
        }
        desktop.close()
    }
}
