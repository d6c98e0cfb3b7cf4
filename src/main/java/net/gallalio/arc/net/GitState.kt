/*
 * Repo and branch strings, a GitChange list, and a diff that may be null.
 */
package net.gallalio.arc.net

data class GitState(
    val repo: String,
    val branch: String,
    val changes: List<GitChange>,
    val diff: String?
)
