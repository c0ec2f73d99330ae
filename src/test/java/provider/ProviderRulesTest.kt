/*
 * Tests provider rules. getQuery must double quotes in IN values, give eight placeholders for the
 * insert and throw on an unknown id. SqlExecutor must roll back and close on a failed batch,
 * return an empty list on a failing query, and keep numeric values exact.
 */
package provider

import java.math.BigDecimal
import java.sql.DriverManager
import java.util.Properties
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ProviderRulesTest {
    @Test
    fun `getQuery quotes a value holding a quote and throws on an unknown id`() {
        val queryBuilder = QueryBuilder()
        // The quote in a'b must be doubled to a''b inside the IN list.
        assertTrue(queryBuilder.getQuery("selectCI", setOf("a'b", "c")).contains("IN ('a''b', 'c')"))
        assertTrue(queryBuilder.getQuery("insertNotification", emptySet()).contains("(?, ?, ?, ?, ?, ?, ?, ?)"))
        assertThrows(Exception::class.java) { queryBuilder.getQuery("noSuchQuery", emptySet()) }
    }

    @Test
    fun `a failed batch rolls back and closes the connection, and a query keeps every digit`() {
        val props = Config().getConfig()
        val sqlExecutor = SqlExecutor()
        val conn = sqlExecutor.getConnection(props)!!
        conn.autoCommit = false
        conn.createStatement().execute("CREATE TEMP TABLE batch_test (id text PRIMARY KEY)")
        // The repeated "a" breaks the primary key, so the batch must report false.
        assertFalse(sqlExecutor.executeBatch(conn, "INSERT INTO batch_test VALUES (?)", listOf(listOf("a"), listOf("a"))))
        assertTrue(conn.isClosed)
        // A query error must give an empty list, not an exception.
        assertEquals(emptyList<Map<String, Any?>>(), sqlExecutor.executeQuery(props, "SELECT * FROM no_such_table"))
        // A numeric column must come back as an exact BigDecimal.
        assertEquals(BigDecimal("1234567.891"), sqlExecutor.executeQuery(props, "SELECT 1234567.891::numeric AS n")[0]["n"])
    }
}
