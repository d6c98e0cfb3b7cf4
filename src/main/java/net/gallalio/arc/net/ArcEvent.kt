/*
 * Immutable event record: four strings plus an EventKind category, compared by value.
 */
package net.gallalio.arc.net

data class ArcEvent(
    val id: String,
    val at: String,
    val type: String,
    val detail: String,
    val kind: EventKind
)
