/*
 * Serializable record of one attribute; value is mutable, nullable and untyped, and starts as
 * null.
 */
package dto

import java.io.Serializable

data class Attribute (
    val attributeId : String,
    val attributeName : String,
    val attributeText : String,
    val attributeType : String,
    var value: Any? = null
) : Serializable
