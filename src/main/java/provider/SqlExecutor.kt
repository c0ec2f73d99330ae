/*
 * Runs SQL against PostgreSQL through plain JDBC. executeQuery opens its own connection with
 * getConnection, reads every row with resultSetToListMap into maps keyed by lowercase column
 * names, and closes the connection. executeBatch instead works on a connection the caller
 * supplies, binding each row with setPsmtParameter into one batch. Both set a 10-second query
 * timeout and report failure only through logging and their return value, not by throwing.
 */
package provider

import constants.Constants
import java.io.IOException
import java.io.Reader
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.ResultSetMetaData
import java.sql.SQLException
import java.sql.Timestamp
import java.sql.Types
import java.util.Locale
import java.util.Properties
import java.util.StringTokenizer
import org.slf4j.LoggerFactory

class SqlExecutor {
    private val logger = LoggerFactory.getLogger(javaClass)

    /**
     * Returns an empty list both when no row matches and when the connection or query fails, so
     * callers cannot tell the two apart. The connection is closed on success and on failure.
     */
    fun executeQuery(props: Properties, query: String): List<Map<String, Any?>>{
        var conn: Connection? = null;
        var rs: ResultSet? = null
        var list: MutableList<Map<String, Any?>> = mutableListOf<Map<String, Any?>>()
        try {
            conn = getConnection(props)
            if (conn != null) {
                val psmt = conn.prepareStatement(query)
                // The query timeout is given in seconds.
                psmt.queryTimeout = 10
                rs = psmt.executeQuery()
                list.addAll(resultSetToListMap(rs))
                conn.close()
            }
        } catch(e: Exception) {
            conn?.close()
            logger.error(UtilProvider().printStackTraceToString(e))
            e.printStackTrace()
        }
        return list
    }

    fun getConnection(props: Properties): Connection? {
        var conn: Connection? = null;
        try {
            val url = "jdbc:postgresql://" + props.getProperty("host") + ":" + props.getProperty("port") + "/" + props.getProperty("database")
            conn = DriverManager.getConnection(url, props.getProperty("username"), props.getProperty("password"))
        } catch (e: Exception) {
            logger.error(Constants.ERROR.FAILED_GET_CONNECTION.msg)
            e.printStackTrace()
        }
        return conn
    }


    /**
     * All rows go into a single batch, which one executeBatch call sends. On success the
     * connection is neither committed nor closed, so the caller owns it. On any failure it is
     * rolled back and closed, and false is returned.
     */
    fun executeBatch(conn: Connection, sql: String, list: List<List<Any?>>): Boolean {
        var isSuccess: Boolean = false
        try {
            val psmt = conn.prepareStatement(sql)
            psmt.queryTimeout = 10
            for (row in list) {
                setPsmtParameter(row, sql, psmt)
                psmt.addBatch()
                psmt.clearParameters()
            }
            psmt.executeBatch()
            psmt.clearBatch()
            psmt.close()
            isSuccess = true
        } catch (e: Exception) {
            isSuccess = false
            logger.error(UtilProvider().printStackTraceToString(e))
            conn.rollback()
            conn.close()
            e.printStackTrace()
        }
        return isSuccess
    }

    /**
     * Binds each value to the placeholder at its position plus one, since JDBC counts from 1. For
     * example, ["a", 5, null] sets a string at 1, an int at 2 and an object at 3. Errors are
     * logged rather than thrown.
     */
    private fun setPsmtParameter(parameters: List<Any?>, sql: String, psmt: PreparedStatement?){
        var buf: StringBuffer = StringBuffer()
        try {
            val size = parameters.count()
            for (i in 0..size-1) {
                var obj = parameters[i]
                // Timestamp extends java.util.Date, so both bind as a Timestamp, and a plain Date
                // keeps its milliseconds.
                when(obj) {
                    is String -> {
                        psmt?.setString(i + 1, obj)
                    }
                    is Int -> psmt?.setInt(i + 1, obj)
                    is Long -> psmt?.setLong(i + 1, obj)
                    is Double -> psmt?.setDouble(i + 1, obj)
                    is Float -> psmt?.setFloat(i + 1, obj)
                    is java.util.Date, is Timestamp -> psmt?.setTimestamp(i + 1, if(obj is Timestamp) obj else Timestamp(obj.time))
                    else -> psmt?.setObject(i + 1, obj)
                }

            }
            var queMarkCount = 0
            val tok: StringTokenizer = StringTokenizer("$sql ", "?")
            while(tok.hasMoreTokens()) {
                val oneChunk: String = tok.nextToken()
                buf.append(oneChunk)
                try {
                    var value: Any? = null
                    if (parameters.size > queMarkCount) {
                        value = parameters[queMarkCount++]
                        value = when(value) {
                            is String -> "'$value'"
                            is java.util.Date -> "'$value'"
                            is Timestamp -> "'"+value+"'"
                            else -> value.toString()
                        }
                    } else {
                        value = if(tok.hasMoreTokens()) null else ""
                    }

                    buf.append(value)
                } catch (e: Throwable) {
                    buf.append("ERROR WHEN PRODUCING QUERY STRING FOR LOG.$e")
                }
            }

            if(buf.length == 0) {
                buf.append(sql)
            }

        } catch (e: Exception) {
            logger.error(UtilProvider().printStackTraceToString(e))
            e.printStackTrace()
        }
    }

    /**
     * Produces one map per row, keyed by the lowercased column name, so a repeated column name
     * keeps the last column's value. A read error propagates to the caller.
     */
    private fun resultSetToListMap(rs: ResultSet): List<Map<String, Any?>> {
        var key: String
        var value: Any? = null
        var list: MutableList<Map<String, Any?>> = mutableListOf<Map<String, Any?>>()

        while (rs.next()) {
            var row = mutableMapOf<String, Any?>()

            // column index start from 1
            var rsmd: ResultSetMetaData = rs.metaData
            val numberOfColumns: Int = rsmd.columnCount

            for (i in 1..numberOfColumns) {

                when (rsmd.getColumnType(i)) {
                    // A SQL NULL in these integer and floating-point columns becomes an empty
                    // String rather than null. getBigDecimal is used only to detect that NULL
                    // before the primitive value is read.
                    Types.BIGINT, Types.INTEGER -> {
                        var bd = rs.getBigDecimal(i)
                        value = bd?.let { rs.getLong(i) } ?: ""
                    }
                    Types.REAL, Types.DOUBLE -> {
                        var bd = rs.getBigDecimal(i)
                        value = bd?.let { rs.getDouble(i) } ?: ""
                    }
                    Types.DECIMAL, Types.NUMERIC -> {
                        var bd = rs.getBigDecimal(i)
                        // For example, 12.50 has scale 2 and stays a BigDecimal, 42 becomes the
                        // Int 42, and 3000000000 becomes a Long.
                        if (bd == null) {
                            value = null;
                        } else {
                            // A fractional value stays a BigDecimal, so no digit is lost. An
                            // integral value becomes an Int only strictly inside the Int range, so
                            // Int.MAX_VALUE itself stays a Long.
                            if (bd.scale() > 0) {
                                value = bd;
                            } else {
                                val intExpected = bd.toLong();
                                value = if (intExpected < Int.MAX_VALUE && intExpected > Int.MIN_VALUE) {
                                    bd.toInt();
                                } else {
                                    intExpected;
                                }
                            }
                        }
                    }
                    Types.CHAR, Types.VARCHAR, Types.LONGVARCHAR -> {
                        value = rs.getString(i)
                    }
                    Types.DATE -> {
                        value = rs.getDate(i)
                    }
                    Types.TIMESTAMP -> {
                        value = rs.getTimestamp(i)
                    }
                    Types.CLOB -> {
                        var rd: Reader? = null
                        val sb = StringBuffer()
                        try {
                            // The text is read in 1024-character chunks. Any read error is
                            // rethrown as an SQLException that carries only the message, which
                            // makes executeQuery log it and return an empty list.
                            rd = rs.getCharacterStream(i)
                            if (rd != null) {
                                var buf = CharArray(1024)
                                var readCnt = 0
                                while ((rd.read(buf, 0, 1024)).also { readCnt = it } != -1) {
                                    sb.append(buf, 0, readCnt)
                                }
                                rd.close()
                            }
                        } catch (e: Exception) {
                            throw  SQLException("" + e.message)
                        } finally {
                            if (rd != null) {
                                try {
                                    rd.close()
                                } catch (ie: IOException) {
                                    ie.printStackTrace()
                                }
                            }
                        }
                        value = sb.toString()
                    }
                    else -> {
                        value = rs.getObject(i)
                    }
                }
                var columnName = rsmd.getColumnName(i)
                // Lowercasing uses the default locale, so the exact keys can depend on the JVM's
                // locale settings.
                key = columnName.lowercase(Locale.getDefault())
                row.put(key, value)
            }

            list.add(row)
        }
        return list
    }
}
