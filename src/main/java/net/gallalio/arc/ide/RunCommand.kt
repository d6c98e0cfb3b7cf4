/*
 * Runs the command in cwd and keeps running true until it ends. It sets output to "exit 0\n\nok"
 * or "timed out…", or to the thrown error's message.
 */
package net.gallalio.arc.ide

import androidx.compose.runtime.MutableState
import net.gallalio.arc.net.ArcApi

internal suspend fun runCommand(
    running: MutableState<Boolean>,
    api: ArcApi,
    cwd: String,
    command: MutableState<String>,
    output: MutableState<String>,
) {
    running.value = true
    output.value = runCatching { api.exec(cwd, command.value) }
        .fold({ (if (it.timedOut) "timed out" else "exit ${it.code}") + "\n\n${it.output}" }, { it.message ?: "failed" })
    running.value = false
}
