/*
 * Immutable serializable record of a class's id, name, numeric level and an optional pClassId.
 */
package dto

import java.io.Serializable

data class CmdbClass(val classId: String, val className: String, val level: Long, val pClassId: String? = null) : Serializable
