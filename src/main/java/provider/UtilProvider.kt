/*
 * Small helpers for random ids, stack-trace text and password-based string encryption with jasypt.
 */
package provider

import java.util.UUID
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor

class UtilProvider {

    private val algorithm = "PBEWithMD5AndDES"

    companion object {
        // The password is the encrypt.password setting in config.properties, read once on first use.
        private val key by lazy { Config().getConfig().getProperty("encrypt.password") }
    }

    /**
     * A UUID without its hyphens, which leaves 32 hex characters.
     */
    fun getUUID(): String {
        return UUID.randomUUID().toString().replace("-", "")
    }

    /**
     * Produces the throwable's toString line, then one tab-indented "at" line per stack frame.
     * Causes are not included.
     */
    fun printStackTraceToString(throwable: Throwable): String? {
        val sb = StringBuffer()
        return try {
            sb.append(throwable.toString()).append("\n")
            val stackTrace = throwable.stackTrace
            for (idx in stackTrace.indices) {
                sb.append("\tat ").append(stackTrace[idx]).append("\n")
            }
            sb.toString()
        } catch (ex: Exception) {
            throwable.toString()
        }
    }

    /**
     * Each call builds a fresh encryptor with the same algorithm and shared key, so text produced
     * by getEncrypt decrypts here.
     */
    fun getDecrypt(value: String): String {
        val encryptor = StandardPBEStringEncryptor()
        encryptor.setAlgorithm(algorithm)
        encryptor.setPassword(key)
        return encryptor.decrypt(value)
    }

    fun getEncrypt(value: String): String {
        val encryptor = StandardPBEStringEncryptor()
        encryptor.setAlgorithm(algorithm)
        encryptor.setPassword(key)
        return encryptor.encrypt(value)
    }
}
