/*
 * Pairs a label with a path; TreeListing holds these as roots.
 */
package net.gallalio.arc.net

data class Root(val label: String, val path: String)
