package net.gallalio.arc.console

import android.content.Context
import android.net.Uri
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.HttpAuthHandler
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.mutableStateMapOf

/**
 * Holds one [WebView] per console, kept alive while not shown, so switching
 * consoles never reloads one. A console is added the first time it is opened.
 */
class ConsoleHost(private val appContext: Context) {
    /**
     * Insertion order is kept, so destroy tears the WebViews down in the order the consoles were
     * first opened.
     */
    private val views = LinkedHashMap<String, WebView>()
    private val loaded = HashSet<String>()

    /** Per-console load progress 0..100, drives the foreground progress bar. */
    val progress = mutableStateMapOf<String, Int>()

    /**
     * A console whose [Console.basicAuth] was rejected (or had no credentials
     * stored), so the UI can ask for them. Cleared on [reload] and [invalidate].
     */
    val authRejected = mutableStateMapOf<String, Boolean>()

    /**
     * Consoles that already answered one auth challenge with their stored
     * credentials. Bounds [Console.basicAuth]: without it, wrong credentials
     * would answer every following challenge forever. Cleared on [reload],
     * [invalidate] and [destroy].
     */
    private val authTried = HashSet<String>()

    /** 0..100 progress for a console, 0 before its first load event. */
    fun progressOf(key: String): Int = progress[key] ?: 0

    /** The console's WebView, created on first use and loaded if not loaded yet. */
    fun obtain(console: Console): WebView {
        // Settings and clients are fixed when the WebView is created. A later Console with the
        // same key but other flags or credentials does not change them.
        val wv = views.getOrPut(console.key) {
            WebView(appContext).apply {
                settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    databaseEnabled = true
                    // A responsive console fits the panel, so it does not take the
                    // wide viewport or overview mode.
                    useWideViewPort = !console.responsive
                    loadWithOverviewMode = !console.responsive
                    builtInZoomControls = true
                    displayZoomControls = false
                    setSupportZoom(true)
                    mediaPlaybackRequiresUserGesture = false
                    if (console.desktopUa) userAgentString = DESKTOP_UA
                }
                // Cookies on, third-party ones included.
                CookieManager.getInstance().setAcceptCookie(true)
                // Third-party cookie acceptance is set per WebView, so each new console turns it
                // on for itself.
                CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                webChromeClient = object : WebChromeClient() {
                    override fun onProgressChanged(view: WebView?, newProgress: Int) {
                        this@ConsoleHost.progress[console.key] = newProgress
                    }
                }
                webViewClient = object : WebViewClient() {
                    override fun onReceivedHttpAuthRequest(
                        view: WebView?, handler: HttpAuthHandler?,
                        host: String?, realm: String?,
                    ) {
                        val creds = console.basicAuth
                        // A blank user or password counts as no credentials, and only the console's
                        // own host gets them. authTried.add returns false on a second challenge, so
                        // that challenge falls through to cancel.
                        if (creds != null && creds.first.isNotBlank() && creds.second.isNotBlank()
                            && host.equals(Uri.parse(console.url).host, ignoreCase = true)
                            && authTried.add(console.key)
                        ) {
                            // One attempt per console until reset, never a loop.
                            handler?.proceed(creds.first, creds.second)
                        } else {
                            // Mark it rejected so the UI can ask for credentials.
                            authRejected[console.key] = true
                            // Cancelling ends the request instead of leaving the challenge
                            // pending.
                            handler?.cancel()
                        }
                    }
                }
            }
        }
        // Load only a console that has not been loaded yet.
        if (loaded.add(console.key)) wv.loadUrl(console.url)
        // Tracking loads apart from views lets invalidate force a fresh load on the same WebView
        // without rebuilding it.
        return wv
    }

    /** Reload a console: reset its progress and auth state and load [url]. */
    fun reload(key: String, url: String) {
        // Progress is set to 0 rather than removed, so the bar restarts from empty before the
        // first load event.
        progress[key] = 0
        authTried.remove(key)
        authRejected.remove(key)
        // This does nothing for a console that was never obtained. The url is not stored, so a
        // later invalidate and obtain loads Console.url again.
        views[key]?.loadUrl(url)
    }

    /** Whether the page has session history to step back within. */
    fun canGoBack(key: String): Boolean = views[key]?.canGoBack() == true

    /** Step the page backward one entry. */
    fun goBack(key: String) {
        views[key]?.goBack()
    }

    /** Mark a console as not loaded, so it loads again on next [obtain], and
     *  reset its progress and auth state. */
    fun invalidate(key: String) {
        // The WebView is kept. The next obtain calls loadUrl on it, keeping the settings it was
        // created with.
        loaded -= key
        progress.remove(key)
        authTried.remove(key)
        authRejected.remove(key)
    }

    /** Step the WebView's zoom in or out. */
    fun zoomIn(key: String) { views[key]?.zoomIn() }
    fun zoomOut(key: String) { views[key]?.zoomOut() }

    /**
     * Synthesize one ctrl (optionally shift) key chord in the console WebView:
     * `keydown` then `keyup` on the focused element. `bubbles`/`composed` let it
     * reach listeners on `document` even if focus is in a child.
     */
    fun sendChord(key: String, jsKey: String, code: String, keyCode: Int, shift: Boolean = false) {
        // shift appears as a bare true/false literal and keyCode as a number, while jsKey and code
        // sit inside single-quoted JS strings.
        val script = """
            (function () {
              var target = document.activeElement || document.body;
              ['keydown', 'keyup'].forEach(function (type) {
                target.dispatchEvent(new KeyboardEvent(type, {
                  key: '$jsKey', code: '$code',
                  keyCode: $keyCode, which: $keyCode,
                  ctrlKey: true, shiftKey: $shift,
                  bubbles: true, cancelable: true, composed: true
                }));
              });
            })();
        """.trimIndent()
        // The null callback means the script's result is discarded.
        views[key]?.evaluateJavascript(
            script,
            null,
        )
    }

    /** Tear all of them down. */
    fun destroy() {
        // Each view is detached from its parent before destroy, so no layout keeps a destroyed
        // WebView.
        views.values.forEach { (it.parent as? ViewGroup)?.removeView(it); it.destroy() }
        views.clear()
        loaded.clear()
        authTried.clear()
    }

    private companion object {
        const val DESKTOP_UA =
            "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"
    }
}
