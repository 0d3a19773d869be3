/*
 * Serializable tool call: an id, a type defaulting to "function", and its function.
 */
package net.velrotix.si.agent

import kotlinx.serialization.Serializable

@Serializable
data class ToolCall(
    val id: String = "",
    val type: String = "function",
    val function: FunctionCall,
)
