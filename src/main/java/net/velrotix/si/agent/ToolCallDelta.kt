/*
 * One streamed fragment of a tool call; index picks which call it extends.
 */
package net.velrotix.si.agent

import kotlinx.serialization.Serializable

@Serializable
data class ToolCallDelta(
    val index: Int = 0,
    val id: String? = null,
    val function: DeltaFunction? = null,
)
