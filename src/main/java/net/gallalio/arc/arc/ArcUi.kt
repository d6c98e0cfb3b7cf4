/*
 * Shared Compose building blocks that the screens assemble: bordered panels, reading tiles laid
 * out in a two-column grid, event feed rows, tags, placeholder text and color lookups for statuses
 * and event kinds. ReadingGrid splits a list of Reading values into pairs and renders each one
 * through ReadingTile, so the Reading's known, value, unit, freshness and note fields decide what
 * each tile shows. EventRow turns its timestamp into local time through localTime and picks its
 * accent through eventColor. The only shared state is the TIME formatter, which uses the system
 * default zone as it stands when the formatter is first initialized.
 */
package net.gallalio.arc.arc

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import net.gallalio.arc.net.EventKind
import net.gallalio.arc.net.Freshness
import net.gallalio.arc.net.Reading
import net.gallalio.arc.ui.statusUnknown
import net.gallalio.arc.ui.statusUp

// Shared building blocks for the screens: panel, reading tile, live dot, tag,
// event row and the status/event color helpers.

private val TIME: DateTimeFormatter =
    DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault())

/**
 * A bordered, instrument-style panel. When given a [title] it gains a header
 * strip (optional [live] dot, title, optional [subtitle], optional trailing
 * [actions]); the body is always padded the same way so columns line up.
 */
@Composable
fun Panel(
    title: String? = null,
    subtitle: String? = null,
    live: Boolean = false,
    modifier: Modifier = Modifier,
    actions: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // The caller's modifier is applied first, so any padding it carries sits outside the border.
    // The clip comes before the border and background, so the fill is cut to the same 9dp rounded
    // corners.
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(9.dp))
            .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(9.dp))
            .background(MaterialTheme.colorScheme.surface),
    ) {
        // The header strip and its divider appear only for a non-null title; an empty title string
        // still produces the strip.
        if (title != null) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (live) {
                    LiveDot()
                    Spacer(Modifier.width(6.dp))
                }
                Text(
                    title,
                    maxLines = 1,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.labelSmall,
                )
                // The subtitle and the trailing spacer carry equal weight, so a long subtitle gets
                // at most half of the width left after the dot, title and actions, and ellipsizes
                // there.
                if (subtitle != null) {
                    Spacer(Modifier.width(8.dp))
                    Text(
                        subtitle,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp),
                        modifier = Modifier.weight(1f, fill = false),
                    )
                }
                // This weighted spacer pushes the actions to the right edge even when there is no
                // subtitle.
                Spacer(Modifier.weight(1f))
                actions?.invoke()
            }
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(MaterialTheme.colorScheme.outline),
            )
        }
        // The body keeps the same 10dp padding with or without a header, so content in titled and
        // untitled panels lines up.
        Column(Modifier.padding(10.dp), content = { content() })
    }
}

/** The small status dot used in panel headers and event rows. */
@Composable
fun LiveDot(color: Color = MaterialTheme.colorScheme.primary) {
    // A 6dp box with a 3dp corner radius is drawn as a full circle.
    Box(
        Modifier
            .size(6.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(color),
    )
}

/**
 * One reading: a quiet uppercase label over a bold instrument number with a
 * small trailing unit. Unknown readings show `—` with an optional note; stale
 * readings are marked as such.
 */
@Composable
fun ReadingTile(reading: Reading, modifier: Modifier = Modifier) {
    Column(
        modifier
            .clip(RoundedCornerShape(8.dp))
            .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(horizontal = 10.dp, vertical = 8.dp),
    ) {
        Text(
            reading.label.uppercase(),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall.copy(fontSize = 8.5.sp),
        )
        Spacer(Modifier.height(3.dp))
        // Only the known branch reads value, unit and freshness, and only the unknown branch reads
        // note. A known reading with a null value shows an empty number line.
        if (reading.known) {
            Row(verticalAlignment = Alignment.Bottom) {
                // With weight(1f, fill = false), the number shrinks and ellipsizes before it can
                // push the unit out of the row.
                Text(
                    reading.value ?: "",
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium.copy(fontSize = 17.sp),
                    modifier = Modifier.weight(1f, fill = false),
                )
                // A null or blank unit adds nothing. The small bottom padding sets the unit close
                // to the foot of the larger number.
                if (!reading.unit.isNullOrBlank()) {
                    Text(
                        reading.unit,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.padding(start = 2.dp, bottom = 1.dp),
                    )
                }
            }
            // Stale values get a dim marker so they don't pass for fresh ones.
            if (reading.freshness == Freshness.STALE) {
                Text(
                    "stale",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall.copy(fontSize = 8.5.sp),
                )
            }
        } else {
            // The dash uses the same 17sp style as a known value, so known and unknown tiles keep
            // the same height.
            Text(
                "—",
                color = statusUnknown,
                style = MaterialTheme.typography.titleMedium.copy(fontSize = 17.sp),
            )
            if (!reading.note.isNullOrBlank()) {
                Text(
                    reading.note,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall.copy(fontSize = 8.5.sp),
                )
            }
        }
    }
}

/** Readings in a 2-wide grid; the last row's second cell is left empty when odd. */
@Composable
fun ReadingGrid(readings: List<Reading>, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // For example, 5 readings become the rows [2, 2, 1], and an empty list renders no rows.
        readings.chunked(2).forEach { pair ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                pair.forEach { r ->
                    ReadingTile(r, Modifier.weight(1f))
                }
                // Without this spacer, the single tile on an odd last row would take the full
                // width instead of matching the half-width column above it.
                if (pair.size == 1) {
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

/** A small status/kind tag on a lightly tinted background. */
@Composable
fun Tag(text: String, color: Color = statusUnknown) {
    // The background is the text color at 13% alpha, so one color argument sets both the text and
    // its tint.
    Text(
        text,
        color = color,
        style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp),
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(color.copy(alpha = 0.13f))
            .padding(horizontal = 5.dp, vertical = 2.dp),
    )
}

/** ISO timestamp → local HH:mm:ss; falls back to its last 8 characters if unparsable. */
fun localTime(iso: String): String =
    try {
        // Instant.parse expects an ISO-8601 instant such as one ending in Z. The result is shown
        // in the zone TIME captured.
        TIME.format(Instant.parse(iso))
    } catch (e: Exception) {
        // Any parse failure falls back here. For input ending in "T12:34:56" this yields
        // "12:34:56", and a string shorter than 8 characters is returned whole.
        iso.takeLast(8)
    }

/** Accent color for a feed event, by its kind. */
@Composable
fun eventColor(kind: EventKind): Color = when (kind) {
    // Because this when is an expression with no else branch, it must cover every EventKind, so
    // adding a kind will not compile until it gets a color here.
    EventKind.TELEMETRY -> MaterialTheme.colorScheme.primary
    EventKind.HUMAN -> MaterialTheme.colorScheme.secondary
    EventKind.CRITICAL -> MaterialTheme.colorScheme.error
    EventKind.RECORD -> MaterialTheme.colorScheme.onSurfaceVariant
}

/** One feed row: an optionally divider-separated line of time · kind · type · detail. */
@Composable
fun EventRow(at: String, type: String, detail: String, kind: EventKind, showDivider: Boolean) {
    Column {
        // The divider is drawn above the row, so the caller decides which rows are separated from
        // the one before them.
        if (showDivider) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(MaterialTheme.colorScheme.outline),
            )
        }
        Row(
            Modifier.fillMaxWidth().padding(vertical = 5.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A fixed 54dp monospace column keeps the dots and text of every row aligned whatever
            // the time string's width.
            Text(
                localTime(at),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall.copy(
                    fontSize = 9.5.sp,
                    fontFamily = FontFamily.Monospace,
                ),
                modifier = Modifier.width(54.dp),
            )
            // The 4dp top padding lowers the dot toward the middle of the first text line, because
            // the row aligns its children to the top.
            Box(Modifier.padding(top = 4.dp)) {
                LiveDot(color = eventColor(kind))
            }
            Spacer(Modifier.width(8.dp))
            // This column takes all the width left after the time and dot, and each of its two
            // lines is cut to one line with an ellipsis.
            Column(Modifier.weight(1f)) {
                Text(
                    type,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = eventColor(kind),
                    style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp),
                )
                Text(
                    detail,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium.copy(fontSize = 11.sp),
                )
            }
        }
    }
}

/** A muted placeholder line. */
@Composable
fun EmptyNote(text: String) {
    // The vertical padding gives an empty panel body some height, close to that of a single feed
    // row.
    Text(
        text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium.copy(fontSize = 11.sp),
        modifier = Modifier.padding(vertical = 6.dp),
    )
}

/** Status color: up-like states, unknown or empty, and everything else as error. */
@Composable
fun statusColor(status: String): Color = when (status.lowercase()) {
    "up", "healthy", "running", "active" -> statusUp
    "unknown", "" -> statusUnknown
    else -> MaterialTheme.colorScheme.error
}
