/*
 * Serializable function call with a required name and arguments defaulting to empty.
 */
package net.velrotix.si.agent

import kotlinx.serialization.Serializable

@Serializable
data class FunctionCall(val name: String, val arguments: String = "")
