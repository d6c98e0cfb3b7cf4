/*
 * Value type pairing a path string with its full content string.
 */
package net.gallalio.arc.net

data class FileBody(val path: String, val content: String)
