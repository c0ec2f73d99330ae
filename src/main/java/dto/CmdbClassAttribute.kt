/*
 * Holds a classId with its Attribute list; each instance gets a new empty list unless one is
 * given.
 */
package dto

import java.io.Serializable

data class CmdbClassAttribute(val classId: String, val attributes: List<Attribute> = ArrayList()) : Serializable
