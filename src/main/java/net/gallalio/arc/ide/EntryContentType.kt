/*
 * Adapts a per-entry content-type function into an index-based one by looking up items[index].
 */
package net.gallalio.arc.ide

import net.gallalio.arc.net.Entry

class EntryContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Entry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
