package net.gallalio.arc.ide

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import net.gallalio.arc.arc.EmptyNote
import net.gallalio.arc.arc.Panel
import net.gallalio.arc.arc.Tag
import net.gallalio.arc.net.ArcApi
import net.gallalio.arc.net.Entry
import net.gallalio.arc.net.GitState
import net.gallalio.arc.net.Root
import net.gallalio.arc.net.TreeListing
import net.gallalio.arc.ui.SyntaxComment
import net.gallalio.arc.ui.SyntaxKeyword
import net.gallalio.arc.ui.SyntaxNumber
import net.gallalio.arc.ui.SyntaxString

private val SYNTAX = SyntaxColors(SyntaxComment, SyntaxString, SyntaxNumber, SyntaxKeyword)

/**
 * The editor on the hub: the file tree, the open file in a highlighted editor, and the git and run
 * sheets. Every call goes through [api]; its failures show as a line under the toolbar.
 */
@Composable
fun IdeScreen(api: ArcApi) {
    val scope = rememberCoroutineScope()
    val listing = remember(api) { mutableStateOf<TreeListing?>(null) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val text = remember { mutableStateOf(TextFieldValue("")) }
    val saved = remember { mutableStateOf("") }
    val openPath = remember { mutableStateOf("") }
    var sheet by remember { mutableStateOf<Sheet?>(null) }
    val browser = remember(api) { BrowserContent(scope, api, listing, busy, error, text, saved, openPath) }
    val save = remember(api) { SaveFileAction(scope, busy, openPath, text, api, saved, error) }
    val onError: (String) -> Unit = { error.value = it }

    LaunchedEffect(api) { browse(busy, api, listing, error, null) }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(start = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                openPath.value.ifBlank { listing.value?.path ?: "Files" },
                modifier = Modifier.weight(1f, fill = false),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.labelSmall,
            )
            if (openPath.value.isNotBlank() && text.value.text != saved.value) {
                Spacer(Modifier.width(6.dp))
                Tag("unsaved", MaterialTheme.colorScheme.secondary)
            }
            Spacer(Modifier.weight(1f))
            IconButton(onClick = { scope.launch { refreshIdeListing(busy, api, listing, error) } }, enabled = !busy.value) {
                Icon(Icons.Filled.Refresh, contentDescription = "Refresh")
            }
            TextButton(onClick = { save() }, enabled = openPath.value.isNotBlank() && !busy.value) { Text("Save") }
            TextButton(onClick = { sheet = if (sheet == Sheet.GIT) null else Sheet.GIT }) { Text("Git") }
            TextButton(onClick = { sheet = if (sheet == Sheet.RUN) null else Sheet.RUN }) { Text("Run") }
        }
        error.value?.let {
            Text(
                it,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 3.dp),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        Box(Modifier.weight(1f)) { browser() }
        if (openPath.value.isNotBlank()) {
            val transformation = remember(openPath.value) { SyntaxTransformation(Language.of(openPath.value), SYNTAX) }
            BasicTextField(
                value = text.value,
                onValueChange = { text.value = it },
                visualTransformation = transformation,
                textStyle = MaterialTheme.typography.bodyMedium.copy(
                    color = MaterialTheme.colorScheme.onSurface,
                    fontFamily = FontFamily.Monospace,
                    fontSize = 12.sp,
                ),
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                modifier = Modifier.weight(1.5f).fillMaxWidth().padding(10.dp),
            )
        }
        val here = openPath.value.ifBlank { listing.value?.path.orEmpty() }
        when (sheet) {
            Sheet.GIT -> GitSheet(scope, api, here, saved.value, onError)
            Sheet.RUN -> RunSheet(scope, api, listing.value?.path)
            null -> Unit
        }
    }
}

/** The branch, the changed files and the diff for [path], with a message field and Commit. */
@Composable
private fun GitSheet(scope: CoroutineScope, api: ArcApi, path: String, savedText: String, onError: (String) -> Unit) {
    val state = remember(path) { mutableStateOf<GitState?>(null) }
    val message = remember { mutableStateOf("") }
    val result = remember { mutableStateOf("") }
    // Read again after every save and commit, so the sheet never shows a stale tree.
    LaunchedEffect(path, savedText, result.value) {
        if (path.isNotBlank()) {
            runCatching { api.git(path, withDiff = true) }
                .onSuccess { state.value = it }
                .onFailure { onError(it.message ?: "git failed") }
        }
    }
    val git = state.value
    Panel(title = "Git", subtitle = git?.let { "${it.branch} · ${it.repo}" }, modifier = Modifier.padding(10.dp)) {
        if (git == null || git.changes.isEmpty()) EmptyNote("No changes.")
        git?.changes?.forEach { c ->
            Row(Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                Tag(c.code, MaterialTheme.colorScheme.secondary)
                Spacer(Modifier.width(6.dp))
                Text(c.path, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.labelSmall)
            }
        }
        git?.diff?.let { Output(it) }
        OutlinedTextField(
            value = message.value,
            onValueChange = { message.value = it },
            label = { Text("Commit message") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        FilledTonalButton(
            onClick = { scope.launch { commitGit(api, path, message, result, onError) } },
            enabled = message.value.isNotBlank() && path.isNotBlank(),
        ) { Text("Commit") }
        if (result.value.isNotBlank()) EmptyNote(result.value)
    }
}

/** A command run in the listed directory, and what it printed. */
@Composable
private fun RunSheet(scope: CoroutineScope, api: ArcApi, cwd: String?) {
    val command = remember { mutableStateOf("") }
    val output = remember { mutableStateOf("") }
    val running = remember { mutableStateOf(false) }
    Panel(title = "Run", subtitle = cwd ?: "open a folder first", modifier = Modifier.padding(10.dp)) {
        OutlinedTextField(
            value = command.value,
            onValueChange = { command.value = it },
            label = { Text("Command") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        FilledTonalButton(
            onClick = { if (cwd != null) scope.launch { runCommand(running, api, cwd, command, output) } },
            enabled = cwd != null && command.value.isNotBlank() && !running.value,
        ) { Text(if (running.value) "Running…" else "Execute") }
        if (output.value.isNotEmpty()) Output(output.value)
    }
}

/** Monospace text in a bounded, scrolling box. */
@Composable
private fun Output(text: String) {
    Text(
        text,
        modifier = Modifier
            .heightIn(max = 180.dp)
            .verticalScroll(rememberScrollState())
            .horizontalScroll(rememberScrollState())
            .padding(vertical = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace),
    )
}

/** The roots, then the listed folder's entries. */
@Composable
internal fun Browser(listing: TreeListing?, onDir: (String) -> Unit, onOpen: (String) -> Unit) {
    if (listing == null) {
        EmptyNote("Reading the hub's folders…")
        return
    }
    val roots = listing.roots
    val entries = listing.entries
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 6.dp)) {
        items(roots.size, RootKey({ "root:" + (it as Root).path }, roots), RootContentType(RootNullContentType, roots)) { i ->
            RootRowContent(roots, onDir)(this, i)
        }
        items(entries.size, EntryKey({ (it as Entry).path }, entries), EntryContentType(EntryNullContentType, entries)) { i ->
            EntryRowContent(entries, onDir, onOpen)(this, i)
        }
    }
}

/** One row of the tree: folder or file icon, the name, and a file's size. */
@Composable
internal fun RowItem(name: String, dir: Boolean, size: String? = null, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 4.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(
            if (dir) Icons.Filled.Folder else Icons.Filled.Description,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = if (dir) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(name, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium, maxLines = 1)
        if (size != null) Text(size, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
    }
}

/** A file's size for the tree (1536 → "1.5 KB"); folders have none. */
internal fun Entry.sizeOf(): String? = when {
    dir -> null
    size < 1024 -> "$size B"
    size < 1024 * 1024 -> "%.1f KB".format(size / 1024.0)
    else -> "%.1f MB".format(size / (1024.0 * 1024.0))
}

/** Lists [path] (the hub's default when null) into [listing]; a failure shows in [error]. */
internal suspend fun browse(
    busy: MutableState<Boolean>,
    api: ArcApi,
    listing: MutableState<TreeListing?>,
    error: MutableState<String?>,
    path: String?,
) {
    busy.value = true
    runCatching { api.tree(path) }
        .onSuccess { listing.value = it; error.value = null }
        .onFailure { error.value = it.message ?: "listing failed" }
    busy.value = false
}

/** Reads [path] into the editor; [saved] keeps what is on the hub, to tell unsaved edits. */
internal fun open(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    api: ArcApi,
    text: MutableState<TextFieldValue>,
    saved: MutableState<String>,
    openPath: MutableState<String>,
    error: MutableState<String?>,
    path: String,
): Job = scope.launch {
    busy.value = true
    runCatching { api.read(path) }
        .onSuccess { body ->
            text.value = TextFieldValue(body.content)
            saved.value = body.content
            openPath.value = body.path
            error.value = null
        }
        .onFailure { error.value = it.message ?: "open failed" }
    busy.value = false
}

/** The save action: writes the editor's text to the open path, then marks it saved. */
internal fun saveFile(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    openPath: MutableState<String>,
    text: MutableState<TextFieldValue>,
    api: ArcApi,
    saved: MutableState<String>,
    error: MutableState<String?>,
): Job = scope.launch {
    val content = text.value.text
    busy.value = true
    runCatching { api.write(openPath.value, content) }
        .onSuccess { saved.value = content; error.value = null }
        .onFailure { error.value = it.message ?: "save failed" }
    busy.value = false
}
