package net.gallalio.arc.ide

/**
 * Returns null for every item, so no per-item key is supplied.
 */
object RootNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
