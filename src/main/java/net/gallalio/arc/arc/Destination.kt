package net.gallalio.arc.arc

/** Where a workspace lives. */
enum class Destination(val label: String) { WEB("Web only"), PHONE("Phone only"), BOTH("Web + phone") }
