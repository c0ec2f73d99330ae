/*
 * Loads named SQL texts from the query XML file once, at construction, and hands them out by id,
 * optionally with a quoted value list substituted in. If parsing fails the error is only logged
 * and the map stays empty, so every later getQuery call throws.
 */
package provider

import constants.Constants
import javax.xml.parsers.DocumentBuilderFactory
import org.slf4j.LoggerFactory
import org.w3c.dom.Element

class QueryBuilder {
    private val logger = LoggerFactory.getLogger(javaClass)
    private val queryMap:MutableMap<String, String> = mutableMapOf()
    init {
        logger.info("[query.xml] initialize")
        try {
            val documentBuilderFactory = DocumentBuilderFactory.newInstance()
            documentBuilderFactory.isIgnoringElementContentWhitespace = true
            // external entities and DTDs are never loaded while parsing
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            val documentBuilder = documentBuilderFactory.newDocumentBuilder()
            val xml = documentBuilder.parse(Constants.QUERY_FILE)
            val root = xml.documentElement
            // getElementsByTagName finds node elements at any depth, and a repeated id keeps the
            // last text.
            val nodeList = root.getElementsByTagName("node")
            for ( i in 0 until nodeList.length) {
                val element = nodeList.item(i) as Element
                queryMap.put(element.getAttribute("id"), element.textContent.trim())
            }
        } catch (e: Exception) {
            logger.error("Error converting [query.xml]")
            e.printStackTrace()
        }
    }

    /**
     * Unknown or blank queries throw. With parameters, every ? is replaced by the same quoted
     * list: "... in (?)" with {"a", "b"} becomes "... in ('a', 'b')". An empty set leaves each ?
     * untouched.
     */
    fun getQuery(queryId: String, parameters: Set<String>): String {
        val queryStr = queryMap[queryId]
        if (queryStr.isNullOrEmpty()) {
            logger.error("[$queryId] " + Constants.ERROR.NOT_FOUND_QUERY.msg)
            throw Exception(Constants.ERROR.NOT_FOUND_QUERY.msg)
        }

        if (parameters.isNotEmpty()) {
            return queryStr.replace("?", setToStr(parameters))
        }

        return queryStr
    }
    /**
     * Values are joined in the set's iteration order.
     */
    private fun setToStr(set: Set<String>): String {
        var str = ""
        set.forEachIndexed { index, value ->
            if (index > 0) str += ", "
            // quotes inside a value are doubled so they stay part of the literal
            str += "'${value.replace("'", "''")}'"
        }
        return str
    }

}
