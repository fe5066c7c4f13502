package org.obvivio.field.data

import android.content.Context
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** The local PIN of this device, kept only as a salted hash (PBKDF2) in the app's private preferences. */
class LocalVault(context: Context) {
    private val prefs = context.getSharedPreferences("local_vault", Context.MODE_PRIVATE)

    fun hasPin() = prefs.contains("pinHash")

    fun setPin(pin: String) {
        val salt = ByteArray(16).also(SecureRandom()::nextBytes)
        prefs.edit().putString("salt", Base64.encodeToString(salt, Base64.NO_WRAP)).putString("pinHash", Base64.encodeToString(hash(pin, salt), Base64.NO_WRAP)).commit()
    }

    fun verify(pin: String): Boolean {
        val salt = Base64.decode(prefs.getString("salt", null) ?: return false, Base64.NO_WRAP)
        return MessageDigest.isEqual(hash(pin, salt), Base64.decode(prefs.getString("pinHash", ""), Base64.NO_WRAP))
    }

    private fun hash(pin: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(pin.toCharArray(), salt, 20_000, 256)).encoded
}
