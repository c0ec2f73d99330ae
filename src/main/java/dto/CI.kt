/*
 * Serializable CI record; ciDesc is nullable and defaults to an empty string.
 */
package dto

import java.io.Serializable

data class CI(
    val ciId: String,
    val ciNo: String,
    val ciName :String,
    val ciStatus : String,
    val ciDesc : String? =""
) : Serializable
