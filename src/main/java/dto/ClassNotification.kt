/*
 * Serializable record that links a class attribute to a Condition and a target attribute.
 */
package dto

import java.io.Serializable

data class ClassNotification(
    val classId : String,
    val attributeId : String,
    val attributeOrder : Long,
    val condition : Condition,
    val targetAttributeId: String
) : Serializable
