package net.gallalio.arc

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch
import net.gallalio.arc.arc.ArcEnv
import net.gallalio.arc.arc.ArcLive
import net.gallalio.arc.arc.ArcPolling
import net.gallalio.arc.arc.ArcShell
import net.gallalio.arc.arc.ContainersPanel
import net.gallalio.arc.arc.DeckScreen
import net.gallalio.arc.arc.Pane
import net.gallalio.arc.arc.RegisterScreen
import net.gallalio.arc.arc.WORKSPACES
import net.gallalio.arc.arc.workspacesIn
import net.gallalio.arc.auth.SignInScreen
import net.gallalio.arc.console.Console
import net.gallalio.arc.console.ConsoleHost
import net.gallalio.arc.console.ConsoleScreen
import net.gallalio.arc.ide.IdeScreen
import net.gallalio.arc.mesh.MeshScreen
import net.gallalio.arc.mesh.inventory
import net.gallalio.arc.mesh.probeAll
import net.gallalio.arc.net.ArcApi
import net.gallalio.arc.settings.Settings
import net.gallalio.arc.settings.SettingsScreen
import net.gallalio.arc.ui.ArcTheme
import net.gallalio.arc.update.Installer
import net.gallalio.arc.update.UpdateBanner
import net.gallalio.arc.update.UpdateService

class MainActivity : ComponentActivity() {
    private var host: ConsoleHost? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host is built from the application context, not the activity, so it does not hold on
        // to this activity once it has been destroyed.
        val h = ConsoleHost(applicationContext)
        host = h
        setContent {
            ArcTheme {
                ArcApp(h)
            }
        }
    }

    /**
     * The host is torn down before super.onDestroy(), and the field is cleared so a second destroy
     * cannot reach it.
     */
    override fun onDestroy() {
        host?.destroy()
        host = null
        super.onDestroy()
    }
}

/**
 * The whole ARC app: env → workspace → pane. Live registry data flows from
 * the API via [ArcLive].
 */
@Composable
private fun ArcApp(host: ConsoleHost) {
    val context = LocalContext.current
    // remember keeps one instance of each across recompositions. The update service and installer
    // hold the application context, not the activity.
    val settings = remember { Settings(context) }
    val updates = remember { UpdateService(context.applicationContext) }
    val installer = remember { Installer(context.applicationContext) }
    val scope = rememberCoroutineScope()

    // Recreated whenever the ARC base URL changes in Settings.
    val api = remember(settings.arcBaseUrl) { ArcApi(settings.arcBaseUrl) }
    val live = remember { ArcLive() }
    var env by remember { mutableStateOf(ArcEnv.CONSOLE) }
    // The start id is fixed rather than derived from env. If it names no workspace, the fallback
    // below applies.
    var activeId by remember { mutableStateOf("deck") }
    var nodes by remember { mutableStateOf(inventory(settings)) }
    var scanning by remember { mutableStateOf(false) }
    var signingIn by remember { mutableStateOf(false) }

    // When activeId matches no workspace, this falls back to the first workspace of the current
    // env. first() throws if that env has no workspaces.
    val workspace = WORKSPACES.firstOrNull { it.id == activeId } ?: workspacesIn(env).first()

    // Probes all known nodes; ignored while a scan is already running.
    fun rescan() {
        // The flag is set before launching, so a second call in the same frame returns here
        // instead of starting an overlapping probe.
        if (scanning) return
        scanning = true
        scope.launch {
            // The probe starts from the nodes list as it was at launch. An inventory reload made
            // meanwhile is overwritten when this finishes.
            nodes = probeAll(nodes)
            scanning = false
        }
    }

    // boot: mesh scan + update check.
    LaunchedEffect(Unit) { rescan(); updates.check() }
    LaunchedEffect(api) { if (!api.hasSession()) signingIn = true }

    LaunchedEffect(live.signedOut) { if (live.signedOut) signingIn = true }

    // Live data polling for the active workspace.
    ArcPolling(
        live,
        api,
        workspace,
    )

    // ── Desktop Console lifecycle ────────────────────────────────────────
    val console = if (workspace.pane == Pane.DESKTOP) Console("desktop", settings.desktopUrl) else null
    // With no desktop console this is false, which disables the BackHandler so the system's back
    // behaviour applies.
    val canGoBack = console?.let { host.canGoBack(it.key) } ?: false

    // Back walks the desktop console's page history while it can go back;
    // otherwise the system handles it.
    BackHandler(canGoBack) {
        if (console != null) host.goBack(console.key)
    }

    // ── ARC Sign‑In Gate ─────────────────────────────────────────────────
    if (signingIn) {
        Scaffold { contentPadding ->
            Box(Modifier.fillMaxSize().padding(contentPadding).background(MaterialTheme.colorScheme.background)) {
                SignInScreen(arcBaseUrl = settings.arcBaseUrl) {
                    signingIn = false
                    live.markSignedIn()
                }
            }
        }
        // Returning here skips the main Scaffold and polling UI until sign-in completes. The
        // BackHandler and effects above are still registered.
        return   // <- absorb all main-content composition until signed-in
    }

    Scaffold { contentPadding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(contentPadding)
                .background(MaterialTheme.colorScheme.background),
        ) {
            UpdateBanner(updates = updates, installer = installer)
        ArcShell(
            env = env,
            active = workspace,
            onPickEnv = { e ->
                env = e
                // only snap to another workspace if the current one is not in the new env
                if (workspace.env != e) activeId = workspacesIn(e).first().id
            },
            onPickWorkspace = { activeId = it.id },
            onRefresh = {
                scope.launch { live.refresh(api) }
                if (workspace.pane == Pane.MESH) rescan()
            },
            live = live,
        ) {
            // Branch order matters: a present console wins over every pane type, including DESKTOP
            // itself.
            when {
                // The desktop console replaces the workspace's own screen while shown.
                console != null -> ConsoleScreen(host = host, console = console)
                // Readings are looked up by workspace id, so each workspace shows only its own
                // series.
                workspace.pane == Pane.DECK -> DeckScreen(live.overview, live.readingsFor(workspace.id))
                workspace.pane == Pane.MESH -> {
                    Column(Modifier.fillMaxSize()) {
                        // weight(1f) gives the mesh view all leftover height, so ContainersPanel
                        // keeps its own height beneath it.
                        Box(Modifier.weight(1f)) {
                            MeshScreen(
                                nodes = nodes,
                                scanning = scanning,
                                onScan = { rescan() },
                                onOpenWorkspace = { id -> activeId = id },   // jump to the workspace with that id
                            )
                        }
                        ContainersPanel(live.overview)
                    }
                }
                workspace.pane == Pane.CODE -> IdeScreen(api)
                workspace.pane == Pane.SETTINGS -> SettingsScreen(settings, updates, installer) {
                    // Drop the cached desktop console, reload the node inventory and rescan.
                    host.invalidate("desktop")
                    // The inventory is re-read because the settings that produce it may have just
                    // changed. Otherwise the rescan would probe the old node list.
                    nodes = inventory(settings)
                    rescan()
                }
                else -> {
                    // Readings are fetched per workspace id for any pane not matched above.
                    val readings = live.readingsFor(workspace.id)
                    // Opens the given path under the ARC base URL in an external viewer.
                    RegisterScreen(
                        workspace,
                        readings,
                        onOpenWeb = { path ->
                            val url = "${settings.arcBaseUrl.trimEnd('/')}$path"
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                            )
                        },
                    )
                }
            }
        }
        }
    }
}
