/*
 * CI fields plus an attribute list; unlike CI, ciDesc here is required and non-null.
 */
package dto

import java.io.Serializable

data class CmdbCIAttributes(
    val ciId: String,
    val ciNo: String,
    val ciName :String,
    val ciStatus : String,
    val ciDesc : String,
    val attributes : List<Attribute>
) : Serializable
