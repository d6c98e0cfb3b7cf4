/*
 * Renders the entry at an index as a RowItem showing its name, directory flag and size, and
 * clicking it goes to onOpenDir or onOpenFile depending on the entry type.
 */
package net.gallalio.arc.ide

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import net.gallalio.arc.net.Entry

// One row of the listing LazyColumn.
class EntryRowContent(
    private val items: List<Entry>,
    private val onOpenDir: (String) -> Unit,
    private val onOpenFile: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        // Keyed on the entry and both callbacks, so recomposition reuses the same handler until
        // one of them changes.
        val onClick = remember(entry, onOpenDir, onOpenFile) {
            OpenEntryAction(entry, onOpenDir, onOpenFile)
        }
        RowItem(
            name = entry.name,
            dir = entry.dir,
            size = entry.sizeOf(),
            onClick = onClick,
        )
    }
}
