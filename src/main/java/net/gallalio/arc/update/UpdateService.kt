package net.gallalio.arc.update

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.gallalio.arc.BuildConfig
import net.gallalio.arc.settings.Settings
import org.json.JSONObject

/** One published build, as the release manifest describes it. */
data class Release(
    val versionName: String,
    val versionCode: Int,
    val notes: String,
    val url: String,
    val sha256: String,
)

/** Where the update flow stands; the banner and Settings draw from it. */
sealed interface UpdateState {
    data object Idle : UpdateState
    data object Checking : UpdateState
    data object UpToDate : UpdateState
    data class Available(val release: Release) : UpdateState
    data class Downloading(val percent: Int) : UpdateState
    data class Ready(val file: File) : UpdateState
    data class Failed(val reason: String) : UpdateState
}

/**
 * Checks the release channel (the manifest URL in Settings), downloads a newer package into the
 * cache and verifies its SHA-256 before it is offered for install.
 */
class UpdateService(private val context: Context) {
    var state: UpdateState by mutableStateOf(UpdateState.Idle)
        private set

    /** Reads the manifest: a higher versionCode than this build is Available, else UpToDate. */
    suspend fun check() {
        state = UpdateState.Checking
        state = try {
            val manifestUrl = Settings(context).updateManifest
            val json = withContext(Dispatchers.IO) {
                JSONObject(body(URL(manifestUrl).openConnection() as HttpURLConnection).bufferedReader().use { it.readText() })
            }
            val release = Release(
                versionName = json.getString("versionName"),
                versionCode = json.getInt("versionCode"),
                notes = json.optString("notes"),
                // A relative package URL is resolved against the manifest's own.
                url = URL(URL(manifestUrl), json.getString("url")).toString(),
                sha256 = json.getString("sha256"),
            )
            if (release.versionCode > BuildConfig.VERSION_CODE) UpdateState.Available(release) else UpdateState.UpToDate
        } catch (e: Exception) {
            UpdateState.Failed(e.message ?: e.javaClass.simpleName)
        }
    }

    /** Streams the package into the cache with progress, then checks its SHA-256. */
    suspend fun download(release: Release) {
        state = UpdateState.Downloading(0)
        state = try {
            val file = File(context.cacheDir, "updates/arc-${release.versionName}.apk")
            val digest = MessageDigest.getInstance("SHA-256")
            withContext(Dispatchers.IO) {
                file.parentFile?.mkdirs()
                val conn = URL(release.url).openConnection() as HttpURLConnection
                val total = conn.contentLengthLong
                body(conn).use { input ->
                    file.outputStream().use { out ->
                        val buffer = ByteArray(64 * 1024)
                        var done = 0L
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            out.write(buffer, 0, n)
                            digest.update(buffer, 0, n)
                            done += n
                            if (total > 0) state = UpdateState.Downloading((done * 100 / total).toInt())
                        }
                    }
                }
            }
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            if (actual.equals(release.sha256, ignoreCase = true)) {
                UpdateState.Ready(file)
            } else {
                file.delete()
                UpdateState.Failed("Checksum mismatch: expected ${release.sha256}, got $actual")
            }
        } catch (e: Exception) {
            UpdateState.Failed(e.message ?: e.javaClass.simpleName)
        }
    }

    /** Hides the banner until the next check. */
    fun dismiss() {
        state = UpdateState.Idle
    }

    /** The response body; any status but 2xx is an error that names it. */
    private fun body(conn: HttpURLConnection) = conn.run {
        connectTimeout = 10_000
        readTimeout = 60_000
        if (responseCode !in 200..299) throw IOException("$url answered $responseCode")
        inputStream
    }
}
