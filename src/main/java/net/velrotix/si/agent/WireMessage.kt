package net.velrotix.si.agent

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * One chat message as the server receives it. Content is a string, or a text part followed by
 * image parts for a user turn with images.
 */
@Serializable
data class WireMessage(
    val role: String,
    val content: JsonElement? = null,
    @SerialName("tool_calls") val toolCalls: List<ToolCall>? = null,
    @SerialName("tool_call_id") val toolCallId: String? = null,
) {
    companion object {
        fun system(text: String) = WireMessage("system", JsonPrimitive(text))

        fun user(text: String, images: List<AgentImage>) = WireMessage(
            "user",
            if (images.isEmpty()) JsonPrimitive(text) else buildJsonArray {
                add(buildJsonObject { put("type", "text"); put("text", text) })
                images.forEach { add(it.toPart()) }
            },
        )

        fun assistant(text: String, toolCalls: List<ToolCall>) =
            WireMessage("assistant", JsonPrimitive(text), toolCalls.ifEmpty { null })

        fun toolResult(callId: String, result: String) =
            WireMessage("tool", JsonPrimitive(result), toolCallId = callId)
    }
}
