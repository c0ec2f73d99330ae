/*
 * Checks that an encrypted credential decrypts back to its input, and that two encryptions of the
 * same text differ.
 */
package provider

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test

class UtilProviderTest {
    @Test
    fun `an encrypted credential decrypts back and is salted`() {
        val util = UtilProvider()
        val encrypted = util.getEncrypt("alarm@example.com")
        assertEquals("alarm@example.com", util.getDecrypt(encrypted))
        assertNotEquals(encrypted, util.getEncrypt("alarm@example.com"))
    }
}
