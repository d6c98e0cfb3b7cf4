/*
 * One port on a node, with its last probed reachability.
 */
package net.gallalio.arc.mesh

data class Service(
    val label: String,
    val port: Int,
    val state: Reach = Reach.UNKNOWN,
)
