package net.velrotix.si.agent

/** What the agent reports while a turn runs; AgentViewModel turns these into rows. */
sealed interface Item {
    data class Text(val delta: String) : Item
    data class ToolStart(val name: String, val summary: String) : Item
    data class ToolDone(val outcome: String) : Item
}
