package net.gallalio.arc.console

/**
 * A console as the native layer sees it: a keyed page that is shown in its own
 * WebView.
 */
class Console(
    /** Console key, e.g. `"code"`. Also the keep-alive map key. */
    val key: String,
    /** Where the WebView lands: `"http://<host>:<port><path>"`. */
    val url: String,
    /** Request a desktop UA, for consoles that gate on platform. */
    val desktopUa: Boolean = false,
    /** Whether the page takes editor chords, so native offers select-all/undo. */
    val editorKeys: Boolean = false,
    /**
     * A console fitted to the panel. The WebView then reflows like any
     * responsive page instead of using a wide viewport with overview mode.
     */
    val responsive: Boolean = false,
    /**
     * Credentials (user, password) answered to an HTTP auth challenge.
     * Null = no credentials to answer with.
     */
    val basicAuth: Pair<String, String>? = null,
)
