/*
 * Holds an integer code, output text, and whether a timeout occurred.
 */
package net.gallalio.arc.net

data class ExecResult(val code: Int, val output: String, val timedOut: Boolean)
