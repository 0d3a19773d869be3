/*
 * Keeps content as raw JSON of any shape; missing tool_calls becomes an empty list.
 */
package net.velrotix.si.agent

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class StreamDelta(
    val content: JsonElement? = null,
    @SerialName("tool_calls") val toolCalls: List<ToolCallDelta> = emptyList(),
)
