// Example: run with `mvn -q test -Dtest=Example`. Robolectric is its Android host.
package pe.pellazo.securesharedpreferences

import android.content.Context
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AndroidKeyStoreProvider

@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        // Must run before SecureSharedPreferences is built or written, so the AndroidKeyStore
        // lookups reach the in-memory provider.
        AndroidKeyStoreProvider.install()
        val context = RuntimeEnvironment.getApplication()
        val plain = context.getSharedPreferences("example", Context.MODE_PRIVATE)
        // Values go into `plain` encrypted under the key pair "example-alias"; the cast below is
        // needed because putDouble exists only on SecureSharedPreferences.Editor.
        val preferences = SecureSharedPreferences(context, plain, "example-alias")
        (preferences.edit() as SecureSharedPreferences.Editor)
            .putDouble("height", 1.68)
            .putString("name", "Ana")
            .putInt("age", 30)
            .putBoolean("member", true)
            .putStringSet("tags", mutableSetOf("red", "blue"))
            .commit()
        // Reads go back through `preferences`, so each value returns decrypted and typed.
        val read = mapOf(
            "name" to preferences.getString("name", null),
            "age" to preferences.getInt("age", 0),
            "member" to preferences.getBoolean("member", false),
            "height" to preferences.getDouble("height", 0.0),
            "tags" to preferences.getStringSet("tags", null),
        )
        // Prints each value beside its raw stored form, with line breaks removed so every entry
        // prints on one line.
        for ((key, value) in read) println("$key = $value    stored as ${plain.all[key].toString().replace("\n", "")}")
    }
}
