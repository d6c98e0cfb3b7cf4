/*
 * Value type pairing name and path with a directory flag and Long size.
 */
package net.gallalio.arc.net

data class Entry(val name: String, val path: String, val dir: Boolean, val size: Long)
