package net.gallalio.arc.ide

import androidx.compose.runtime.MutableState
import net.gallalio.arc.net.ArcApi

// Run the sheet's commit. On success the result row shows the server's reply ("Committed." when
// the reply is blank) and the message clears. Any failure surfaces via onError.
internal suspend fun commitGit(
    api: ArcApi,
    path: String,
    messageState: MutableState<String>,
    resultState: MutableState<String>,
    onError: (String) -> Unit,
) {
    // The message is read once here and the path is also the only file listed, so just this path
    // is committed.
    val r = runCatching { api.commit(path, messageState.value, listOf(path)) }
    r.onSuccess { body ->
        resultState.value = body.ifBlank { "Committed." }
        // Cleared only on success, so a failed commit keeps the typed message for a retry.
        messageState.value = ""
    }
    // Exceptions carrying no message still report a non-null text.
    r.onFailure { e -> onError(e.message ?: "commit failed") }
}
