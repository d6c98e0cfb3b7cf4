/*
 * Holds the fixed catalogue of workspaces as one top-level list, plus lookups that filter it by
 * environment, id or group. Each entry ties an id and title to an icon, a sidebar group, an
 * environment, a destination, a description, its surface names and, for some, a pane or a web
 * path. Group and environment are set independently, so a workspace can sit in the WORK group
 * inside the PERSONAL env, as pulse does. List order matters, because the filters keep it: the
 * first entry listed for an env is the one a caller taking first() lands on.
 */
package net.gallalio.arc.arc

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.DesktopWindows
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Hub
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Wallet

/**
 * The workspace catalogue.
 *
 * `Pane.MESH` and `Pane.CODE` are the two places this app is bigger than the
 * web client: the device inventory the web client never had a Devices view for,
 * and the editor framed in-app instead of in a browser tab.
 */
val WORKSPACES: List<ArcWorkspace> = listOf(
  // Console — the mobile remote-control surface.
  ArcWorkspace("deck", "Command Deck", Icons.Filled.Speed, ArcGroup.SYSTEM, ArcEnv.CONSOLE, Destination.BOTH,
    "Mission, grown up. System state, the live event timeline, and anything the AI wants a human to sign off on.",
    listOf("Telemetry", "Event timeline", "Proposals", "Alerts"), pane = Pane.DECK, webPath = "/mission"),

  // The genuine mobile extra — there is no web equivalent of a Devices view.
  ArcWorkspace("mesh", "Mesh", Icons.Filled.Hub, ArcGroup.SYSTEM, ArcEnv.CONSOLE, Destination.BOTH,
    "Devices, services, containers and agent health. The one genuinely new top-level surface — the web client has never had a Devices view.",
    listOf("Devices", "Containers", "Network map", "Agents"), pane = Pane.MESH),

  // The editor, inline rather than in a browser tab.
  ArcWorkspace("code", "Code", Icons.Filled.Code, ArcGroup.SYSTEM, ArcEnv.CONSOLE, Destination.BOTH,
    "The editor on the hub: files, git and exec, framed in-app rather than in a browser tab.",
    listOf("Editor", "Git", "Exec"), pane = Pane.CODE),

  // The hub's desktop, live over noVNC. Phone only. Console — it drives the
  // machine, not you.
  ArcWorkspace("desktop", "Desktop", Icons.Filled.DesktopWindows, ArcGroup.SYSTEM, ArcEnv.CONSOLE, Destination.PHONE,
    description = "The hub's desktop, live over noVNC on the tailnet. A second screen for your phone or tablet: view and drive the XFCE session from anywhere on the tailnet.",
    surfaces = listOf("Remote desktop"), pane = Pane.DESKTOP),

  // Console — configures the machine/app itself, not an env.
  ArcWorkspace("settings", "Settings", Icons.Filled.Settings, ArcGroup.SYSTEM, ArcEnv.CONSOLE, Destination.BOTH,
    "Where this app points, and the release channel it updates from. Configures the machine, not you — which is why it lives in Console.",
    listOf("Hosts", "Desktop", "Updates"), pane = Pane.SETTINGS),

  // ---- WORK ----
  ArcWorkspace("development", "Development", Icons.Filled.AccountTree, ArcGroup.WORK, ArcEnv.CONSOLE, Destination.WEB,
    "Repos, servers, deployments, and the build log that mirrors itself to disk on every write.",
    listOf("Repos", "Servers", "Deployments", "Build log"), webPath = "/development"),

  // ---- SHARED ---- (the cross-environment "everything" surface)
  ArcWorkspace("archive", "Archive", Icons.Filled.Archive, ArcGroup.SHARED, ArcEnv.CONSOLE, Destination.WEB,
    "Everything archived from every workspace, in one place.",
    listOf("All archived"), webPath = "/archive"),

  // ---- PERSONAL ----
  ArcWorkspace("echo", "Echo", Icons.Filled.Favorite, ArcGroup.PERSONAL, ArcEnv.PERSONAL, Destination.BOTH,
    "Daily reflection, mood and energy, XP and streak. The only workspace already writing embeddings.",
    listOf("Check-in", "Logs", "Stats"), webPath = "/echo"),
  ArcWorkspace("pulse", "Pulse", Icons.Filled.Checklist, ArcGroup.WORK, ArcEnv.PERSONAL, Destination.BOTH,
    "Tasks and deadlines, with an ICS feed your phone calendar already subscribes to.",
    listOf("Tasks", "Calendar", "Feed"), webPath = "/pulse"),
  ArcWorkspace("ethos", "Ethos", Icons.Filled.EditNote, ArcGroup.WORK, ArcEnv.PERSONAL, Destination.WEB,
    "Documents and spreadsheets — a real A4 canvas and a real grid.",
    listOf("Documents", "Spreadsheets"), webPath = "/ethos"),

  // ---- PROFESSIONAL ----
  ArcWorkspace("myrcen", "Myrcen", Icons.Filled.Wallet, ArcGroup.WORK, ArcEnv.PROFESSIONAL, Destination.WEB,
    "Budgeting, clients and payments. Desk work — deliberately not squeezed onto a phone.",
    listOf("Transactions", "Clients", "Payments"), webPath = "/myrcen"),
  ArcWorkspace("nyra", "Nyra", Icons.Filled.MenuBook, ArcGroup.PERSONAL, ArcEnv.PROFESSIONAL, Destination.BOTH,
    "Notes, ideas, and the edges between them.",
    listOf("Notes", "Graph"), webPath = "/nyra"),
  ArcWorkspace("media", "Media", Icons.Filled.FolderOpen, ArcGroup.PERSONAL, ArcEnv.PROFESSIONAL, Destination.BOTH,
    "Files on the Hetzner Storage Box. Nothing is ever written to local disk.",
    listOf("Browser", "Uploads"), webPath = "/media"),
  ArcWorkspace("zone", "Zone", Icons.Filled.Public, ArcGroup.PERSONAL, ArcEnv.PROFESSIONAL, Destination.BOTH,
    "Geolocation, IP and DNS. Keeps its own hostname so it stays one bookmark away.",
    listOf("Lookups", "History"), webPath = "/zone"),

  // ---- SHARED (continued) ---- — the only surface a `user` role can reach.
  ArcWorkspace("workspace", "Workspace", Icons.Filled.Group, ArcGroup.SHARED, ArcEnv.SHARED, Destination.BOTH,
    "The shared section — chat, notes, tasks. The only thing a `user` role can reach.",
    listOf("Chat", "Notes", "Tasks", "Profile"), webPath = "/workspace/chat"),
)

/**
 * Keeps catalogue order, so workspacesIn(ArcEnv.PERSONAL) yields echo, pulse, ethos and first()
 * gives echo. It returns an empty list for an env with no entries. Every current ArcEnv has at
 * least one entry, so callers calling first() on the result do not throw. An env added without a
 * workspace would make first() throw NoSuchElementException.
 */
fun workspacesIn(env: ArcEnv): List<ArcWorkspace> = WORKSPACES.filter { it.env == env }

/**
 * A linear scan that returns the first entry with a matching id, or null for an unknown id. If two
 * entries shared an id, the later one could never be found here. The current ids are all distinct.
 */
fun workspaceById(id: String): ArcWorkspace? = WORKSPACES.firstOrNull { it.id == id }

/**
 * Walks ArcGroup.entries in declaration order and keeps each group that has at least one workspace
 * in the env. The result therefore follows enum order, not catalogue order. For PERSONAL, echo is
 * in group PERSONAL, while pulse and ethos are in WORK, so the result is [WORK, PERSONAL]. For
 * CONSOLE, the result is [SYSTEM, WORK, SHARED]. workspacesIn is recomputed once per group.
 */
fun groupsIn(env: ArcEnv): List<ArcGroup> =
  ArcGroup.entries.filter { g -> workspacesIn(env).any { it.group == g } }
