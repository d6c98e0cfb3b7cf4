/*
 * Opens one preference store per process and caches it: an encrypted store is tried first, a plain
 * private file is used if that fails, and usingFallback records which one was used. Before
 * caching, renamed keys are copied once from the legacy store.
 */
package net.gallalio.arc.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Remembered config is stored encrypted at rest (Keystore-backed EncryptedSharedPreferences).
 * If the encrypted store cannot be opened, a plain app-private file is used instead.
 */
object SecureStore {
    private const val FILE = "arc_secure"
    private const val FILE_FALLBACK = "arc_local"
    private const val MIGRATED = "migrated_from_mesh_console"

    // one-time migration sources (the app was formerly named "Mesh Console")
    private const val LEGACY_FILE = "mesh_console_secure"
    private const val LEGACY_FILE_FALLBACK = "mesh_console_fallback"

    /**
     * Set only after migration, so callers see the migrated keys.
     */
    private var cached: android.content.SharedPreferences? = null

    // "fallback" means the values rest on this device as plain app-private storage,
    // NOT Keystore-encrypted.
    @Volatile var usingFallback: Boolean = false
        private set

    // renames carried across: old key -> new key
    private val KEY_MOVES = listOf(
        "server_host" to "hub_host",
        "ttyd_port" to "shell_port",
        "ttyd_user" to "shell_user",
        "ttyd_pass" to "shell_password",
        "vnc_port" to "desktop_port",
        "vnc_pass" to "desktop_password",
        "tunnel_name" to "editor_tunnel",
        "laptop_host" to "laptop_host",
        "phone_host" to "phone_host",
    )

    /**
     * Synchronized so that concurrent first calls build and migrate only one store.
     */
    @Synchronized
    fun prefs(ctx: Context): android.content.SharedPreferences {
        cached?.let { return it }
        val app = ctx.applicationContext
        val store = encrypted(app, FILE)
                ?: app.getSharedPreferences(FILE_FALLBACK, Context.MODE_PRIVATE).also { usingFallback = true }
        migrateLegacy(app, store)
        cached = store
        return store
    }

    private fun encrypted(app: Context, file: String): android.content.SharedPreferences? =
            runCatching {
                // Any exception from creating the key or opening the file yields null, so the
                // caller can fall back to the plain file.
                val masterKey = MasterKey.Builder(app).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
                EncryptedSharedPreferences.create(
                        app, file, masterKey,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                )
            }.getOrNull()

    private fun migrateLegacy(app: Context, target: android.content.SharedPreferences) {
        // This flag makes migration run only once, and it is set even when no legacy values were
        // found.
        if (target.getBoolean(MIGRATED, false)) return
        val source = encrypted(app, LEGACY_FILE)
                ?: app.getSharedPreferences(LEGACY_FILE_FALLBACK, Context.MODE_PRIVATE)
        val edit = target.edit()
        for ((oldKey, newKey) in KEY_MOVES) {
            // A value already stored under the new key wins, so a newer entry is never
            // overwritten. For example, laptop_host maps to itself, so it is copied only when
            // absent.
            if (target.contains(newKey)) continue
            val v = source.getString(oldKey, null)
            // Null or blank old values are skipped, which leaves the new key unset so the caller's
            // default applies.
            if (!v.isNullOrBlank()) edit.putString(newKey, v)
        }
        edit.putBoolean(MIGRATED, true).apply()
    }
}
