/*
 * Immutable serializable record of an integer period with unit and option strings.
 */
package dto

import java.io.Serializable

data class Condition(val period: Int, val unit: String, val option: String) : Serializable
