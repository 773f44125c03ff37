/*
 * Implements SharedPreferences on top of another SharedPreferences, encrypting each value with
 * CryptoUtil under keyAlias before it reaches the delegate and decrypting it on the way out. Keys
 * pass through unchanged. Booleans, floats, ints and longs are stored as encrypted strings of
 * their text form, doubles as encrypted longs holding their raw bits, and string sets as sets of
 * encrypted strings. Reads go straight to the delegate, and writes go through the inner Editor,
 * which reaches storage only on commit or apply.
 */
package pe.pellazo.securesharedpreferences

import android.content.Context
import android.content.SharedPreferences

class SecureSharedPreferences (context: Context, val delegate: SharedPreferences, val keyAlias: String) :
    SharedPreferences {

    init {
        // Creating the pair here lets every later encrypt and decrypt call assume the alias
        // already has keys.
        if(!CryptoUtil.checkIfKeyPairExists(keyAlias)) CryptoUtil.createKeyPair(context, keyAlias)
    }

    /**
     * Keys are stored unencrypted, so the delegate can answer directly.
     */
    override fun contains(key: String?): Boolean {
        return delegate.contains(key)
    }

    override fun edit(): SharedPreferences.Editor {
        return Editor()
    }

    /**
     * Values come back decrypted as text rather than in their typed form, so an int stored as 5
     * appears as "5". A key whose delegate value is null is left out.
     */
    override fun getAll(): Map<String, *> {
        val all = delegate.all
        val unencryptedMap = HashMap<String, Any?>(all.size)
        for (key in all.keys) {
            // A string set is stored as a set of encrypted strings, so it is decrypted element by element.
            all[key]?.let { unencryptedMap[key] = if (it is Set<*>) getStringSet(key, null) else CryptoUtil.decrypt(it.toString(), keyAlias) }
        }
        return unencryptedMap
    }

    override fun getBoolean(key: String?, defaultValue: Boolean): Boolean {
        // Reading with a null default separates an absent key from a stored value.
        // String.toBoolean treats anything other than "true" (in any case) as false.
        val string = delegate.getString(key, null)
        return string?.let { CryptoUtil.decrypt(it, keyAlias).toBoolean() } ?: defaultValue
    }

    fun getDouble(key: String, defValue: Double?): Double? {
        // Doubles are stored as raw long bits through putLong. The default is converted to bits
        // and back, so 1.0 round-trips via 4607182418800017408. A null default gives null for an absent key.
        if (defValue == null) return if (contains(key)) getDouble(key, 0.0) else null
        return java.lang.Double.longBitsToDouble(getLong(key, java.lang.Double.doubleToRawLongBits(defValue)))
    }

    override fun getFloat(key: String?, defaultValue: Float): Float {
        val string = delegate.getString(key, null)
        // The decrypted text must parse as a float, otherwise toFloat throws
        // NumberFormatException, for example for a key written with putString.
        return string?.let { CryptoUtil.decrypt(it, keyAlias).toFloat() } ?: defaultValue
    }

    override fun getInt(key: String?, defaultValue: Int): Int {
        val string = delegate.getString(key, null)
        return string?.let { CryptoUtil.decrypt(it, keyAlias).toInt() } ?: defaultValue
    }

    override fun getLong(key: String?, defaultValue: Long): Long {
        val string = delegate.getString(key, null)
        // getDouble also reads its stored bits through this method.
        return string?.let { CryptoUtil.decrypt(it, keyAlias).toLong() } ?: defaultValue
    }

    override fun getString(key: String?, defaultValue: String?): String? {
        val encryptedValue = delegate.getString(key, null)
        return encryptedValue?.let { CryptoUtil.decrypt(it, keyAlias) } ?: defaultValue
    }

    override fun getStringSet(key: String?, defaultValue: MutableSet<String>?): MutableSet<String>? {
        val encryptedSet = delegate.getStringSet(key, null)
        encryptedSet?.let {
            // Each element is decrypted separately into a new set, so changing the returned set
            // leaves the stored data as it was.
            val decryptedSet = HashSet<String>()
            it.forEach {
                decryptedSet.add(CryptoUtil.decrypt(it, keyAlias))
            }
            return decryptedSet
        }
        return defaultValue
    }

    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) {
        // The delegate calls listeners with itself as the preferences argument, so values read
        // from that argument are still encrypted.
        delegate.registerOnSharedPreferenceChangeListener(listener)
    }

    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) {
        delegate.unregisterOnSharedPreferenceChangeListener(listener)
    }

    /**
     * Collects encrypted writes in one delegate editor, created together with this Editor, and
     * nothing reaches storage or reads until commit or apply.
     */
    inner class Editor : SharedPreferences.Editor {

        /**
         * This field hides the outer delegate, so inside Editor the name delegate refers to the
         * wrapped editor.
         */
        private var delegate: SharedPreferences.Editor = this@SecureSharedPreferences.delegate.edit()

        override fun putBoolean(key: String, value: Boolean): SharedPreferences.Editor {
            // The boolean is stored as the encrypted text "true" or "false", which getBoolean
            // parses back.
            delegate.putString(key, CryptoUtil.encrypt(value.toString(), keyAlias))
            return this
        }

        /**
         * Returning the secure Editor type lets further putDouble calls be chained.
         */
        fun putDouble(key: String, value: Double): Editor {
            putLong(key, java.lang.Double.doubleToRawLongBits(value))
            return this
        }

        override fun putFloat(key: String, value: Float): SharedPreferences.Editor {
            delegate.putString(key, CryptoUtil.encrypt(value.toString(), keyAlias))
            return this
        }

        override fun putInt(key: String, value: Int): SharedPreferences.Editor {
            delegate.putString(key, CryptoUtil.encrypt(value.toString(), keyAlias))
            return this
        }

        override fun putLong(key: String, value: Long): SharedPreferences.Editor {
            delegate.putString(key, CryptoUtil.encrypt(value.toString(), keyAlias))
            return this
        }

        override fun putString(key: String, value: String?): SharedPreferences.Editor {
            // A null value reaches the delegate as null, which SharedPreferences treats as
            // removing the key.
            val encryptedValue = value?.let { CryptoUtil.encrypt(value, keyAlias) }
            delegate.putString(key, encryptedValue)
            return this
        }

        override fun putStringSet(key: String, value: MutableSet<String>?): SharedPreferences.Editor {
            // A null set reaches the delegate as null, which removes the key.
            if (value != null) {
                // Locks this Editor while the set is encrypted and handed over, and the other put
                // methods take no lock.
                synchronized(this) {
                    val encryptedSet = HashSet<String>()
                    value.forEach() {
                        encryptedSet.add(CryptoUtil.encrypt(it, keyAlias))
                    }
                    delegate.putStringSet(key, encryptedSet)
                }
            } else delegate.putStringSet(key, null)
            return this
        }

        /**
         * Keys are not encrypted, so removing by key works on the delegate directly.
         */
        override fun remove(key: String): SharedPreferences.Editor {
            delegate.remove(key)
            return this
        }

        override fun clear(): SharedPreferences.Editor {
            // On commit, the delegate's clear runs before the puts made in this Editor, whatever
            // order they were called in.
            delegate.clear()
            return this
        }

        override fun commit(): Boolean {
            // commit writes synchronously and reports success, whereas apply returns at once and
            // writes in the background.
            return delegate.commit()
        }

        override fun apply() {
            delegate.apply()
        }

    }

}
