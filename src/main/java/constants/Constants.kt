/*
 * Groups the query file name, error messages, and string codes for attribute types, date units,
 * before/after options and notify types.
 */
package constants

object Constants {
    const val QUERY_FILE = "query.xml"

    enum class ERROR(val msg:String) {
        FAILED_GET_CONNECTION("Failed to get connection"),
        NOT_FOUND_QUERY("Query does not exist")
    }

    enum class AttributeType(val code:String){
        DATE("date"),
        DATE_TIME("datetime"),
        USER_SEARCH("userSearch")
    }

    /**
     * Inside Constants this nested Unit hides kotlin.Unit, so code there must write kotlin.Unit in
     * full.
     */
    enum class Unit(val code:String){
        DAY("day"),
        MONTH("month")
    }

    enum class Option(val code:String){
        BEFORE("before"),
        AFTER("after")
    }

    enum class NotifyType(val code:String){
        CMDB("cmdb")
    }
}
