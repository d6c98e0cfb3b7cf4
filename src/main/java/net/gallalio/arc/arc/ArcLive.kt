package net.gallalio.arc.arc

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import net.gallalio.arc.net.ArcApi
import net.gallalio.arc.net.Overview
import net.gallalio.arc.net.Reading

/**
 * Small observable model: fetches [ArcApi.overview] on each refresh and stores the latest
 * snapshot. Refresh failures are tracked but never clobber a last-good snapshot,
 * so a brief blip keeps the panes painted with their prior values.
 *
 * No periodic polling while signed out (the error surface holds that state) and
 * no overlapping refreshes. Driven by the [ArcPolling] composable so it stops when the
 * UI leaves composition or the lifecycle isn't RESUMED.
 */
class ArcLive {
    var overview: Overview? by mutableStateOf(null)
        private set

    var signedOut by mutableStateOf(false)
        private set

    var error by mutableStateOf<String?>(null)
        private set

    var refreshing by mutableStateOf(false)
        private set

    /** Becomes true once the first refresh has completed (success or fail) and stays true. */
    var attempted by mutableStateOf(false)
        private set

    /** Fetch once; a failure keeps the latest good overview intact. No-ops while a refresh is in flight. */
    suspend fun refresh(api: ArcApi) {
        // Not atomic: callers are expected on one thread, such as the composition's main
        // dispatcher, so the check and set cannot interleave.
        if (refreshing) return
        refreshing = true
        try {
            // A single hung call must not strand the UI in "Refreshing…" forever.
            val snap = try {
                // 20_000 ms; withTimeoutOrNull yields null on expiry instead of throwing, which is
                // why null is handled below as a timeout.
                withTimeoutOrNull(20_000) { api.overview() }
            } catch (e: ArcApi.NotSignedIn) {
                signedOut = true
                error = null
                return
            } catch (e: CancellationException) {
                // A poll that stops (pause, pane change) is no failure: no error is stored.
                throw e
            } catch (e: Exception) {
                // Offline / transient: surface the error, keep the last value.
                error = e.message ?: "Couldn't reach ARC."
                // Returning from inside try still runs finally, so refreshing is cleared and
                // attempted set on every path.
                return
            }
            if (snap == null) {
                error = "Timed out reading the hub."
                return
            }
            overview = snap
            signedOut = false
            error = null
        } finally {
            refreshing = false
            attempted = true
        }
    }

    /** A successful sign-in clears the signed-out gate immediately. */
    fun markSignedIn() {
        signedOut = false
        error = null
    }

    /**
     * An unknown id or no snapshot yet gives an empty list, never null.
     */
    fun readingsFor(id: String): List<Reading> = overview?.workspaces?.get(id).orEmpty()
}
