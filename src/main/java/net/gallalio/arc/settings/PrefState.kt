/*
 * Exposes one SharedPreferences string as a Compose-observable delegated property: the stored
 * value is loaded once, reads come from memory, and each write updates the state before queuing an
 * asynchronous save with apply().
 */
package net.gallalio.arc.settings

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

// --- Compose-observable preference wrapper --------------------------------------------------

/** A string pref backed by SharedPreferences but exposed as Compose State. */
class PrefState(private val prefs: SharedPreferences, private val key: String, default: String) :
    ReadWriteProperty<Any?, String> {
    /**
     * Prefs are read only here, so later outside edits to this key are not seen.
     */
    private val state: MutableState<String> = mutableStateOf(prefs.getString(key, default) ?: default)
    override fun getValue(thisRef: Any?, property: KProperty<*>): String = state.value
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: String) {
        state.value = value
        prefs.edit().putString(key, value).apply()
    }
}
