/*
 * Wraps JSON HTTP endpoints as suspend functions that run on the IO dispatcher. Each public call
 * builds a request path, with query values passed through enc, and calls get or send. Both go
 * through open, which takes the cookie for baseUrl from the WebView cookie store and stops without
 * a session-token cookie, and then through finish, which reads the reply and maps bad statuses to
 * exceptions. Parsed objects are turned into result types, where missing arrays become empty lists
 * and blank strings become null.
 */
package net.gallalio.arc.net

import android.webkit.CookieManager
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** HTTP client for the /api/arc and /api/editor JSON endpoints, authenticated by the
 *  session cookie. */
class ArcApi(private val baseUrl: String) {

    /**
     * Thrown when no session cookie is present and on 401 or 403, so callers can tell sign-in
     * problems from other failures.
     */
    class NotSignedIn : IOException("Not signed in.")
    /**
     * Holds the HTTP status and either the server's "error" text or a generic message built in
     * finish.
     */
    class Failed(val status: Int, override val message: String) : IOException(message)

    /**
     * Only looks for the substring locally and does not ask the server, so an expired cookie still
     * returns true.
     */
    fun hasSession(): Boolean =
        CookieManager.getInstance().getCookie(baseUrl)?.contains("session-token") == true

    suspend fun overview(): Overview = withContext(Dispatchers.IO) {
        parseOverview(get("/api/arc/overview"))
    }

    suspend fun tree(path: String?): TreeListing = withContext(Dispatchers.IO) {
        // A null path sends no query. URLEncoder turns "/a b" into "%2Fa+b".
        val q = path?.let { "?path=${enc(it)}" } ?: ""
        val o = get("/api/editor/tree$q")
        // Blank path becomes null. Absent arrays give empty lists, but an element missing a
        // required field throws JSONException, and a missing size reads as 0.
        TreeListing(
            path = o.optString("path").takeIf { it.isNotBlank() },
            roots = o.optJSONArray("roots")?.let { a ->
                (0 until a.length()).map {
                    a.getJSONObject(it).let { r -> Root(r.getString("label"), r.getString("path")) }
                }
            } ?: emptyList(),
            entries = o.optJSONArray("entries")?.let { a ->
                (0 until a.length()).map {
                    a.getJSONObject(it).let { e ->
                        Entry(e.getString("name"), e.getString("path"), e.getBoolean("dir"),
                            e.optLong("size"))
                    }
                }
            } ?: emptyList(),
        )
    }

    suspend fun read(path: String): FileBody = withContext(Dispatchers.IO) {
        val o = get("/api/editor/file?path=${enc(path)}")
        FileBody(o.getString("path"), o.getString("content"))
    }

    suspend fun write(path: String, content: String): Unit = withContext(Dispatchers.IO) {
        send("PUT", "/api/editor/file",
            JSONObject().put("path", path).put("content", content))
        // The explicit Unit makes the block's result Unit instead of the JSONObject that send
        // returns.
        Unit
    }

    suspend fun git(path: String, withDiff: Boolean): GitState = withContext(Dispatchers.IO) {
        // The diff flag goes out as 1 or 0.
        val o = get("/api/editor/git?path=${enc(path)}&diff=${if (withDiff) 1 else 0}")
        GitState(
            repo = o.getString("repo"),
            branch = o.getString("branch"),
            changes = o.optJSONArray("changes")?.let { a ->
                (0 until a.length()).map {
                    a.getJSONObject(it).let { c -> GitChange(c.getString("code"), c.getString("path")) }
                }
            } ?: emptyList(),
            diff = o.optString("diff").takeIf { it.isNotBlank() },
        )
    }

    suspend fun commit(path: String, message: String, paths: List<String>): String =
        withContext(Dispatchers.IO) {
            val r = send("POST", "/api/editor/git",
                JSONObject().put("path", path).put("message", message)
                    .put("paths", JSONArray(paths)))
            // Returns an empty string if the reply has no "result".
            r.optString("result")
        }

    suspend fun exec(cwd: String, command: String): ExecResult = withContext(Dispatchers.IO) {
        val o = send("POST", "/api/editor/exec",
            JSONObject().put("cwd", cwd).put("command", command))
        // Missing fields fall back to 0, "" and false.
        ExecResult(o.optInt("code"), o.optString("output"), o.optBoolean("timedOut"))
    }

    // ── transport ─────────────────────────────────────────────────────────────

    private fun open(method: String, path: String): HttpURLConnection {
        val cookie = CookieManager.getInstance().getCookie(baseUrl) ?: throw NotSignedIn()
        if (!cookie.contains("session-token")) throw NotSignedIn()
        val conn = URL(baseUrl + path).openConnection() as HttpURLConnection
        conn.requestMethod = method
        // Connecting may take 10 s, and each read may wait 180 s. A timeout surfaces from finish
        // as an IOException.
        conn.connectTimeout = 10_000
        conn.readTimeout = 180_000
        conn.setRequestProperty("Cookie", cookie)
        conn.setRequestProperty("Accept", "application/json")
        return conn
    }

    private fun get(path: String) = finish(open("GET", path))

    private fun send(method: String, path: String, body: JSONObject?): JSONObject {
        val conn = open(method, path)
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            // The body is written as UTF-8, and `use` closes the stream before finish asks for the
            // response code.
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        }
        return finish(conn)
    }

    private fun finish(conn: HttpURLConnection): JSONObject = try {
        val code = conn.responseCode
        // errorStream can be null, in which case text is "".
        val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
            ?.bufferedReader()?.use { it.readText() } ?: ""
        // The body is read first so error text is available. 401 and 403 are thrown whatever the
        // body holds.
        if (code == 401 || code == 403) throw NotSignedIn()
        if (code !in 200..299) {
            // A 500 with an HTML body, or JSON without "error", gives "Request failed (500)".
            val msg = runCatching { JSONObject(text).getString("error") }
                .getOrElse { "Request failed ($code)" }
            throw Failed(code, msg)
        }
        // An empty 2xx body gives an empty object, so callers' opt reads return their defaults.
        if (text.isBlank()) JSONObject() else JSONObject(text)
    } finally {
        // Runs on success and on every throw, including NotSignedIn and Failed.
        conn.disconnect()
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}

private fun <T> JSONArray?.map(block: (JSONObject) -> T): List<T> {
    if (this == null) return emptyList()
    return (0 until length()).map { block(getJSONObject(it)) }
}
