package net.gallalio.arc.mesh

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.gallalio.arc.arc.Panel
import net.gallalio.arc.arc.Screen
import net.gallalio.arc.arc.Tag
import net.gallalio.arc.arc.statusColor
import net.gallalio.arc.arc.workspaceById

/**
 * The mesh: each node with its reach and its services' probed states. A service named after a
 * workspace (the hub's Desktop) opens that workspace through [onOpenWorkspace].
 */
@Composable
fun MeshScreen(nodes: List<Node>, scanning: Boolean, onScan: () -> Unit, onOpenWorkspace: (String) -> Unit) {
    Screen {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "${nodes.size} nodes",
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            TextButton(onClick = onScan, enabled = !scanning) { Text(if (scanning) "Scanning…" else "Scan") }
        }
        nodes.forEach { node ->
            Panel(
                title = node.name,
                subtitle = "${node.host} · ${node.subtitle}",
                actions = { Tag(node.reach.name, statusColor(node.reach.name)) },
            ) {
                node.services.forEach { svc ->
                    val target = workspaceById(svc.label.lowercase())
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable(enabled = target != null) { target?.let { onOpenWorkspace(it.id) } }
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(svc.label, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium)
                        Spacer(Modifier.padding(start = 6.dp))
                        Text(
                            ":${svc.port}",
                            modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        Tag(svc.state.name, statusColor(svc.state.name))
                    }
                }
            }
        }
    }
}
