/*
 * Manages one RSA key pair per alias in the Android Keystore and uses it to turn strings into
 * Base64 ciphertext and back. Each public method reloads the keystore through loadKeyStore, so no
 * keystore object is kept between calls. encrypt works with the public key from the alias's
 * certificate, and decrypt works with the private key. Both pass the data through doFinalInBlocks,
 * so the pair must already exist under the alias before either is called.
 */
package pe.pellazo.securesharedpreferences

import android.content.Context
import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.nio.charset.Charset
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.interfaces.RSAKey
import java.util.GregorianCalendar
import javax.crypto.Cipher
import javax.security.auth.x500.X500Principal

class CryptoUtil {

    companion object {

        private const val provider = "AndroidKeyStore"
        /**
         * PKCS#1 v1.5 padding limits each plaintext to the key's modulus length minus 11 bytes.
         * Longer UTF-8 input is split into blocks of that size, each encrypted on its own.
         */
        private const val transformation = "RSA/ECB/PKCS1PADDING"
        private const val charset = "UTF-8"
        private const val algorithm = "RSA"

        /**
         * An entry of any kind under the alias counts as present, and no password is given when
         * reading it.
         */
        fun checkIfKeyPairExists(keyAlias: String): Boolean {
            val keyStore = loadKeyStore()
            return keyStore.getEntry(keyAlias, null) != null
        }

        /**
         * Generates the pair inside the Android Keystore with a certificate valid from now until
         * one year later. On API 23 and later the key is restricted to encryption and decryption
         * with PKCS#1 padding. Older releases build the spec with KeyPairGeneratorSpec, which
         * needs the context.
         */
        fun createKeyPair(context: Context, keyAlias: String) {
            val start = GregorianCalendar.getInstance()
            val end = GregorianCalendar.getInstance()
            end.add(GregorianCalendar.YEAR, 1)
            val spec = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                        .setCertificateSubject(X500Principal("CN=$keyAlias"))
                        .setCertificateSerialNumber(BigInteger.TEN)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                        .setCertificateNotBefore(start.time)
                        .setCertificateNotAfter(end.time)
                        .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                        .build()
            } else {
                KeyPairGeneratorSpec.Builder(context)
                        .setAlias(keyAlias)
                        .setSubject(X500Principal("CN=$keyAlias"))
                        .setSerialNumber(BigInteger.TEN)
                        .setStartDate(start.time)
                        .setEndDate(end.time)
                        .build()

            }
            // Naming the keystore provider here makes the generated pair go straight into the
            // keystore under the alias.
            val kpg = KeyPairGenerator.getInstance(CryptoUtil.algorithm, CryptoUtil.provider)
            kpg.initialize(spec)
            kpg.generateKeyPair()
            kpg.generateKeyPair()
        }

        fun removeKeyPair(keyAlias: String) {
            loadKeyStore().deleteEntry(keyAlias)
        }

        fun encrypt(phrase: String, keyAlias: String): String {
            val keyStore = loadKeyStore()
            val certificate = keyStore.getCertificate(keyAlias)
            val cipher = Cipher.getInstance(CryptoUtil.transformation)
            cipher.init(Cipher.ENCRYPT_MODE, certificate)
            val bytes = phrase.toByteArray(Charset.forName(CryptoUtil.charset))
            // Example: a 2048-bit key allows 2048 / 8 - 11 = 245 plaintext bytes per block. A
            // 300-byte UTF-8 string therefore becomes two blocks and 512 bytes of ciphertext
            // before Base64.
            val encryptedBytes = doFinalInBlocks(cipher, bytes, (certificate.publicKey as RSAKey).modulus.bitLength() / 8 - 11)
            // DEFAULT output wraps long text into lines, and decrypt reads it back with the same
            // flag.
            return Base64.encodeToString(encryptedBytes, Base64.DEFAULT)
        }

        fun decrypt(encryptedPhrase: String, keyAlias: String): String {
            val keyStore = loadKeyStore()
            val cipher = Cipher.getInstance(CryptoUtil.transformation)
            // If the alias holds no key, getKey returns null and this cast throws.
            val privateKey = keyStore.getKey(keyAlias, null) as PrivateKey
            cipher.init(Cipher.DECRYPT_MODE, privateKey)
            val encryptedBytes = Base64.decode(encryptedPhrase, Base64.DEFAULT)
            // Each block of ciphertext is as long as the key's modulus.
            val decryptedBytes = doFinalInBlocks(cipher, encryptedBytes, (privateKey as RSAKey).modulus.bitLength() / 8)
            return String(decryptedBytes, 0, decryptedBytes.size, Charset.forName(CryptoUtil.charset))
        }

        /**
         * Runs the cipher over the input one block at a time, at least once, and joins the output.
         */
        private fun doFinalInBlocks(cipher: Cipher, input: ByteArray, blockSize: Int): ByteArray {
            val output = ByteArrayOutputStream()
            var offset = 0
            // Example: 300 bytes with blockSize 245 runs doFinal on bytes 0 to 245, then 245 to
            // 300, and offset 490 ends the loop. Empty input still makes one doFinal call on zero
            // bytes, because the test comes after the body. Each doFinal resets the cipher to its
            // initialized state, so the same cipher can take the next block.
            do {
                output.write(cipher.doFinal(input, offset, minOf(blockSize, input.size - offset)))
                offset += blockSize
            } while (offset < input.size)
            return output.toByteArray()
        }

        private fun loadKeyStore(): KeyStore {
            val keyStore = KeyStore.getInstance(CryptoUtil.provider)
            // A null stream loads the Android keystore as it is on the device, and it must be
            // loaded before any entry can be read or deleted.
            keyStore.load(null)
            return keyStore
        }

    }

}
