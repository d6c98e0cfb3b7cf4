package net.gallalio.arc.arc

import androidx.compose.runtime.Composable

/** The empty screen for a pane with nothing to read yet. */
@Composable
internal fun ArcScreensNote() = EmptyNote(
    "No reading from the hub yet. The Deck shows live telemetry, which needs a " +
        "signed-in session — open Settings and sign in. Mesh works without one: it " +
        "probes ports directly.",
)
