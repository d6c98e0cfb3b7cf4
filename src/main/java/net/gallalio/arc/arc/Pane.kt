package net.gallalio.arc.arc

/** The phone shell's panes. */
enum class Pane { DECK, MESH, CODE, DESKTOP, SETTINGS }
