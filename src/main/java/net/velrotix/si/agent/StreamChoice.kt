/*
 * One streamed choice; a missing delta deserializes as null.
 */
package net.velrotix.si.agent

import kotlinx.serialization.Serializable

@Serializable
data class StreamChoice(val delta: StreamDelta? = null)
