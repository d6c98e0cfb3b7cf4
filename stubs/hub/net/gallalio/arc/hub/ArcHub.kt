/*
 * Stand-in for the ARC hub server, which can't be had here: the session sign-in, the overview the
 * Deck reads, the editor API and the release downloads, on com.sun.net.httpserver at 127.0.0.1 on
 * a free port. It does the work for real on this machine: telemetry from /proc and the JVM, TCP
 * probes, files on disk, `git`, and `sh -c`.
 *
 * Its data folder holds what the real hub gets from systems absent here, read at each request:
 *   services.txt     one `name:port` a line, probed on 127.0.0.1
 *   containers.json  [{"name", "image", "status", "health"}]
 *   workspaces.json  {"<workspace id>": [{"label", "value", "unit", "freshness", "note"}]}
 *   versions.json    {"web": {"commit", "subject"}, "mobile": {"versionName", "versionCode"}}
 *   downloads/       served as /downloads/<file> (the release manifest and the package)
 */
package net.gallalio.arc.hub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.io.StringWriter
import java.lang.management.ManagementFactory
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class ArcHub(
    private val data: File,
    private val roots: List<File>,
    private val email: String,
    private val password: String,
    private val execTimeoutMs: Long = 30_000,
) : AutoCloseable {
    private class HubError(val status: Int, message: String) : Exception(message)
    private class Reply(val body: Any, val type: String = "application/json", val status: Int = 200)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val events = CopyOnWriteArrayList<JSONObject>()

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/login") { ex -> answer(ex) { login(ex) } }
        server.createContext("/downloads/") { ex -> answer(ex) { download(ex) } }
        server.createContext("/api/") { ex -> answer(ex) { Reply(api(ex)) } }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    override fun close() = server.stop(0)

    // ── transport ────────────────────────────────────────────────────────────

    /** Sends what [handler] replies; an error is {"error": "..."} with its status. */
    private fun answer(ex: HttpExchange, handler: () -> Reply) {
        val reply = try {
            handler()
        } catch (e: HubError) {
            Reply(JSONObject().put("error", e.message), status = e.status)
        } catch (e: Exception) {
            Reply(JSONObject().put("error", e.message ?: e.toString()), status = 500)
        }
        val bytes = (reply.body as? ByteArray) ?: reply.body.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun body(ex: HttpExchange) = ex.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }

    private fun form(text: String): Map<String, String> = text.split('&').filter { '=' in it }.associate {
        val (k, v) = it.split('=', limit = 2)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }

    private fun record(type: String, detail: String, kind: String) {
        events += JSONObject().put("id", "${events.size + 1}").put("at", Instant.now().toString())
            .put("type", type).put("detail", detail).put("kind", kind)
    }

    // ── sign-in ──────────────────────────────────────────────────────────────

    private fun login(ex: HttpExchange): Reply {
        val posted = ex.requestMethod == "POST"
        if (posted) {
            val f = form(body(ex))
            if (f["email"] == email && f["password"] == password) {
                val token = ByteArray(24).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
                tokens += token
                record("auth.sign-in", email, "human")
                ex.responseHeaders.add("Set-Cookie", "session-token=$token; Path=/; HttpOnly")
                return Reply("<p>Signed in.</p>", "text/html")
            }
        }
        val note = if (posted) "<p>Wrong email or password.</p>" else ""
        return Reply("""<form method="post" action="/login">$note
            <input name="email" type="email" placeholder="Email">
            <input name="password" type="password" placeholder="Password">
            <button type="submit">Sign in</button></form>""", "text/html", if (posted) 401 else 200)
    }

    private fun signedIn(ex: HttpExchange) = ex.requestHeaders["Cookie"].orEmpty()
        .flatMap { it.split(';') }.map { it.trim() }
        .any { it.startsWith("session-token=") && it.removePrefix("session-token=") in tokens }

    // ── API ──────────────────────────────────────────────────────────────────

    private fun api(ex: HttpExchange): JSONObject {
        if (!signedIn(ex)) throw HubError(401, "Not signed in.")
        val q = form(ex.requestURI.rawQuery ?: "")
        fun path() = q["path"] ?: throw HubError(400, "path is required")
        return when ("${ex.requestMethod} ${ex.requestURI.path}") {
            "GET /api/arc/overview" -> overview()
            "GET /api/editor/tree" -> tree(q["path"])
            "GET /api/editor/file" -> read(File(path()))
            "PUT /api/editor/file" -> write(JSONObject(body(ex)))
            "GET /api/editor/git" -> gitState(File(path()), q["diff"] == "1")
            "POST /api/editor/git" -> commit(JSONObject(body(ex)))
            "POST /api/editor/exec" -> exec(JSONObject(body(ex)))
            else -> throw HubError(404, "No such endpoint: ${ex.requestMethod} ${ex.requestURI.path}")
        }
    }

    private fun dataFile(name: String): Any? =
        File(data, name).takeIf { it.isFile }?.let { JSONTokener(it.readText()).nextValue() }

    private fun overview(): JSONObject = JSONObject()
        .put("observedAt", Instant.now().toString())
        .put("hub", hub())
        .put("services", JSONArray(File(data, "services.txt").takeIf { it.isFile }?.readLines().orEmpty()
            .filter { ':' in it }.map { line ->
                val (name, port) = line.split(':', limit = 2)
                val up = runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", port.trim().toInt()), 1000) } }.isSuccess
                JSONObject().put("name", name.trim()).put("status", if (up) "up" else "down")
            }))
        .put("containers", dataFile("containers.json") ?: JSONArray())
        .put("events", JSONArray(events.reversed()))
        .put("workspaces", dataFile("workspaces.json") ?: JSONObject())
        .put("versions", dataFile("versions.json") ?: JSONObject())

    /** This machine's telemetry. */
    private fun hub(): JSONObject {
        val os = ManagementFactory.getOperatingSystemMXBean() as com.sun.management.OperatingSystemMXBean
        val mem = File("/proc/meminfo").readLines().associate { line ->
            line.substringBefore(':') to line.substringAfter(':').trim().substringBefore(' ').toLong()
        }
        val root = File("/")
        return JSONObject()
            .put("hostname", File("/proc/sys/kernel/hostname").readText().trim())
            .put("platform", "${System.getProperty("os.name")} ${System.getProperty("os.version")} ${System.getProperty("os.arch")}")
            .put("uptimeSeconds", File("/proc/uptime").readText().substringBefore(' ').toDouble().toLong())
            .put("cpus", Runtime.getRuntime().availableProcessors())
            .put("cpuPercent", os.cpuLoad.takeIf { it >= 0 }?.let { (it * 100).roundToInt() })
            .put("loadavg", JSONArray(File("/proc/loadavg").readText().split(' ').take(3).map { it.toDouble() }))
            .put("memoryUsedPercent", (100 - mem.getValue("MemAvailable") * 100 / mem.getValue("MemTotal")).toInt())
            .put("disks", JSONObject().put("root", JSONObject().put("pcent", "${100 - root.usableSpace * 100 / root.totalSpace}%")))
    }

    private fun tree(path: String?): JSONObject {
        val out = JSONObject().put("roots", JSONArray(roots.map { JSONObject().put("label", it.name).put("path", it.path) }))
        if (path == null) return out
        val dir = File(path).takeIf { it.isDirectory } ?: throw HubError(404, "No such folder: $path")
        val entries = dir.listFiles().orEmpty().sortedWith(compareBy({ !it.isDirectory }, { it.name })).map {
            JSONObject().put("name", it.name).put("path", it.path).put("dir", it.isDirectory).put("size", it.length())
        }
        return out.put("path", dir.path).put("entries", JSONArray(entries))
    }

    private fun read(file: File): JSONObject {
        if (!file.isFile) throw HubError(404, "No such file: $file")
        return JSONObject().put("path", file.path).put("content", file.readText())
    }

    private fun write(req: JSONObject): JSONObject {
        val file = File(req.getString("path"))
        file.writeText(req.getString("content"))
        record("editor.write", file.path, "record")
        return JSONObject().put("ok", true)
    }

    private fun git(dir: File, vararg args: String): String {
        val p = ProcessBuilder(listOf("git", "-C", dir.path) + args).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        if (p.waitFor() != 0) throw HubError(400, out.trim().ifBlank { "git ${args.first()} failed" })
        return out
    }

    private fun gitState(target: File, withDiff: Boolean): JSONObject {
        val dir = if (target.isDirectory) target else target.parentFile
        val changes = git(dir, "status", "--porcelain").lines().filter { it.length > 3 }.map {
            JSONObject().put("code", it.substring(0, 2).trim()).put("path", it.substring(3))
        }
        return JSONObject()
            .put("repo", git(dir, "rev-parse", "--show-toplevel").trim())
            .put("branch", git(dir, "rev-parse", "--abbrev-ref", "HEAD").trim())
            .put("changes", JSONArray(changes))
            .put("diff", if (withDiff) git(dir, "diff") else "")
    }

    private fun commit(req: JSONObject): JSONObject {
        val target = File(req.getString("path"))
        val dir = if (target.isDirectory) target else target.parentFile
        val paths = req.optJSONArray("paths")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()
        val message = req.getString("message")
        git(dir, "add", "--", *paths.toTypedArray())
        val out = git(dir, "commit", "-m", message, "--", *paths.toTypedArray())
        record("git.commit", message, "human")
        return JSONObject().put("result", out.lineSequence().first().trim())
    }

    private fun exec(req: JSONObject): JSONObject {
        val command = req.getString("command")
        val p = ProcessBuilder("sh", "-c", command).directory(File(req.getString("cwd"))).redirectErrorStream(true).start()
        val output = StringWriter()
        // a cut command closes the stream under the reader; what was copied before stays
        val reader = thread { try { p.inputStream.reader().copyTo(output) } catch (_: IOException) {} }
        val finished = p.waitFor(execTimeoutMs, TimeUnit.MILLISECONDS)
        if (!finished) {
            p.descendants().forEach { it.destroyForcibly() }
            p.destroyForcibly().waitFor()
        }
        reader.join(1_000)
        record("editor.exec", command, if (finished && p.exitValue() != 0) "critical" else "record")
        return JSONObject().put("code", p.exitValue()).put("output", output.toString()).put("timedOut", !finished)
    }

    // ── release downloads ────────────────────────────────────────────────────

    private fun download(ex: HttpExchange): Reply {
        val name = ex.requestURI.path.removePrefix("/downloads/")
        val file = File(data, "downloads/$name").takeIf { it.isFile && '/' !in name }
            ?: throw HubError(404, "No such download: $name")
        return Reply(file.readBytes(), if (name.endsWith(".json")) "application/json" else "application/octet-stream")
    }
}

/** Runs a hub by hand: ArcHub <data folder> <email> <password> <root>... */
fun main(args: Array<String>) {
    val hub = ArcHub(File(args[0]), args.drop(3).map { File(it).absoluteFile }, args[1], args[2])
    println("ARC hub stand-in on ${hub.url}")
}
