package net.velrotix.si.agent

/**
 * Counts newlines in the untrimmed result, so a trailing newline adds a line: "a\nb\n" reports 3.
 */
internal fun outcomeSummary(result: String): String {
    val t = result.trimStart()
    if (t.startsWith("Error:")) return "error: ${t.removePrefix("Error:").trim().take(70)}"
    if (t.startsWith("Skipped:")) return "skipped"
    val lines = result.count { it == '\n' } + 1
    val first = result.trim().lineSequence().firstOrNull().orEmpty().take(48)
    return "$lines line(s) — $first"
}
