/*
 * Lays out the Arc shell in Compose: the upper area is a row holding the workspace rail beside a
 * column of header and screen content, and the environment bar runs along the bottom. State comes
 * in as the current environment, the active workspace and the live poll state. Taps go back out
 * through the onPickEnv, onPickWorkspace and onRefresh callbacks, and no state is kept here apart
 * from the rail's scroll position. The rail switches between icon buttons and labelled rows on
 * isWide(). The header derives its live dot and error banner from ArcLive's overview and error
 * fields.
 */
package net.gallalio.arc.arc

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.gallalio.arc.ui.isWide
import net.gallalio.arc.ui.statusUnknown

/**
 * The Arc shell: the workspace rail down the side, the header and the screen content beside it,
 * and the environment switcher along the bottom.
 */
@Composable
internal fun ArcShell(
    env: ArcEnv,
    active: ArcWorkspace,
    onPickEnv: (ArcEnv) -> Unit,
    onPickWorkspace: (ArcWorkspace) -> Unit,
    onRefresh: () -> Unit,
    live: ArcLive,
    content: @Composable () -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        // The weighted row is measured after the unweighted EnvBar, so the bar keeps its fixed
        // height at the bottom and the row takes all the height that is left.
        Row(Modifier.weight(1f)) {
            WorkspaceRail(env, active, onPickWorkspace)
            // This column gets the width left over after the rail's fixed 208dp or 50dp.
            Column(Modifier.fillMaxHeight().weight(1f)) {
                ShellHeader(env, active, live, onRefresh)
                // The header grows by the height of the error banner when one is shown, and the
                // weighted content box shrinks by the same amount.
                Box(Modifier.weight(1f)) { content() }
            }
        }
        EnvBar(env, onPickEnv)
    }
}

/**
 * The vertical navigator — the workspaces of *this* environment, grouped.
 *
 * On a phone in portrait it's a narrow icon strip; past [isWide] it's a labelled rail with group
 * headings.
 */
@Composable
private fun WorkspaceRail(
    env: ArcEnv,
    workspace: ArcWorkspace,
    onPickWorkspace: (ArcWorkspace) -> Unit,
) {
    // The rail's width, padding, alignment, group headings and choice of entry composable all
    // derive from this single value, so they all switch together.
    val wide = isWide()
    Column(
        Modifier
            .width(if (wide) 208.dp else 50.dp)
            .fillMaxHeight()
            .background(MaterialTheme.colorScheme.surface)
            // Scrolls when the groups are taller than the window.
            .verticalScroll(rememberScrollState())
            .padding(horizontal = if (wide) 8.dp else 0.dp, vertical = 6.dp),
        horizontalAlignment = if (wide) Alignment.Start else Alignment.CenterHorizontally,
    ) {
        // Groups are drawn in the order groupsIn returns them. The index gi exists only to treat
        // the first group differently: it gets 4dp top padding instead of 14dp on the wide rail,
        // and no divider in front of it on the narrow rail.
        groupsIn(env).forEachIndexed { gi, group ->
            if (wide) {
                Text(
                    group.label.uppercase(),
                    modifier = Modifier.padding(start = 10.dp, top = if (gi == 0) 4.dp else 14.dp, bottom = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.5.sp),
                )
            } else if (gi != 0) {
                // The narrow rail has no room for headings, so a 22dp rule separates groups
                // instead, and only between them; three groups give two rules.
                Box(
                    Modifier
                        .padding(vertical = 5.dp)
                        .width(22.dp)
                        .height(1.dp)
                        .background(MaterialTheme.colorScheme.outline),
                )
            }
            // workspacesIn is filtered once per group, so a workspace whose group is missing from
            // groupsIn(env) is never shown. Within a group, workspaces keep the order workspacesIn
            // returns.
            workspacesIn(env).filter { it.group == group }.forEach { ws ->
                if (wide) {
                    // Selection compares ids rather than whole objects, so another instance with
                    // the same id still shows as selected.
                    RailRow(ws, selected = ws.id == workspace.id, onClick = { onPickWorkspace(ws) })
                } else {
                    RailButton(ws, selected = ws.id == workspace.id, onClick = { onPickWorkspace(ws) })
                }
            }
        }
    }
}

/** A full-width, labelled row for the wide rail — icon, then the name the icon isn't carrying. */
@Composable
private fun RailRow(workspace: ArcWorkspace, selected: Boolean, onClick: () -> Unit) {
    // The outer padding comes before clip, leaving a 1dp gap outside the rounded highlight. Clip
    // comes before background and clickable so both the fill and the touch ripple are rounded. The
    // inner padding comes after clickable, so the whole padded row responds to taps.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 1.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(
                if (selected) MaterialTheme.colorScheme.primaryContainer
                else MaterialTheme.colorScheme.surface,
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The description is null because the label text next to the icon already names the
        // workspace.
        Icon(
            workspace.icon,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = if (selected) MaterialTheme.colorScheme.primary
            else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.width(11.dp))
        // Kept to one ellipsized line so a long name cannot wrap inside the fixed-width rail.
        Text(
            workspace.label,
            color = if (selected) MaterialTheme.colorScheme.primary
            else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** The phone-width rail entry — icon alone, labelled by its description. */
@Composable
private fun RailButton(workspace: ArcWorkspace, selected: Boolean, onClick: () -> Unit) {
    // A 38dp tap target centred in the 50dp strip, clipped before background and clickable so the
    // highlight and ripple share the rounded corners.
    Box(
        Modifier
            .padding(vertical = 2.dp)
            .size(38.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(
                if (selected) MaterialTheme.colorScheme.primaryContainer
                else MaterialTheme.colorScheme.surface,
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Without a text label, the icon's content description is the only name the workspace has
        // for accessibility.
        Icon(
            workspace.icon,
            contentDescription = workspace.label,
            modifier = Modifier.size(18.dp),
            tint = if (selected) MaterialTheme.colorScheme.primary
            else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * The breadcrumb bar over every screen: environment / workspace, a live dot and the refresh
 * control. When the last poll failed, a banner under it shows the error.
 */
@Composable
private fun ShellHeader(
    env: ArcEnv,
    workspace: ArcWorkspace,
    live: ArcLive,
    onRefresh: () -> Unit,
) {
    // Stacks the breadcrumb row, the optional error banner and a 1dp divider.
    Column(Modifier) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(38.dp)
                .padding(start = 10.dp, end = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                env.label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp),
            )
            Text(
                " / ",
                color = statusUnknown,
                style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp),
            )
            // The label shares the row's leftover width with the Spacer by weight. With fill =
            // false it takes no more than it needs, up to its share, and ellipsizes past that.
            Text(
                workspace.label,
                modifier = Modifier.weight(1f, fill = false),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.5.sp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // This Spacer pushes the live dot and the refresh button to the end of the row.
            Spacer(Modifier.weight(1f))
            // Before the first poll result there is neither an overview nor an error, so no dot is
            // drawn. An error turns the dot to the error colour even while an older overview is
            // still present.
            if (live.overview != null || live.error != null) {
                LiveDot(if (live.error != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(6.dp))
            }
            // The refresh button is always shown, whatever the live state.
            IconButton(onClick = onRefresh, modifier = Modifier.size(34.dp)) {
                Icon(Icons.Filled.Refresh, contentDescription = "Refresh")
            }
        }
        // The banner appears only while error is non-null. For example, an error "timeout" with an
        // overview still present reads "timeout · showing the last reading", and with no overview
        // it reads just "timeout".
        live.error?.let {
            // Only mention the last reading when there is one still on screen.
            val text = if (live.overview != null) "$it · showing the last reading" else it
            Text(
                text,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.error.copy(alpha = 0.10f))
                    .padding(horizontal = 10.dp, vertical = 3.dp),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.5.sp),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // This divider sits under the banner when one is shown, so it always separates the header
        // from the content.
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(MaterialTheme.colorScheme.outline),
        )
    }
}

/**
 * The environment switcher along the bottom: one icon-and-label tile per environment, the current
 * one highlighted.
 */
@Composable
private fun EnvBar(
    env: ArcEnv,
    onPickEnv: (ArcEnv) -> Unit,
) {
    Column(Modifier) {
        // A rule along the top edge separates the bar from the content above it.
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(MaterialTheme.colorScheme.outline),
        )
        Row(
            Modifier
                .fillMaxWidth()
                .height(54.dp)
                .background(MaterialTheme.colorScheme.surface),
            verticalAlignment = Alignment.Top,
        ) {
            // One tile per ArcEnv entry, in declaration order. Each tile is weighted 1f, so the
            // width is split equally; four entries would each get a quarter.
            ArcEnv.entries.forEach { e ->
                val selected = e == env
                // clickable comes before the padding, so the whole tile, padding included,
                // responds to taps.
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .background(
                            if (selected) MaterialTheme.colorScheme.primaryContainer
                            else MaterialTheme.colorScheme.surface,
                        )
                        .clickable { onPickEnv(e) }
                        .padding(horizontal = 2.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The description is null because the label text below the icon names the
                    // environment.
                    Icon(
                        e.icon,
                        contentDescription = null,
                        modifier = Modifier.size(17.dp),
                        tint = if (selected) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(2.dp))
                    // Centred and limited to one ellipsized line, because each tile's width
                    // shrinks as more environments are added.
                    Text(
                        e.label,
                        color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.5.sp),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}
