/*
 * Immutable value type of four strings; data-class equality compares all of them.
 */
package net.gallalio.arc.net

data class Container(val name: String, val image: String, val status: String, val health: String)
