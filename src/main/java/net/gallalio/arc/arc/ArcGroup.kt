/*
 * Declaration order fixes the order in which groupsIn returns groups.
 */
package net.gallalio.arc.arc

/** Sidebar grouping. */
enum class ArcGroup(val label: String) {
  SYSTEM("System"),
  WORK("Work"),
  PERSONAL("Personal"),
  SHARED("Shared"),
}
