/*
 * Sends date alarms for CMDB items and records each one. execute reads the notification settings
 * first. It then loads the attributes, stored values and CIs for only those classes and joins them
 * in memory. Next it tests each CI of a setting's class with isDue and collects a Response for
 * each match. It turns the Responses into mail maps in the same order, sends them all in one call,
 * and then saveNotifications pairs each Response with its map by position. The shared Properties
 * drive every query, the insert connection and the mail service.
 */
package cmdb

import constants.Constants
import dto.Attribute
import dto.CI
import dto.ClassNotification
import dto.CmdbCIAttributes
import dto.CmdbCIData
import dto.CmdbClassAttribute
import dto.Condition
import dto.Response
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Date
import java.util.Properties
import org.slf4j.LoggerFactory
import provider.MailService
import provider.QueryBuilder
import provider.SqlExecutor
import provider.UtilProvider

/**
 * props is read again on every query and connection; nothing from it is cached here.
 */
class CmdbAlarm(private val props: Properties) {
    private val logger = LoggerFactory.getLogger(javaClass)
    private val queryBuilder = QueryBuilder()
    private val sqlExecutor = SqlExecutor()
    /**
     * Stored date values must match these patterns exactly. Text in any other layout fails to
     * parse, and isDue treats that CI as not due.
     */
    private val dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    private val dateTimeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    /**
     * Finds every CI whose date attribute has reached the day its class's notification setting
     * names, mails the user held in the setting's target attribute and records each alarm.
     */
    fun execute() {
        // If no setting rows come back, the method returns here, so no further queries, mails or
        // inserts happen.
        val notifications = getClassNotifications()
        if (notifications.isEmpty()) {
            logger.info("No class notification")
            return
        }
        // Several settings can share one class, as in the test where three settings all name
        // "server". The set puts each class id in the IN lists only once.
        val classIds = notifications.map { it.classId }.toSet()
        val ciAttributes = getCIAttributes(classIds)

        val today = LocalDate.now()
        val responses = mutableListOf<Response>()
        for (notification in notifications) {
            // A class that has no CIs gets an empty list here, so its setting matches nothing.
            for (ci in ciAttributes[notification.classId].orEmpty()) {
                // Every CI carries all of its class's attributes, but a value is null when there
                // is no data row. A CI is skipped only when its class lacks the attribute.
                val attribute = ci.attributes.find { it.attributeId == notification.attributeId } ?: continue
                val target = ci.attributes.find { it.attributeId == notification.targetAttributeId } ?: continue
                // The target must be a user-search attribute with a non-empty value, because that
                // value becomes the mail receiver. A null value gives null here and is skipped.
                if (target.attributeType != Constants.AttributeType.USER_SEARCH.code || target.value?.toString().isNullOrEmpty()) continue
                if (isDue(ci, attribute, notification.condition, today)) {
                    // The Response keeps the attribute with the CI's own value, so the mail can
                    // show the date that matched.
                    responses.add(Response(CI(ci.ciId, ci.ciNo, ci.ciName, ci.ciStatus, ci.ciDesc), attribute, target, notification.condition))
                }
            }
        }
        logger.info("Alarms: ${responses.size}")
        // Returning here means no MailService is created and no rows are saved.
        if (responses.isEmpty()) return

        val contents = responses.map { toMailContent(it) }
        val mailService = MailService(props)
        // If sendMail throws, the exception leaves execute before saveNotifications runs, so no
        // alarm is recorded.
        mailService.sendMail(mailService.getMimeMessage(), contents)
        saveNotifications(responses, contents)
    }

    private fun getClassNotifications(): List<ClassNotification> {
        // A null or non-numeric attribute_order or period makes the cast throw. Other null columns
        // become the text "null" through toString.
        return sqlExecutor.executeQuery(props, queryBuilder.getQuery("selectClassNotification", emptySet())).map {
            ClassNotification(
                it["class_id"].toString(),
                it["attribute_id"].toString(),
                (it["attribute_order"] as Number).toLong(),
                Condition((it["period"] as Number).toInt(), it["unit"].toString(), it["option"].toString()),
                it["target_attribute_id"].toString()
            )
        }
    }

    /**
     * Returns the CIs of each class, each holding its class's attributes copied with its own values.
     */
    private fun getCIAttributes(classIds: Set<String>): Map<String, List<CmdbCIAttributes>> {
        // The rows are grouped by class and then keyed by class id, so each class has one
        // CmdbClassAttribute holding its attributes in row order.
        val classAttributes = sqlExecutor.executeQuery(props, queryBuilder.getQuery("selectClassAttribute", classIds))
            .groupBy { it["class_id"].toString() }
            .map { (classId, rows) ->
                CmdbClassAttribute(classId, rows.map {
                    // Attributes are built here without a value; each CI gets its value later
                    // through copy.
                    Attribute(it["attribute_id"].toString(), it["attribute_name"].toString(), it["attribute_text"].toString(), it["attribute_type"].toString())
                })
            }.associateBy { it.classId }
        // The data is keyed by the pair (ci_id, attribute_id). If two rows share a key,
        // associateBy keeps the last one.
        val ciData = sqlExecutor.executeQuery(props, queryBuilder.getQuery("selectCIData", classIds))
            .map { CmdbCIData(it["ci_id"].toString(), it["attribute_id"].toString(), it["value"]) }
            .associateBy { it.ciId to it.attributeId }

        return sqlExecutor.executeQuery(props, queryBuilder.getQuery("selectCI", classIds)).groupBy(
            { it["class_id"].toString() },
            {
                val ciId = it["ci_id"].toString()
                // A class with no attribute rows yields CIs with no attributes, and these never
                // match a setting.
                val attributes = classAttributes[it["class_id"].toString()]?.attributes.orEmpty()
                CmdbCIAttributes(
                    ciId, it["ci_no"].toString(), it["ci_name"].toString(), it["ci_status"].toString(), (it["ci_desc"] ?: "").toString(),
                    attributes.map { attribute -> attribute.copy(value = ciData[ciId to attribute.attributeId]?.value) }
                )
            }
        )
    }

    /**
     * Due when the date, read by the attribute's type, equals today moved forward by the period
     * for "before", or moved back by it for "after".
     */
    private fun isDue(ci: CmdbCIAttributes, attribute: Attribute, condition: Condition, today: LocalDate): Boolean {
        val value = attribute.value?.toString()
        if (value.isNullOrEmpty()) return false
        val date = try {
            // Only date and datetime types are read. A text attribute like the test's memo is
            // never due, even when it holds a valid date.
            when (attribute.attributeType) {
                Constants.AttributeType.DATE.code -> LocalDate.parse(value, dateFormat)
                // The time is dropped, so "2024-03-10 10:30:00" compares as 2024-03-10.
                Constants.AttributeType.DATE_TIME.code -> LocalDateTime.parse(value, dateTimeFormat).toLocalDate()
                else -> return false
            }
        } catch (e: DateTimeParseException) {
            // A bad value is logged with its CI and attribute ids and counts as not due; the loop
            // goes on with the other CIs.
            logger.error("[${ci.ciId}/${attribute.attributeId}] " + UtilProvider().printStackTraceToString(e))
            return false
        }
        // "before" keeps the period positive and "after" makes it negative. For example, 7 day
        // before is due when the date is today+7, and 1 month after is due when the date is
        // today−1 month.
        val period = when (condition.option) {
            Constants.Option.BEFORE.code -> condition.period.toLong()
            Constants.Option.AFTER.code -> -condition.period.toLong()
            else -> return false
        }
        // The dates must be exactly equal, so each value matches on one day only. With a 7-day
        // setting, a date 8 days ahead is not due.
        return when (condition.unit) {
            Constants.Unit.DAY.code -> date == today.plusDays(period)
            // plusMonths moves to the last valid day when needed. For example, March 31 moved back
            // one month gives the last day of February.
            Constants.Unit.MONTH.code -> date == today.plusMonths(period)
            else -> false
        }
    }

    private fun toMailContent(response: Response): LinkedHashMap<String, Any> {
        // These non-null assertions hold because execute builds every Response with all four
        // fields set.
        val ci = response.ci!!
        val attribute = response.attribute!!
        val condition = response.condition!!
        // Insertion order is kept. saveNotifications reads receiver, subject and content from
        // these maps by key.
        return linkedMapOf(
            "receiver" to response.target!!.value.toString(),
            "subject" to "[CMDB] ${ci.ciName} ${attribute.attributeText}",
            "content" to "CI No: ${ci.ciNo}\nCI Name: ${ci.ciName}\nCI Status: ${ci.ciStatus}\n" +
                "${attribute.attributeText}: ${attribute.value}\n" +
                "Condition: ${condition.period} ${condition.unit} ${condition.option}"
        )
    }

    private fun saveNotifications(responses: List<Response>, contents: List<LinkedHashMap<String, Any>>) {
        // All rows of one run share this single timestamp.
        val now = Date()
        // zip pairs rows by position, which works because contents was mapped from responses in
        // order. The eight values must line up with the eight placeholders in insertNotification.
        val rows = responses.zip(contents) { response, content ->
            listOf(UtilProvider().getUUID(), Constants.NotifyType.CMDB.code, response.ci!!.ciId, response.attribute!!.attributeId,
                content["receiver"], content["subject"], content["content"], now)
        }
        // If no connection is returned, nothing is recorded, although the mails have already gone
        // out.
        val conn = sqlExecutor.getConnection(props) ?: return
        // With auto-commit off, the whole batch becomes visible at once on commit.
        conn.autoCommit = false
        // On false the connection is left to executeBatch. ProviderRulesTest expects a failed
        // batch to roll back and close it.
        if (sqlExecutor.executeBatch(conn, queryBuilder.getQuery("insertNotification", emptySet()), rows)) {
            conn.commit()
            conn.close()
        }
    }
}
