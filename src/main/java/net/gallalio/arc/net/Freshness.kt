/*
 * Three fixed states, LIVE, STALE and UNKNOWN, with no attached data.
 */
package net.gallalio.arc.net

enum class Freshness { LIVE, STALE, UNKNOWN }
