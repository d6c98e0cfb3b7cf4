package net.gallalio.arc.arc

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A small refresh icon in the surface's secondary colour. */
@Composable
private fun ArcShellRefreshIcon() = Icon(
    Icons.Filled.Refresh,
    contentDescription = "Refresh",
    Modifier.size(16.dp),
    tint = MaterialTheme.colorScheme.onSurfaceVariant,
)
