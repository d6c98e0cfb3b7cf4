package net.gallalio.arc.net

/** One directory listing; `path` may be null. */
data class TreeListing(
    val path: String?,
    val roots: List<Root>,
    val entries: List<Entry>,
)
