/*
 * Adapts a per-root content-type function into an index-based one by looking up items[index].
 */
package net.gallalio.arc.ide

import net.gallalio.arc.net.Root

class RootContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Root>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
