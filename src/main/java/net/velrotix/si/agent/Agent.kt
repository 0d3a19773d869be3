/*
 * Drives a chat loop with tool use. send adds a user turn, and runTurn streams replies and runs
 * each requested tool, feeding results back until a reply asks for no tools or the round budget
 * runs out. The shared message list begins with the system prompt and is rolled back if a turn
 * throws. Each reply builds a new client from the current settings, so changed settings apply to
 * the next request.
 */
package net.velrotix.si.agent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The agent loop: keeps the transcript, streams model turns, runs requested tools, and repeats
 * until the model answers without requesting tools.
 */
class Agent(
        private val settings: () -> Config,
        private val tools: ToolHost,
        private val confirm: suspend (ToolCall) -> Boolean,
        private val onItem: (Item) -> Unit,
) {
    private val messages = mutableListOf<WireMessage>()

    init {
        reset()
    }

    fun reset() {
        messages.clear()
        messages += WireMessage.system(SYSTEM_PROMPT)
    }

    /**
     * Counts every non-system message, tool results included, so it is zero right after reset and
     * is not a count of user turns.
     */
    val turnCount: Int
        get() = messages.size - 1

    /** Append one user turn (text plus optional images) and run the agent loop to completion. */
    suspend fun send(userMessage: String, images: List<AgentImage>) {
        // Everything from this index on, the user message included, is removed on failure, leaving
        // the transcript as it was before send.
        val mark = messages.size
        messages += WireMessage.user(userMessage, images)
        try {
            runTurn()
        } catch (e: Exception) {
            // Roll back the messages added during this turn.
            messages.subList(mark, messages.size).clear()
            throw e
        }
    }

    private suspend fun runTurn() {
        // With MAX_TOOL_ROUNDS at 50, rounds 0 to 48 may run tools and round 49 forces a final
        // answer instead.
        for (round in 0 until MAX_TOOL_ROUNDS) {
            val (text, toolCalls) = streamReply()
            if (toolCalls.isEmpty()) {
                messages += WireMessage.assistant(text, emptyList())
                return
            }
            // On the last allowed round, skip the requested tools and ask for a final answer
            // from what has been gathered so far. Each call still gets its result, as servers
            // require.
            if (round + 1 == MAX_TOOL_ROUNDS) {
                messages += WireMessage.assistant(text, toolCalls)
                toolCalls.forEach { messages += WireMessage.toolResult(it.id, "Skipped: tool budget exhausted.") }
                messages +=
                        WireMessage.user(
                                "Tool budget exhausted. Answer using only what you have gathered so far.",
                                emptyList(),
                        )
                // Tool calls in this forced reply are ignored, so the turn ends here whatever the
                // model asks for.
                val (finalReply, _) = streamReply()
                messages += WireMessage.assistant(finalReply, emptyList())
                return
            }
            messages += WireMessage.assistant(text, toolCalls)
            for (call in toolCalls) {
                onItem(Item.ToolStart(call.function.name, call.summary()))
                // Settings are read again for each call, so a change to autoApprove takes effect
                // mid-turn; tools run one at a time, in the order requested.
                val result = tools.execute(call, settings().autoApprove, confirm)
                onItem(Item.ToolDone(outcomeSummary(result)))
                messages += WireMessage.toolResult(call.id, result)
            }
        }
    }

    private suspend fun streamReply(): LlmClient.Reply =
            withContext(Dispatchers.IO) {
                val cfg = settings()
                clientFor(cfg).streamReply(messages, onItem)
            }

    private fun clientFor(cfg: Config): LlmClient =
            LlmClient(
                    baseUrl = cfg.baseUrl,
                    apiKey = cfg.apiKey.ifBlank { "none" },
                    model = cfg.model,
                    toolSpecs = tools.specs,
                    maxTokens = cfg.maxTokens,
                    temperature = cfg.temperature,
            )

    companion object {
        const val SYSTEM_PROMPT =
                "You are a helpful assistant running inside an Android app. You have tools to " +
                        "read and search files, write files, and run shell commands with sh. File " +
                        "paths are relative to the app's working directory, app-private storage on " +
                        "the device. Use tools when they would help instead of guessing. Answers " +
                        "are rendered as Markdown, so use headings, lists, and bold where they " +
                        "help readability, and keep responses concise."

        const val MAX_TOOL_ROUNDS = 50
    }
}

internal fun outcomeSummary(result: String): String {
    val t = result.trimStart()
    // For example "  Error: not found" becomes "error: not found", with the message cut to 70
    // characters.
    if (t.startsWith("Error:")) return "error: ${t.removePrefix("Error:").trim().take(70)}"
    if (t.startsWith("Skipped:")) return "skipped"
    // Newlines are counted in the untrimmed result, so "a\nb\n" gives "3 line(s) — a".
    val lines = result.count { it == '\n' } + 1
    val first = result.trim().lineSequence().firstOrNull().orEmpty().take(48)
    return "$lines line(s) — $first"
}
