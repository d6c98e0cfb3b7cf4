/*
 * One labeled workspace measurement; known requires a non-null value and recognized freshness.
 */
package net.gallalio.arc.net

data class Reading(
    val label: String,
    val value: String?,
    val unit: String?,
    val freshness: Freshness,
    val note: String?,
) {
    val known: Boolean get() = value != null && freshness != Freshness.UNKNOWN
}
