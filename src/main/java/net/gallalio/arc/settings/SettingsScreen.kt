/*
 * Renders a scrollable settings form whose text fields write each edit straight into the shared
 * Settings object, followed by an update section driven by UpdateService. The connection fields
 * and the apply button are independent: the button only invokes onApply, and nothing on this
 * screen reconnects on its own. The update section reads updates.state to choose its summary,
 * progress bar and button label. The button's coroutine reads updates.state again after each
 * suspending check or download to decide the next step, then hands the downloaded file to
 * Installer. A closing note reports whether SecureStore is using its unencrypted fallback.
 */
package net.gallalio.arc.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import net.gallalio.arc.BuildConfig
import net.gallalio.arc.ui.Field
import net.gallalio.arc.ui.FieldGroup
import net.gallalio.arc.ui.SecretField
import net.gallalio.arc.update.Installer
import net.gallalio.arc.update.UpdateService
import net.gallalio.arc.update.UpdateState

@Composable
fun SettingsScreen(
    settings: Settings,
    updates: UpdateService,
    installer: Installer,
    onApply: () -> Unit,
) {
    // The scope is tied to this composition, so an update coroutine still running when the screen
    // leaves composition is cancelled with it.
    val scope = rememberCoroutineScope()
    // Captured here because the click lambda runs outside composition, where LocalContext cannot
    // be read.
    val context = LocalContext.current
    // This snapshot is used only for rendering; the click handler reads updates.state afresh,
    // because this value is stale once check or download has suspended and returned.
    val state = updates.state
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        FieldGroup("ARC") {
            // Every keystroke is written to settings immediately; no URL validation happens here.
            Field("API base URL", settings.arcBaseUrl, onChange = { settings.arcBaseUrl = it })
            Text(
                "Everything the shell measures is read from this origin, and so is the editor. It sits " +
                    "behind the session — sign in with the email and password form, not the Google " +
                    "button: Google refuses OAuth inside an embedded WebView.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        FieldGroup("Hub") {
            Field("Host", settings.hubHost, onChange = { settings.hubHost = it })
            Field("Desktop port", settings.desktopPort, onChange = { settings.desktopPort = it }, number = true)
            SecretField("Desktop password", settings.desktopPassword, onChange = { settings.desktopPassword = it })
        }
        FieldGroup("Other nodes") {
            Field("Laptop host", settings.laptopHost, onChange = { settings.laptopHost = it })
            Field("Phone host", settings.phoneHost, onChange = { settings.phoneHost = it })
        }
        // This is the only control on the screen that calls onApply; the field edits above do not
        // trigger it.
        FilledTonalButton(
            onClick = onApply,
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        ) { Text("Apply and reconnect") }

        FieldGroup("Updates") {
            Field("Release manifest", settings.updateManifest, onChange = { settings.updateManifest = it })
            Text(
                "Installed ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The else branch covers every state not listed, such as the state before any check
            // has run.
            val summary = when (state) {
                is UpdateState.Checking -> "Checking…"
                is UpdateState.UpToDate -> "Up to date."
                is UpdateState.Available -> "Version ${state.release.versionName} ready to fetch."
                is UpdateState.Downloading -> "Downloading ${state.percent}%"
                is UpdateState.Ready -> "Downloaded and checksum verified."
                is UpdateState.Failed -> "Last attempt failed: ${state.reason}"
                else -> "Checked on launch. Installs only on your confirmation."
            }
            Text(summary, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            // For example, percent 45 gives progress 0.45.
            if (state is UpdateState.Downloading) {
                LinearProgressIndicator(
                    progress = { state.percent / 100f },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // Disabling the button while a check or download is shown keeps a tap from starting a
            // second one alongside it.
            val busy = state is UpdateState.Downloading || state is UpdateState.Checking
            FilledTonalButton(
                enabled = !busy,
                onClick = {
                    scope.launch {
                        // Use a finished download if there is one; otherwise check, fetch, then install.
                        val fresh = when {
                            // A finished download is reused without checking the manifest again.
                            updates.state is UpdateState.Ready -> updates.state
                            // Idle, UpToDate and Failed all trigger a fresh check, and the state
                            // is re-read afterwards. For example, Failed leads to a check, the
                            // check yields Available, and the next step downloads. If the check
                            // yields UpToDate, release ends up null and the tap does nothing more.
                            updates.state !is UpdateState.Available -> updates.check().let { updates.state }
                            else -> updates.state
                        }
                        val release = when (fresh) {
                            is UpdateState.Ready -> fresh
                            is UpdateState.Available -> {
                                // If the download does not end in Ready, for instance because it
                                // failed, the safe cast yields null and nothing is installed.
                                updates.download(fresh.release)
                                updates.state as? UpdateState.Ready
                            }
                            else -> null
                        }
                        if (release != null) {
                            // When install permission is missing, this tap only requests it. The
                            // state stays Ready, so the next tap goes straight to install without
                            // downloading again.
                            if (installer.canInstall()) installer.install(context, release.file)
                            else installer.requestPermission(context)
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            ) {
                // The label follows the same snapshot as the summary text, so the two always
                // describe the same state.
                Text(
                    when (state) {
                        is UpdateState.Ready -> "Install update"
                        is UpdateState.Available -> "Fetch ${state.release.versionName}"
                        is UpdateState.Downloading -> "Downloading…"
                        is UpdateState.Checking -> "Checking…"
                        else -> "Update now"
                    },
                )
            }
        }
        // Read at composition time, so the note reflects whichever storage SecureStore has settled
        // on.
        val storageNote = if (SecureStore.usingFallback) {
            "This device's keystore rejected encrypted storage, so credentials sit in app-private preferences — sandboxed, but not encrypted at rest."
        } else {
            "Credentials are encrypted with the Android keystore and never leave this device."
        }
        Text(
            storageNote,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
