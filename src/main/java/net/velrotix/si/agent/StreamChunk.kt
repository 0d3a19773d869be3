/*
 * One streamed chunk; a missing choices field becomes an empty list.
 */
package net.velrotix.si.agent

import kotlinx.serialization.Serializable

@Serializable
data class StreamChunk(val choices: List<StreamChoice> = emptyList())
