/*
 * Holds a ciId and attributeId with an optional value of any type, null by default.
 */
package dto

import java.io.Serializable

data class CmdbCIData(
        val ciId: String,
        val attributeId: String,
        val value: Any? = null
) : Serializable
