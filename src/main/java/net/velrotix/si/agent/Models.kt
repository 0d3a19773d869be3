/*
 * Turns model payloads into short display text, reading JSON through one shared instance that
 * ignores unknown keys. Tool-call arguments that fail to parse become an empty argument list
 * rather than an exception, and byte counts become sizes in steps of 1024.
 */
package net.velrotix.si.agent

import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal val json = Json { ignoreUnknownKeys = true; encodeDefaults = false }

/** "run_command(command=ls -la /)" — values other than `command` and `content` are truncated. */
internal fun ToolCall.summary(): String {
    // Blank or unparseable arguments, or JSON that is not an object, fall back to an empty object,
    // so the summary reads like "name()".
    val args = runCatching { json.parseToJsonElement(function.arguments.ifBlank { "{}" }) }
        .getOrNull() as? JsonObject ?: JsonObject(emptyMap())
    val rendered = args.entries.joinToString(", ") { (k, v) ->
        val txt = when (v) {
            is JsonPrimitive -> if (k == "command" || k == "content") v.content else truncateValue(v.content)
            else -> truncateValue(v.toString())
        }
        "$k=$txt"
    }
    return "${function.name}(${rendered})"
}

/**
 * A 100-character value keeps its first 80 characters plus an ellipsis.
 */
private fun truncateValue(text: String): String =
    if (text.length <= 80) text else text.take(80) + "…"

/** Message `content` is a JSON string or an array of {type,text} parts; flatten to text. */
internal fun flattenContent(el: JsonElement?): String? = when (el) {
    null, JsonNull -> null
    is JsonPrimitive -> el.content
    is JsonArray -> buildString {
        // Parts that are not objects, or lack a primitive text, are skipped, and texts are joined
        // with no separator.
        for (part in el) if (part is JsonObject) (part["text"] as? JsonPrimitive)?.let { append(it.content) }
    }
    is JsonObject -> (el["text"] as? JsonPrimitive)?.content
}

/** A short human-readable size: "512 B", "1.5 KB", "4.1 GB". */
internal fun humanSize(bytes: Long): String {
    if (bytes < 1024) return "$bytes B"
    // Example: 1536 bytes divides once to 1.5 and stays at unit 0, giving "1.5 KB". The loop stops
    // at TB, so larger values print above 1024 TB.
    var value = bytes / 1024.0
    var unit = 0
    while (value >= 1024 && unit < SIZE_UNITS.lastIndex) {
        value /= 1024
        unit++
    }
    return String.format(Locale.ROOT, "%.1f %s", value, SIZE_UNITS[unit])
}

private val SIZE_UNITS = listOf("KB", "MB", "GB", "TB")
