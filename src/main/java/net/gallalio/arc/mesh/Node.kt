package net.gallalio.arc.mesh

/** One host on the mesh and the TCP-reachable services it runs. */
data class Node(
    val name: String,
    val host: String,
    val subtitle: String,
    val role: NodeRole,
    val services: List<Service>,
) {
    /**
     * One UP service makes the node UP; an empty service list counts as DOWN, since all() is true
     * on empty.
     */
    val reach: Reach
        get() = when {
            services.any { it.state == Reach.UP } -> Reach.UP
            services.all { it.state == Reach.DOWN } -> Reach.DOWN
            else -> Reach.UNKNOWN
        }
}
