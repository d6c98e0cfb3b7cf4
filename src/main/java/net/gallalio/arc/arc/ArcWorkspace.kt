package net.gallalio.arc.arc

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One entry in the workspace catalog. [destination] says where the workspace
 * lives; [webPath]/[pane] say where it resolves, and either may be absent.
 * [surfaces] lists the surfaces the workspace is described by.
 */
data class ArcWorkspace(
    val id: String,
    val label: String,
    val icon: ImageVector,
    val group: ArcGroup,
    val env: ArcEnv,
    val destination: Destination,
    val description: String,
    val surfaces: List<String>,
    val pane: Pane? = null,
    val webPath: String? = null,
)
