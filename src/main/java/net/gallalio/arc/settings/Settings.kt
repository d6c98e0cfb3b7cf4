package net.gallalio.arc.settings

import android.content.Context
import android.net.Uri
import net.gallalio.arc.BuildConfig

/**
 * User configuration, stored in the encrypted local store. The values below are defaults used
 * until the user enters their own.
 *
 * Names are neutral: "hub" instead of "server", "desktop" instead of "vnc", "editor" for the
 * code tool (vscode.dev tunnels).
 */
class Settings(ctx: Context) {
    /**
     * Every Settings instance shares the single cached store, so values written through one
     * instance persist for the others, though each keeps its own in-memory copy.
     */
    private val p = SecureStore.prefs(ctx)

    // ---- CONFIG — hosts on the user's network ----
    var hubHost by PrefState(p, "hub_host", "203.0.113.1")
    var desktopPort by PrefState(p, "desktop_port", "6080")
    var desktopPassword by PrefState(p, "desktop_password", "")
    var editorTunnel by PrefState(p, "editor_tunnel", "example-tunnel")
    var laptopHost by PrefState(p, "laptop_host", "203.0.113.2")
    var phoneHost by PrefState(p, "phone_host", "203.0.113.3")

    // ARC backend — defaults to the hosted instance; override to self-host
    var arcBaseUrl by PrefState(p, "arc_base_url", "https://arc.example")

    // Release channel — the manifest the update check reads
    var updateManifest by PrefState(p, "update_manifest", BuildConfig.UPDATE_MANIFEST)

    /**
     * Recomputed on every read, so edits to host, port or password take effect without rebuilding
     * Settings.
     */
    val desktopUrl: String
        get() = buildString {
            // autoconnect + resize=scale so the desktop fills the screen (no scroll) and
            // reconnect keeps the session warm; password in the URL fragment when known, so the
            // page reads it locally and it is never sent with the HTTP request.
            append("http://$hubHost:$desktopPort/vnc.html?autoconnect=1&resize=scale&reconnect=1")
            // The password follows '#', so it stays in the page and is not sent to the hub; it is
            // percent-encoded, as the page decodes it, so '%', '&' and '#' reach it as typed.
            if (desktopPassword.isNotBlank()) append("#password=${Uri.encode(desktopPassword)}")
        }

    val editorUrl: String
        get() = "https://vscode.dev/tunnel/$editorTunnel"
}
