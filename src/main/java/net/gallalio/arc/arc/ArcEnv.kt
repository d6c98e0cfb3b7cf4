/*
 * Defines the four environments, each with a display label, a one-line blurb and an icon.
 * Workspaces pick one through their env field, and the ArcData lookups filter by it.
 */
package net.gallalio.arc.arc

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material.icons.filled.Work
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A named working world: a complete, self-contained set of workspaces.
 */
enum class ArcEnv(val label: String, val blurb: String, val icon: ImageVector) {
  /**
   * Declaration order is the order of ArcEnv.entries. CONSOLE is also the env the app starts in.
   */
  CONSOLE(
    "Console",
    "The machine. Mission, mesh, Claude, code — remote control of everything you run.",
    Icons.Filled.Terminal,
  ),
  PERSONAL(
    "Personal",
    "You. Reflection, the day's tasks, your own documents.",
    Icons.Filled.AccountCircle,
  ),
  PROFESSIONAL(
    "Professional",
    "The practice. Money, notes, files and lookups.",
    Icons.Filled.Work,
  ),
  SHARED(
    "Shared",
    "The common room — chat, notes and tasks others can reach, and the archive.",
    Icons.Filled.Share,
  ),
}
