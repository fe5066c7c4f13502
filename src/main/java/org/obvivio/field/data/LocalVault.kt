package org.obvivio.field.data

import android.content.Context
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** The local PIN of one account on this device, kept only as a salted hash (PBKDF2) in the app's private preferences. */
class LocalVault(context: Context, owner: String) {
    private val prefs = context.getSharedPreferences("local_vault", Context.MODE_PRIVATE)
    private val saltKey = "$owner.salt"
    private val hashKey = "$owner.pinHash"

    fun hasPin() = prefs.contains(hashKey)

    fun setPin(pin: String) {
        val salt = ByteArray(16).also(SecureRandom()::nextBytes)
        prefs.edit().putString(saltKey, Base64.encodeToString(salt, Base64.NO_WRAP)).putString(hashKey, Base64.encodeToString(hash(pin, salt), Base64.NO_WRAP)).commit()
    }

    fun verify(pin: String): Boolean {
        val salt = Base64.decode(prefs.getString(saltKey, null) ?: return false, Base64.NO_WRAP)
        return MessageDigest.isEqual(hash(pin, salt), Base64.decode(prefs.getString(hashKey, ""), Base64.NO_WRAP))
    }

    private fun hash(pin: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(pin.toCharArray(), salt, 20_000, 256)).encoded
}
