/*
 * Merges streamed tool-call fragments by index into whole calls; push may run repeatedly, then
 * finish returns them sorted by index.
 */
package net.velrotix.si.agent

import java.util.TreeMap

/** Accumulates streaming tool-call fragments into complete calls. */
class ToolCallAccumulator {
    private val calls = TreeMap<Int, ToolCall>()

    fun push(deltas: List<ToolCallDelta>) {
        for (delta in deltas) {
            var call = calls[delta.index] ?: ToolCall(function = FunctionCall("", ""))
            delta.id?.let { call = call.copy(id = it) }
            delta.function?.let { fn ->
                fn.name?.let { call = call.copy(function = call.function.copy(name = it)) }
                fn.arguments?.let {
                    // Argument text is joined across fragments, e.g. {"a" then :1} gives {"a":1}.
                    call = call.copy(function = call.function.copy(arguments = call.function.arguments + it))
                }
            }
            calls[delta.index] = call
        }
    }

    /**
     * Empty ids become call_ plus sorted position, e.g. indexes 3 and 7 give call_0 and call_1.
     */
    fun finish(): List<ToolCall> = calls.values.mapIndexed { i, call ->
        if (call.id.isEmpty()) call.copy(id = "call_$i") else call
    }
}
