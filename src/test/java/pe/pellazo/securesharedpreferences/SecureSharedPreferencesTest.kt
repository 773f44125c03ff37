/*
 * Checks SecureSharedPreferences and CryptoUtil on Robolectric, against the in-memory key store
 * that installKeyStore adds before every test. Both `plain` and `secure` use the preferences file
 * "test", so `plain` shows what `secure` actually stored. Aliases "fresh" and "crypto" belong to
 * one test each, because the first test asserts that no pair exists yet for "fresh".
 */
package pe.pellazo.securesharedpreferences

import android.content.Context
import android.content.SharedPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AndroidKeyStoreProvider
import java.security.InvalidKeyException

@RunWith(RobolectricTestRunner::class)
class SecureSharedPreferencesTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val plain = context.getSharedPreferences("test", Context.MODE_PRIVATE)
    private val secure by lazy { SecureSharedPreferences(context, plain, "test") }

    @Before
    fun installKeyStore() = AndroidKeyStoreProvider.install()

    @Test
    fun anAliasGetsItsKeyPairOnceAndKeepsIt() {
        // The pair appears after the first write, and a second instance with the same alias still
        // decrypts the value, so the pair is reused rather than remade.
        assertFalse(CryptoUtil.checkIfKeyPairExists("fresh"))
        SecureSharedPreferences(context, plain, "fresh").edit().putString("name", "Ana").commit()
        assertTrue(CryptoUtil.checkIfKeyPairExists("fresh"))
        assertEquals("Ana", SecureSharedPreferences(context, plain, "fresh").getString("name", null))
    }

    @Test
    fun stringsAreStoredEncryptedAndReadBackPlain() {
        secure.edit().putString("name", "Ana").commit()
        assertEquals("Ana", secure.getString("name", null))
        // The raw store keeps the same key name but not the plain text.
        assertNotEquals("Ana", plain.getString("name", null))
        // 300 copies of é are 600 UTF-8 bytes, more than the 256 bytes of one 2048-bit RSA block.
        secure.edit().putString("long", "é".repeat(300)).commit()
        assertEquals("é".repeat(300), secure.getString("long", null))
        assertEquals("none", secure.getString("absent", "none"))
        // Putting null deletes the entry from the raw store.
        secure.edit().putString("name", null).commit()
        assertFalse(plain.contains("name"))
    }

    @Test
    fun typedValuesReadBackEqualOrGiveTheirDefaults() {
        (secure.edit() as SecureSharedPreferences.Editor).putDouble("d", 1.68)
            .putBoolean("b", true).putInt("i", -7).putLong("l", Long.MAX_VALUE).putFloat("f", 2.5f).commit()
        assertEquals(listOf(true, -7, Long.MAX_VALUE, 2.5f, 1.68),
            listOf(secure.getBoolean("b", false), secure.getInt("i", 0), secure.getLong("l", 0),
                secure.getFloat("f", 0f), secure.getDouble("d", 0.0)))
        // Key "x" was never written, so each getter returns the default it was passed.
        assertEquals(listOf(false, 3, 4L, 5f, 6.0),
            listOf(secure.getBoolean("x", false), secure.getInt("x", 3), secure.getLong("x", 4),
                secure.getFloat("x", 5f), secure.getDouble("x", 6.0)))
    }

    @Test
    fun stringSetsReadBackEqualOrGiveTheirDefault() {
        secure.edit().putStringSet("set", mutableSetOf("a", "b", "c")).commit()
        assertEquals(setOf("a", "b", "c"), secure.getStringSet("set", null))
        assertEquals(setOf("default"), secure.getStringSet("absent", mutableSetOf("default")))
    }

    @Test
    fun getAllGivesPlainKeysWithDecryptedTextAndSets() {
        secure.edit().putString("s", "text").putInt("i", 1).putStringSet("set", mutableSetOf("a", "b")).commit()
        // getAll yields the Int 1 as the text "1", while sets come back as sets.
        assertEquals(mapOf("s" to "text", "i" to "1", "set" to setOf("a", "b")), secure.all)
    }

    @Test
    fun editsAreWrittenOnlyByCommitOrApply() {
        val editor = secure.edit().putString("a", "1").putString("b", "2")
        // Puts wait in the editor until commit.
        assertFalse(secure.contains("a"))
        editor.commit()
        assertTrue(secure.contains("a"))
        secure.edit().remove("a").apply()
        // The raw keys are the plain names, and the removal of "a" by apply is already visible
        // here.
        assertEquals(setOf("b"), plain.all.keys)
        secure.edit().clear().commit()
        assertFalse(secure.contains("b"))
    }

    @Test
    fun listenersHearPlainKeysUntilUnregistered() {
        val heard = mutableListOf<String?>()
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key -> heard.add(key) }
        secure.registerOnSharedPreferenceChangeListener(listener)
        secure.edit().putInt("key", 1).commit()
        secure.unregisterOnSharedPreferenceChangeListener(listener)
        secure.edit().putInt("key", 2).commit()
        // Only the commit made while the listener was registered is heard, and it reports the
        // plain key.
        assertEquals(listOf("key"), heard)
    }

    @Test
    fun cryptoUtilDecryptsWhatItEncryptsUntilTheKeyPairIsRemoved() {
        CryptoUtil.createKeyPair(context, "crypto")
        val first = CryptoUtil.encrypt("first", "crypto")
        assertEquals("first", CryptoUtil.decrypt(first, "crypto"))
        assertEquals("second", CryptoUtil.decrypt(CryptoUtil.encrypt("second", "crypto"), "crypto"))
        CryptoUtil.removeKeyPair("crypto")
        assertFalse(CryptoUtil.checkIfKeyPairExists("crypto"))
        // Once the pair is removed, earlier ciphertext can no longer be decrypted.
        assertThrows(NullPointerException::class.java) { CryptoUtil.decrypt(first, "crypto") }
    }

    @Test
    fun wrongTypesAndAbsentAliasesThrow() {
        secure.edit().putBoolean("b", true).commit()
        // Values are kept as text, as getAll shows, so "true" cannot be parsed as a Float.
        assertThrows(NumberFormatException::class.java) { secure.getFloat("b", 0f) }
        assertThrows(InvalidKeyException::class.java) { CryptoUtil.encrypt("x", "absent") }
    }
}
