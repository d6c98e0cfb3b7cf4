package net.gallalio.arc.mesh

/** Reachability of one service. [UNKNOWN] = not probed yet or inconclusive. */
enum class Reach { UNKNOWN, UP, DOWN }
