// Stand-in for the device's AndroidKeyStore, which Robolectric lacks; used by the tests and the example only.
// It keeps RSA key pairs made by the JDK in memory, under the alias of the KeyGenParameterSpec, shared by every
// KeyStore instance. Members that CryptoUtil never calls are left as TODO().
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1", "Stand-in for the device's AndroidKeyStore") {

    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.RSA", Generator::class.java.name)
    }

    companion object {
        private val keyPairs = HashMap<String, KeyPair>()

        /** Adds the provider once; a second call changes nothing. */
        fun install() {
            Security.addProvider(AndroidKeyStoreProvider())
        }
    }

    /** A certificate that only carries the public key, which is all Cipher.init needs. */
    class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getPublicKey() = key
        /**
         * Returns the public key's own encoding, whereas the real AndroidKeyStore returns an
         * encoded X.509 certificate.
         */
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey?) = TODO()
        override fun verify(key: PublicKey?, sigProvider: String?) = TODO()
        override fun toString() = "PublicKeyCertificate($key)"
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?) =
            keyPairs[alias]?.let { KeyStore.PrivateKeyEntry(it.private, arrayOf(PublicKeyCertificate(it.public))) }
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keyPairs[alias]?.private
        override fun engineGetCertificate(alias: String) = keyPairs[alias]?.let { PublicKeyCertificate(it.public) }
        override fun engineDeleteEntry(alias: String) { keyPairs.remove(alias) }
        override fun engineGetCertificateChain(alias: String) = TODO()
        override fun engineGetCreationDate(alias: String): Date = TODO()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = TODO()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = TODO()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = TODO()
        override fun engineAliases() = TODO()
        override fun engineContainsAlias(alias: String) = TODO()
        override fun engineSize() = TODO()
        override fun engineIsKeyEntry(alias: String) = TODO()
        override fun engineIsCertificateEntry(alias: String) = TODO()
        override fun engineGetCertificateAlias(cert: Certificate) = TODO()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = TODO()
    }

    class Generator : KeyPairGeneratorSpi() {
        private lateinit var alias: String

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }

        override fun initialize(keysize: Int, random: SecureRandom?) = TODO()

        // 2048 bits, the device's size when the spec sets none.
        override fun generateKeyPair(): KeyPair {
            val generator = KeyPairGenerator.getInstance("RSA")
            // Always 2048 bits, made by the JDK's RSA. The spec's key size, purposes and paddings
            // are ignored here, while the real AndroidKeyStore honours the key size and enforces
            // the purposes and paddings.
            generator.initialize(2048)
            return generator.generateKeyPair().also { keyPairs[alias] = it }
        }
    }
}
