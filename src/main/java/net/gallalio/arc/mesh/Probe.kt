/*
 * Checks which services of each mesh node accept a TCP connection, and builds the fixed node list
 * from user settings. inventory yields nodes whose services start as UNKNOWN. probeAll then probes
 * every service of every node through probePort and returns copies with each state set to UP or
 * DOWN, keeping the input order of nodes and services.
 */
package net.gallalio.arc.mesh

import java.net.InetSocketAddress
import java.net.Socket

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

import net.gallalio.arc.settings.Settings

/** Non-root reachability: a plain TCP connect with a short timeout. */
suspend fun probePort(host: String, port: Int, timeoutMs: Int = 2500): Boolean =
    withContext(Dispatchers.IO) {
        // Any failure, such as a refused connection, a timeout or an unresolvable host, becomes
        // false instead of being thrown.
        runCatching {
            Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }
            true
        }.getOrDefault(false)
    }

/**
 * Nodes and their services are probed concurrently, so the total wait is bounded by the slowest
 * probe rather than the sum of all probes.
 */
suspend fun probeAll(nodes: List<Node>): List<Node> = coroutineScope {
    nodes.map { node ->
        async {
            val services = node.services.map { svc ->
                async {
                    svc.copy(
                        state = if (probePort(node.host, svc.port)) Reach.UP else Reach.DOWN,
                    )
                }
            }.awaitAll()
            // The node's reach is then derived from these fresh states.
            node.copy(services = services)
        }
    }.awaitAll()
}

/** The known inventory, with host/port taken from user settings. */
fun inventory(settings: Settings): List<Node> = listOf(
    Node(
        name = "homehub",
        host = settings.hubHost,
        subtitle = "Ubuntu 26.04 · always-on hub",
        role = NodeRole.HUB,
        services = listOf(
            Service("Shell", 7681),
            Service("Desktop", settings.desktopPort.toIntOrNull() ?: 6080),
            Service("SSH", 22),
        ),
    ),
    Node(
        name = "msi",
        host = settings.laptopHost,
        subtitle = "Windows · laptop",
        role = NodeRole.LAPTOP,
        services = listOf(
            Service("RDP", 3389),
            Service("SSH", 22),
            Service("RustDesk", 21118),
        ),
    ),
    Node(
        name = "samsung-user-s25",
        host = settings.phoneHost,
        subtitle = "Android · this phone",
        role = NodeRole.PHONE,
        services = listOf(Service("ADB", 5555)),
    ),
)
