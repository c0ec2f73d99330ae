/*
 * Runs the whole application against a local PostgreSQL database and an in-process SMTP server. It
 * seeds one class with four attributes, three settings and five CIs, then checks that only the two
 * due CIs got a mail and a notification row.
 */
import com.icegreen.greenmail.configuration.GreenMailConfiguration
import com.icegreen.greenmail.junit5.GreenMailExtension
import com.icegreen.greenmail.util.ServerSetupTest
import java.io.File
import java.sql.DriverManager
import java.time.LocalDate
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.RegisterExtension

class AlramApplicationTest {
    companion object {
        /**
         * JvmField exposes the extension as a static field, which JUnit 5 needs for a
         * companion-object RegisterExtension.
         */
        @JvmField
        @RegisterExtension
        val greenMail: GreenMailExtension = GreenMailExtension(ServerSetupTest.SMTP)
            .withConfiguration(GreenMailConfiguration.aConfig().withUser("alarm@example.com", "alarm@example.com", "secret"))
    }

    /**
     * Each call opens a new connection, once for seeding and once for reading back.
     */
    private fun connect() = DriverManager.getConnection("jdbc:postgresql://localhost:5432/cmdb", "postgres", "postgres")

    @Test
    fun `mails each due CI's user once and records the alarms`() {
        val today = LocalDate.now()
        connect().use { conn ->
            conn.createStatement().execute(File("schema.sql").readText())
            // ci1 holds a date seven days ahead, which matches "7 day before". ci2 holds a
            // datetime one month back, which matches "1 month after". ci3 is eight days ahead, ci4
            // is empty, and ci5 has trailing text that fails to parse. ci5's memo holds a valid
            // date but is a text type.
            conn.createStatement().execute("""
                INSERT INTO cmdb_attribute VALUES ('eos', 'eos', 'End of support', 'date'), ('audit', 'audit', 'Last audit', 'datetime'),
                    ('owner', 'owner', 'Owner', 'userSearch'), ('memo', 'memo', 'Memo', 'text');
                INSERT INTO cmdb_class_attribute VALUES ('server', 'eos'), ('server', 'audit'), ('server', 'owner'), ('server', 'memo');
                INSERT INTO cmdb_class_notification VALUES ('server', 'eos', 1, 7, 'day', 'before', 'owner'),
                    ('server', 'audit', 2, 1, 'month', 'after', 'owner'), ('server', 'memo', 3, 7, 'day', 'before', 'owner');
                INSERT INTO cmdb_ci VALUES ('ci1', 'server', 'SRV-1', 'web01', 'running', NULL), ('ci2', 'server', 'SRV-2', 'db01', 'running', ''),
                    ('ci3', 'server', 'SRV-3', 'app01', 'running', ''), ('ci4', 'server', 'SRV-4', 'app02', 'running', ''),
                    ('ci5', 'server', 'SRV-5', 'app03', 'running', '');
                INSERT INTO cmdb_ci_data VALUES ('ci1', 'eos', '${today.plusDays(7)}'), ('ci1', 'owner', 'kim@example.com'),
                    ('ci2', 'audit', '${today.minusMonths(1)} 10:30:00'),
                    ('ci2', 'owner', 'lee@example.com'), ('ci3', 'eos', '${today.plusDays(8)}'), ('ci3', 'owner', 'park@example.com'),
                    ('ci4', 'eos', ''), ('ci4', 'owner', 'choi@example.com'), ('ci5', 'eos', '${today.plusDays(7)}x'),
                    ('ci5', 'owner', 'jung@example.com'), ('ci5', 'memo', '${today.plusDays(7)}');
            """)
        }

        AlramApplication().run()

        for ((receiver, name) in listOf("kim@example.com" to "web01", "lee@example.com" to "db01")) {
            val mails = greenMail.getReceivedMessagesForDomain(receiver)
            // Exactly one mail per receiver shows that each due CI is mailed once, not once per
            // setting.
            assertEquals(1, mails.size, receiver)
            assertTrue(mails[0].subject.contains(name))
        }
        // A total of two proves that ci3, ci4 and ci5 produced no mail.
        assertEquals(2, greenMail.receivedMessages.size)
        connect().use { conn ->
            val rs = conn.createStatement().executeQuery("SELECT ci_id, notify_type, receiver FROM cmdb_notification ORDER BY ci_id")
            // The sequence ends at the first null, which is when the result set runs out.
            val rows = generateSequence { if (rs.next()) listOf(rs.getString(1), rs.getString(2), rs.getString(3)) else null }.toList()
            assertEquals(listOf(listOf("ci1", "cmdb", "kim@example.com"), listOf("ci2", "cmdb", "lee@example.com")), rows)
        }
    }
}
