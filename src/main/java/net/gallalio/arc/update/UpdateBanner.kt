/*
 * Renders an update banner whose content follows the current state of an UpdateService, and turns
 * taps into calls on that service or on an Installer. Nothing is drawn while the service is idle,
 * checking or up to date. Available, Ready and Failed each get a title, detail text and a primary
 * plus a dismissing button, while Downloading shows only a title and a progress bar. Download and
 * check calls are launched on a coroutine scope owned by this composition, while dismiss and the
 * installer calls run directly in the click handler. The installer uses the Android context read
 * during composition.
 */
package net.gallalio.arc.update

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * The in-window update surface. A quiet banner that appears only when there is news,
 * and offers each state's next step.
 * It is a thin view over [UpdateService]: the machine decides what the text is.
 */
@Composable
fun UpdateBanner(updates: UpdateService, installer: Installer) {
    // Read here because the onClick lambdas are not composable and cannot read LocalContext, and
    // the Ready branch hands this context to the installer.
    val context = LocalContext.current
    // Scope bound to this composition, so coroutines launched from it for download and check are
    // cancelled if the banner leaves composition.
    val scope = rememberCoroutineScope()

    when (val s = updates.state) {
        is UpdateState.Idle, is UpdateState.UpToDate, is UpdateState.Checking -> Unit
        else -> {
            // Shared frame for every visible state: full width with the primaryContainer
            // background, so each inner branch only supplies its content.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.primaryContainer)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Text color paired with the primaryContainer background, used by every text in
                // the branches below.
                val onContainer = MaterialTheme.colorScheme.onPrimaryContainer
                when (s) {
                    is UpdateState.Available -> {
                        val r = s.release
                        Text(
                            "Version ${r.versionName} available",
                            color = onContainer,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // Notes that are empty or whitespace only add no body line, so the buttons
                        // follow the title directly.
                        if (r.notes.isNotBlank()) {
                            Text(r.notes, color = onContainer, style = MaterialTheme.typography.bodyMedium)
                        }
                        Spacer(Modifier.height(6.dp))
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            FilledTonalButton(onClick = { scope.launch { updates.download(r) } }) { Text("Update") }
                            TextButton(onClick = { updates.dismiss() }) { Text("Not now") }
                        }
                    }
                    is UpdateState.Downloading -> {
                        Text(
                            "Downloading — ${s.percent}%",
                            color = onContainer,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Spacer(Modifier.height(8.dp))
                        // Maps the 0 to 100 percent onto the indicator's 0 to 1 range; for
                        // example, 42 becomes 0.42.
                        LinearProgressIndicator(progress = { s.percent / 100f }, modifier = Modifier.fillMaxWidth())
                    }
                    is UpdateState.Ready -> {
                        Text(
                            "Update ready",
                            color = onContainer,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text("Checksum verified.", color = onContainer, style = MaterialTheme.typography.bodyMedium)
                        Spacer(Modifier.height(6.dp))
                        // The button label also calls canInstall(), but only when this composes,
                        // so it can lag behind the check the click makes.
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // canInstall() is checked at tap time, so it is never latched.
                            FilledTonalButton(onClick = {
                                if (installer.canInstall()) installer.install(context, s.file)
                                else installer.requestPermission(context)
                            }) { Text(if (installer.canInstall()) "Install" else "Allow installs") }
                            TextButton(onClick = { updates.dismiss() }) { Text("Later") }
                        }
                    }
                    is UpdateState.Failed -> {
                        Text(
                            "Update check failed",
                            color = onContainer,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text(s.reason, color = onContainer, style = MaterialTheme.typography.bodyMedium)
                        Spacer(Modifier.height(6.dp))
                        // Retry and Dismiss.
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            FilledTonalButton(onClick = { scope.launch { updates.check() } }) { Text("Try again") }
                            TextButton(onClick = { updates.dismiss() }) { Text("Dismiss") }
                        }
                    }
                    // Never reached, because the outer when already draws nothing for these three
                    // states.
                    UpdateState.Idle, UpdateState.Checking, UpdateState.UpToDate -> Unit
                }
            }
        }
    }
}
