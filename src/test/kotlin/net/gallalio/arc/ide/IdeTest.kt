/*
 * Exercises the Code workspace over a real git repository inside the hub's work root. It covers
 * listing, the hub's error for a file deleted after listing, editing and saving, and the Git
 * pane's diff, status mark and commit. It also runs commands that end in success, a non-zero exit
 * and the hub's 2 s timeout. The second test calls highlight and Language.of directly, without the
 * UI, to pin the colour precedence and the choice of language by extension. git runs the
 * command-line tool and fails the test on any non-zero exit.
 */
package net.gallalio.arc.ide

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import net.gallalio.arc.await
import net.gallalio.arc.awaitText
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

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class IdeTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun git(repo: File, vararg args: String): String {
        // stderr is merged into stdout, so the check message carries git's own error text.
        val p = ProcessBuilder(listOf("git", "-C", repo.path) + args).redirectErrorStream(true).start()
        // The output is read fully before waitFor, so the process never blocks on a full pipe.
        return p.inputStream.bufferedReader().readText().also { check(p.waitFor() == 0) { it } }
    }

    @Test
    fun browsesEditsSavesCommitsAndRunsOnTheHub() = runAppTest {
        startHub(tmp.root).use { hub ->
            val repo = File(tmp.root, "work/repo").apply { mkdirs() }
            val source = File(repo, "App.kt").apply { writeText("val x = 1 // first\n") }
            // gone.txt is never committed. It exists only to be listed and then deleted.
            File(repo, "gone.txt").writeText("soon removed")
            // -b main fixes the branch name whatever the machine's git defaults are.
            git(repo, "init", "-q", "-b", "main")
            // -c gives an identity to this command alone, since the stored config is only set on
            // the next lines.
            git(repo, "-c", "user.name=Ada", "-c", "user.email=ada@example.test", "commit", "-q", "--allow-empty", "-m", "start")
            // The stored identity then also covers the commit the app makes later.
            git(repo, "config", "user.name", "Ada")
            git(repo, "config", "user.email", "ada@example.test")
            git(repo, "add", "App.kt")
            // App.kt is now committed and clean, so the edit below shows as a modification.
            git(repo, "commit", "-q", "-m", "add App.kt")

            startApp(hub)
            onNodeWithContentDescription("Code").performClick()
            awaitText("work")
            onNodeWithText("work").performClick()
            awaitText("repo")
            onNodeWithText("repo").performClick()
            awaitText("App.kt")

            // A file gone since it was listed: the hub's error shows in the screen.
            File(repo, "gone.txt").delete()
            onNodeWithText("gone.txt").performClick()
            awaitText("No such file:", substring = true)

            onNodeWithText("App.kt").performClick()
            // The editor shows the file's full text, trailing newline included.
            awaitText("val x = 1 // first\n")
            // onNode needs exactly one match, so the editor must be the only editable field at
            // this point.
            onNode(hasSetTextAction()).performTextReplacement("val x = 2 // second\n")
            awaitText("unsaved")
            onNodeWithText("Save").performClick()
            // Polls the file on disk until the saved text lands.
            await { source.readText() == "val x = 2 // second\n" }
            await { onAllNodes(hasText("unsaved")).fetchSemanticsNodes().isEmpty() }

            onNodeWithText("Git").performClick()
            // The diff shows the new line as an addition.
            awaitText("+val x = 2 // second", substring = true)
            // The M status mark is a separate node beside App.kt in the unmerged tree.
            onNode(hasText("M") and hasAnySibling(hasText("App.kt")), useUnmergedTree = true).assertExists()
            onNode(hasText("Commit message") and hasSetTextAction()).performTextInput("Bump x")
            onNodeWithText("Commit").performClick()
            // The commit is confirmed by reading the last subject straight from the repository.
            await { git(repo, "log", "-1", "--format=%s").trim() == "Bump x" }
            await {
                // The message field is emptied once the commit is made.
                onNode(hasText("Commit message") and hasSetTextAction()).fetchSemanticsNode()
                    .config[SemanticsProperties.EditableText].text.isEmpty()
            }

            onNodeWithText("Run").performClick()
            val command = hasText("Command") and hasSetTextAction()
            onNode(command).performTextInput("echo hi")
            onNodeWithText("Execute").performClick()
            // The result reads as the exit line, a blank line, then the output: echo hi gives
            // exactly exit 0, blank, hi.
            awaitText("exit 0\n\nhi\n")
            onNode(command).performTextReplacement("exit 3")
            onNodeWithText("Execute").performClick()
            awaitText("exit 3", substring = true)
            onNode(command).performTextReplacement("sleep 5")
            onNodeWithText("Execute").performClick()
            // sleep 5 outlasts the execTimeoutMs of 2_000 that startHub sets, so the hub reports a
            // timeout.
            awaitText("timed out", substring = true)
        }
    }

    @Test
    fun highlightKeepsStringAndCommentColoursOverKeywordsAndPicksTheLanguageByExtension() {
        // Going by the assertions below, the four colours serve comments, strings, numbers and
        // keywords, in that order.
        val colors = SyntaxColors(Color.Gray, Color.Green, Color.Yellow, Color.Blue)
        fun colourAt(text: String, lang: Language, index: Int) =
            highlight(text, lang, colors).spanStyles.lastOrNull { index in it.start until it.end }?.item?.color

        val kotlin = "val s = \"if\" // if\nreturn 42"
        // Index 0 is val, a keyword.
        assertEquals(Color.Blue, colourAt(kotlin, Language.KOTLIN, 0))
        // indexOf finds the quoted "if", which gets the string colour rather than the keyword
        // colour.
        assertEquals(Color.Green, colourAt(kotlin, Language.KOTLIN, kotlin.indexOf("if")))
        // lastIndexOf finds the if inside the // comment, which gets the comment colour.
        assertEquals(Color.Gray, colourAt(kotlin, Language.KOTLIN, kotlin.lastIndexOf("if")))
        assertEquals(Color.Blue, colourAt(kotlin, Language.KOTLIN, kotlin.indexOf("return")))
        assertEquals(Color.Yellow, colourAt(kotlin, Language.KOTLIN, kotlin.indexOf("42")))
        // ifx is not a keyword, so no span covers index 0 and the result is null.
        assertEquals(null, colourAt("ifx = 1", Language.KOTLIN, 0))

        val shell = "echo x # if\n"
        // In shell, # starts a comment.
        assertEquals(Color.Gray, colourAt(shell, Language.SHELL, shell.indexOf("if")))
        assertTrue(highlight("val x", Language.PLAIN, colors).spanStyles.isEmpty())

        // A .java path maps to KOTLIN.
        assertEquals(Language.KOTLIN, Language.of("src/Main.java"))
        assertEquals(Language.TYPESCRIPT, Language.of("web/App.tsx"))
        assertEquals(Language.SHELL, Language.of("scripts/deploy.sh"))
        // A name with no extension maps to PLAIN.
        assertEquals(Language.PLAIN, Language.of("Makefile"))
    }
}
