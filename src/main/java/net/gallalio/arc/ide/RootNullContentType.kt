package net.gallalio.arc.ide

/**
 * Returns null for every item, so every item shares one content type.
 */
object RootNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
