/*
 * Fixed set of four categories that each ArcEvent carries in its kind field.
 */
package net.gallalio.arc.net

enum class EventKind { TELEMETRY, HUMAN, CRITICAL, RECORD }
