/*
 * Service name and raw status text; parseOverview substitutes empty strings when absent.
 */
package net.gallalio.arc.net

data class ServiceStatus(val name: String, val status: String)
