/*
 * Kinds of host in the mesh inventory; each Node carries one.
 */
package net.gallalio.arc.mesh

enum class NodeRole { HUB, LAPTOP, PHONE }
