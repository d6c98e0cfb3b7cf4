/*
 * Pairs a code string with a path; GitState holds lists of these.
 */
package net.gallalio.arc.net

data class GitChange(val code: String, val path: String)
