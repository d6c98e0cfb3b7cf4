package net.gallalio.arc.arc

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import net.gallalio.arc.net.ArcApi

/**
 * Per-pane poll cadence for a workspace: fast for the deck and mesh,
 * slow for code and desktop, a middle cadence for anything else.
 */
private fun intervalFor(ws: ArcWorkspace): Long = when (ws.pane) {
    Pane.DECK, Pane.MESH -> 5_000L
    Pane.CODE -> 60_000L
    Pane.DESKTOP -> 60_000L
    else -> 30_000L
}

/**
 * Polls the overview while the lifecycle is RESUMED (repeatOnLifecycle cancels the
 * loop on ON_PAUSE and restarts it on RESUMED) and the signed-out flag is false.
 * Cadence tracks [active] so a focused Code/Desktop workspace polls slowly.
 */
@Composable
fun ArcPolling(live: ArcLive, api: ArcApi, active: ArcWorkspace) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keying on signedOut restarts the effect when it flips, so sign-in resumes polling and
    // sign-out stops it.
    LaunchedEffect(api, active.id, live.signedOut) {
        if (live.signedOut) return@LaunchedEffect
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // Read once per RESUMED entry; a pane change arrives through the active.id key
            // restarting the effect.
            val interval = intervalFor(active)
            while (true) {
                // Refresh runs before the first delay, so resuming shows fresh data immediately.
                live.refresh(api)
                delay(interval)
            }
        }
    }
}
