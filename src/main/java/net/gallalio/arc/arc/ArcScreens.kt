package net.gallalio.arc.arc

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.gallalio.arc.net.Freshness
import net.gallalio.arc.net.Overview
import net.gallalio.arc.net.Reading

/** A scrolling column of panels, the layout every read-only screen shares. */
@Composable
internal fun Screen(content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) { content() }
}

/** A live hub gauge as a reading tile; a missing value shows as unknown. */
private fun gauge(label: String, value: Any?, unit: String? = null) =
    Reading(label, value?.toString(), unit, if (value == null) Freshness.UNKNOWN else Freshness.LIVE, null)

/** 93784 s → "1d 2h 3m". */
private fun uptime(seconds: Long): String {
    val d = seconds / 86_400
    val h = seconds % 86_400 / 3_600
    val m = seconds % 3_600 / 60
    return if (d > 0) "${d}d ${h}h ${m}m" else "${h}h ${m}m"
}

/** A label on the left, tags on the right. */
@Composable
private fun StatusRow(label: String, detail: String?, tags: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(label, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium)
            if (detail != null) {
                Text(
                    detail,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) { tags() }
    }
}

/** The Command Deck: hub telemetry, services, the deck's readings, the event timeline and versions. */
@Composable
fun DeckScreen(overview: Overview?, readings: List<Reading>) {
    if (overview == null) {
        Screen { ArcScreensNote() }
        return
    }
    val hub = overview.hub
    Screen {
        Panel(title = hub.hostname, subtitle = "${hub.platform} · ${localTime(overview.observedAt)}", live = true) {
            ReadingGrid(
                listOf(
                    gauge("Host", hub.hostname),
                    gauge("Uptime", uptime(hub.uptimeSeconds)),
                    gauge("CPUs", hub.cpus),
                    gauge("CPU", hub.cpuPercent, "%"),
                    gauge("Load", hub.load1?.let { "%.2f".format(it) }),
                    gauge("Memory", hub.memoryUsedPercent, "%"),
                    gauge("Disk /", hub.diskRootPercent),
                    gauge("Storage box", hub.diskBoxPercent),
                ),
            )
        }
        Panel(title = "Services") {
            if (overview.services.isEmpty()) EmptyNote("No services reported.")
            overview.services.forEach { s -> StatusRow(s.name, null) { Tag(s.status, statusColor(s.status)) } }
        }
        Panel(title = "Readings") {
            if (readings.isEmpty()) EmptyNote("No readings for the deck.") else ReadingGrid(readings)
        }
        Panel(title = "Timeline", live = true) {
            if (overview.events.isEmpty()) EmptyNote("Nothing has happened yet.")
            overview.events.forEachIndexed { i, e -> EventRow(e.at, e.type, e.detail, e.kind, showDivider = i > 0) }
        }
        Panel(title = "Versions") {
            val v = overview.versions
            StatusRow("Web", v.webSubject) { Tag(v.webCommit?.take(7) ?: "unknown") }
            StatusRow("Mobile", null) {
                Tag(v.mobileVersionName?.let { "$it (${v.mobileVersionCode})" } ?: "unknown")
            }
        }
    }
}

/** The hub's containers with their status and health, under the mesh. */
@Composable
fun ContainersPanel(overview: Overview?) {
    val containers = overview?.containers.orEmpty()
    Panel(title = "Containers", subtitle = "${containers.size}", modifier = Modifier.padding(10.dp)) {
        if (containers.isEmpty()) EmptyNote("No containers reported.")
        containers.forEach { c ->
            StatusRow(c.name, c.image) {
                Tag(c.status, statusColor(c.status))
                if (c.health.isNotBlank()) Tag(c.health, statusColor(c.health))
            }
        }
    }
}

/** A workspace that lives on the web: what it is, its readings, and a way to open it. */
@Composable
fun RegisterScreen(workspace: ArcWorkspace, readings: List<Reading>, onOpenWeb: (String) -> Unit) {
    Screen {
        Panel(title = workspace.label, subtitle = workspace.destination.label) {
            Text(workspace.description, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(6.dp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                workspace.surfaces.forEach { Tag(it, MaterialTheme.colorScheme.primary) }
            }
        }
        Panel(title = "Readings") {
            if (readings.isEmpty()) EmptyNote("No readings for ${workspace.label}.") else ReadingGrid(readings)
        }
        workspace.webPath?.let { path ->
            FilledTonalButton(onClick = { onOpenWeb(path) }, modifier = Modifier.fillMaxWidth()) {
                Text("Open ${workspace.label} on the web")
            }
        }
    }
}
