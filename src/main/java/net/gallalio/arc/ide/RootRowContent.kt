/*
 * Renders the root at an index as a directory RowItem labelled with root.label; a click opens
 * root.path through onOpenDir.
 */
package net.gallalio.arc.ide

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import net.gallalio.arc.net.Root

// One row of the roots LazyColumn.
class RootRowContent(
    private val items: List<Root>,
    private val onOpenDir: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val root = items[index]
        // Keyed on the callback and the root, so recomposition keeps the same handler until either
        // changes.
        val onClick = remember(onOpenDir, root) { OpenRootDirAction(onOpenDir, root) }
        RowItem(root.label, dir = true, onClick = onClick)
    }
}
