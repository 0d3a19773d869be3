package net.velrotix.si.agent

import kotlinx.serialization.Serializable

/** Function part of a delta: [name] and [arguments] are both optional. */
@Serializable
data class DeltaFunction(val name: String? = null, val arguments: String? = null)
