/*
 * Serializable holder whose four nullable var fields all start null and can be assigned later.
 */
package dto

import java.io.Serializable

data class Response(var ci: CI? = null, var attribute: Attribute? = null, var target: Attribute? = null, var condition: Condition? = null) : Serializable
