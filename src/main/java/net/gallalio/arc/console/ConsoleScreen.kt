/*
 * Lays out one console as a thin page-load bar, the console's WebView filling the remaining
 * height, and a toolbar along the bottom. ConsoleScreen takes the view and load progress from the
 * host, ConsoleSurface attaches that view, and each toolbar button sends the console's key back to
 * the host with a chord or zoom request.
 */
package net.gallalio.arc.console

import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material.icons.filled.ZoomOut
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * One console's full-screen view: its embedded [WebView] obtained from
 * [ConsoleHost] plus a per-console toolbar.
 */
@Composable
fun ConsoleScreen(host: ConsoleHost, console: Console) {
    // AndroidView runs its factory only once while it stays in composition, so a different WebView
    // returned here on a later recomposition would not replace the one already attached.
    val view = host.obtain(console)
    // The bar shows only for values 1 through 99, so 0 and 100 both hide it.
    val progress = host.progressOf(console.key)

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Thin load bar while the page is loading.
        if (progress in 1..99) {
            // Float division maps a percentage to the 0..1 range, so 45 becomes 0.45.
            LinearProgressIndicator(
                progress = { progress / 100f },
                modifier = Modifier.fillMaxWidth().height(2.dp),
            )
        }
        // The weight gives the surface all height left over after the load bar and toolbar, which
        // keeps the toolbar at the bottom.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            ConsoleSurface(view, Modifier.fillMaxSize())
        }
        ConsoleToolbar(host, console)
    }
}

/** Hosts the WebView, moving it out of any prior parent. */
@Composable
private fun ConsoleSurface(view: WebView, modifier: Modifier = Modifier) {
    // A View can have only one parent, so the factory detaches it from any earlier parent before
    // handing it over. With no update block, recompositions leave the attached view as it is.
    AndroidView(
        factory = { _ ->
            (view.parent as? ViewGroup)?.removeView(view)
            view
        },
        modifier = modifier,
    )
}

@Composable
private fun ConsoleToolbar(host: ConsoleHost, console: Console) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface)
            .padding(horizontal = 4.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The zoom buttons below appear for every console. These shortcut buttons appear only when
        // editorKeys is set.
        if (console.editorKeys) {
            // Editor shortcuts: key, DOM code and key code of each chord.
            ToolbarButton(Icons.Filled.Menu, "Side bar") {
                host.sendChord(console.key, "b", "KeyB", 66)
            }
            ToolbarButton(Icons.Filled.Search, "Command palette") {
                // Unlike the other two chords, this one uses an uppercase key and passes an extra
                // trailing true.
                host.sendChord(console.key, "P", "KeyP", 80, true)
            }
            ToolbarButton(Icons.Filled.Terminal, "Panel") {
                host.sendChord(console.key, "j", "KeyJ", 74)
            }
        }
        ToolbarButton(Icons.Filled.ZoomOut, "Zoom out") { host.zoomOut(console.key) }
        ToolbarButton(Icons.Filled.ZoomIn, "Zoom in") { host.zoomIn(console.key) }
    }
}

@Composable
private fun ToolbarButton(icon: ImageVector, label: String, onClick: () -> Unit) {
    // Every button gets the same fixed 48dp touch area.
    IconButton(onClick = onClick, modifier = Modifier.size(48.dp)) {
        Icon(icon, label, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
