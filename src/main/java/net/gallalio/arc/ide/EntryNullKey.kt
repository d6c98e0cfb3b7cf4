package net.gallalio.arc.ide

/**
 * Returns null for every item, so no per-item key is supplied.
 */
object EntryNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
