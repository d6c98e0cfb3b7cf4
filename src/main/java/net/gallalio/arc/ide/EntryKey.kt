/*
 * Turns a per-entry key function into an index-based one; an index outside items throws.
 */
package net.gallalio.arc.ide

import net.gallalio.arc.net.Entry

// Key lambda for `LazyColumn.items`.
class EntryKey(
    private val key: (Any) -> Any,
    private val items: List<Entry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
