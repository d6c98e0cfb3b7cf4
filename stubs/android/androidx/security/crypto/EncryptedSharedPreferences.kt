// Stand-in for androidx.security.crypto.EncryptedSharedPreferences (not served by any registry here).
// The real store encrypts with a keystore-backed Tink keyset; this host has neither, so create()
// refuses and callers fall back as they would on a device whose keystore fails.
package androidx.security.crypto

import android.content.Context
import android.content.SharedPreferences
import java.security.GeneralSecurityException

object EncryptedSharedPreferences {
    enum class PrefKeyEncryptionScheme { AES256_SIV }
    enum class PrefValueEncryptionScheme { AES256_GCM }

    @Suppress("UNUSED_PARAMETER")
    fun create(
        context: Context,
        fileName: String,
        masterKey: MasterKey,
        keyScheme: PrefKeyEncryptionScheme,
        valueScheme: PrefValueEncryptionScheme,
    ): SharedPreferences = throw GeneralSecurityException("No keystore-backed keyset for $fileName on this host.")
}
