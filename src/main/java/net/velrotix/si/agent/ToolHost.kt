/*
 * ToolHost publishes a fixed catalogue of tool schemas in `specs` and runs incoming tool calls by
 * name against a root directory. `execute` parses the call's JSON arguments leniently, routes them
 * to one handler, and asks `confirm` before `write_file` and `run_shell` unless approval is
 * automatic. Handler failures are thrown with `check`/`error` and come back from `execute` as
 * "Error: …" text. Each file path goes through `resolve`, which canonicalizes it and rejects
 * anything outside the root. Outputs are capped by `truncate`, and the top-level `prop` and
 * `toolSpec` helpers build the schema objects used by `specs`.
 */
package net.velrotix.si.agent

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Executes tool calls against a working directory. Paths are confined to the
 * root.
 */
class ToolHost(private val rootDir: File) {

    /**
     * Built once per instance with five entries; `list_dir` passes no `required` list, so its
     * schema has no "required" array and the model may omit `path`.
     */
    val specs: JsonElement = buildJsonArray {
        add(toolSpec(
            "read_file",
            "Read a UTF-8 text file. Returns the file contents, truncated if long.",
            listOf(prop("path", "File path, relative to the working directory.")),
            required = listOf("path"),
        ))
        add(toolSpec(
            "list_dir",
            "List the entries of a directory, with sizes and a / suffix on directories.",
            listOf(prop("path", "Directory path, relative to the working directory. Defaults to '.'")),
        ))
        add(toolSpec(
            "search",
            "Search file contents for a regular expression across the working directory. " +
                "Returns path:line:match entries.",
            listOf(
                prop("pattern", "Regular expression to look for."),
                prop("path", "Subdirectory to search. Defaults to '.'"),
                prop("include", "Only search files whose name contains this, e.g. '.rs' or 'main'."),
            ),
            required = listOf("pattern"),
        ))
        add(toolSpec(
            "write_file",
            "Write text to a file, creating parent directories as needed. " +
                "Overwrites existing files. Requires user approval.",
            listOf(
                prop("path", "File path, relative to the working directory."),
                prop("content", "Full contents to write."),
            ),
            required = listOf("path", "content"),
        ))
        add(toolSpec(
            "run_shell",
            "Run a command with sh (`sh -c`) in the working directory. Requires user approval.",
            listOf(prop("command", "The command line to execute.")),
            required = listOf("command"),
        ))
    }

    // Directories never descended into by search (hidden ones are skipped too).
    private val skipDirs = setOf("target", ".git", "node_modules", "__pycache__", ".venv", "dist", "build")

    /**
     * Run one call. Never throws for expected failures — errors are returned as
     * text for the model to see and correct. [confirm] is asked before any
     * mutating tool unless [autoApprove] is set.
     */
    suspend fun execute(
        call: ToolCall,
        autoApprove: Boolean,
        confirm: suspend (ToolCall) -> Boolean,
    ): String {
        // Blank arguments become "{}", and valid JSON that is not an object (an array or a number)
        // becomes an empty object, so every `arg` lookup then yields "".
        val args = try {
            (ArgsJson.parseToJsonElement(call.function.arguments.ifBlank { "{}" }) as? JsonObject)
                ?: JsonObject(emptyMap())
        } catch (e: Exception) {
            // Returned before the dispatch `try`, so a parse failure never reaches a handler or
            // the approval prompt.
            return "Error: arguments were not valid JSON: ${e.message}"
        }
        return try {
            when (call.function.name) {
                "read_file" -> readFile(args.arg("path"))
                "list_dir" -> listDir(args.arg("path"))
                "search" -> {
                    val pattern = args.arg("pattern")
                    // Rejected here because `Regex("")` would match every line of every file.
                    if (pattern.isEmpty()) "Error: `pattern` is required."
                    else search(pattern, args.arg("path"), args.arg("include"))
                }
                "write_file" -> {
                    // Approval is requested before `writeFile` validates `path`, so the user is
                    // prompted even when `path` is blank.
                    if (approved(call, autoApprove, confirm)) {
                        writeFile(args.arg("path"), args.arg("content"))
                    } else {
                        "Skipped: the user declined this write. " +
                            "Do not retry it; ask them what they'd prefer."
                    }
                }
                "run_shell" -> {
                    val command = args.arg("command")
                    when {
                        // A blank command is rejected before the user is asked, so it never
                        // triggers a prompt.
                        command.trim().isEmpty() -> "Error: `command` is required."
                        !approved(call, autoApprove, confirm) ->
                            "Skipped: the user declined this command. " +
                                "Do not retry it; describe what you would have run instead."
                        else -> runShell(command)
                    }
                }
                else -> "Error: unknown tool `${call.function.name}`."
            }
        } catch (ce: CancellationException) {
            // CancellationException is an Exception, so without this rethrow the generic catch
            // below would turn coroutine cancellation into an error string and the caller would
            // keep running.
            throw ce
        } catch (e: Exception) {
            "Error: ${e.message ?: e.javaClass.simpleName}"
        }
    }

    private fun readFile(path: String): String {
        // `check` throws IllegalStateException, which `execute` reports as "Error: `path` is
        // required".
        check(path.trim().isNotEmpty()) { "`path` is required" }
        val file = resolve(path, mustExist = true)
        val bytes = file.readBytes()
        val text = try {
            // With REPORT, invalid bytes throw CharacterCodingException instead of being replaced,
            // so binary files are refused rather than returned garbled.
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        } catch (e: Exception) {
            error("${file.path} is not a UTF-8 text file")
        }
        return truncate(text)
    }

    private fun listDir(path: String): String {
        val dir = resolve(path, mustExist = true)
        check(dir.isDirectory) { "${dir.path} is not a directory" }
        // `listFiles` returns null on an I/O error, which is treated like an empty directory.
        val entries = (dir.listFiles() ?: emptyArray())
            .map { Triple(it.name, it.isDirectory, it.length()) }
        if (entries.isEmpty()) return "(empty directory)"
        // Descending on the Boolean puts directories (true) first, then names ascending; the
        // 500-entry cap applies after sorting and adds no marker.
        return entries
            .sortedWith(compareByDescending<Triple<String, Boolean, Long>> { it.second }.thenBy { it.first })
            .take(500)
            .joinToString("\n") { (name, isDir, size) ->
                if (isDir) "$name/" else "$name (${humanSize(size)})"
            }
    }

    private fun writeFile(path: String, content: String): String {
        check(path.trim().isNotEmpty()) { "`path` is required" }
        // Uses the write mode of `resolve`, so the target file may not exist yet.
        val file = resolve(path, mustExist = false)
        file.parentFile?.mkdirs()
        file.writeText(content)
        return "Wrote ${humanSize(content.length.toLong())} to ${file.path}."
    }

    private fun search(pattern: String, path: String, include: String): String {
        val regex = Regex(pattern)
        val start = resolve(path, mustExist = true)
        check(start.isDirectory) { "${start.path} is not a directory" }

        val hits = ArrayList<String>()
        var filesScanned = 0
        var truncated = false
        // Depth-first walk with an explicit stack, so deep trees cannot overflow the call stack.
        val stack = ArrayDeque<File>()
        stack.addLast(start)
        outer@ while (stack.isNotEmpty()) {
            val dir = stack.removeLast()
            // A directory that cannot be listed is skipped silently.
            for (entry in dir.listFiles() ?: continue) {
                if (entry.isDirectory) {
                    if (entry.name !in skipDirs && !entry.name.startsWith(".")) stack.addLast(entry)
                    continue
                }
                // `include` is a plain substring of the file name, not a glob: ".rs" also matches
                // "a.rs.bak".
                if (include.isNotEmpty() && !entry.name.contains(include)) continue
                // Files over 1,000,000 bytes are skipped and are not counted in `filesScanned`.
                if (entry.length() > 1_000_000) continue
                // Files that fail to read are skipped and not counted.
                val lines = runCatching { entry.readText() }.getOrNull() ?: continue
                filesScanned++
                for ((index, line) in lines.lineSequence().withIndex()) {
                    if (regex.containsMatchIn(line)) {
                        // Checked only when a match is found: after 200 stored hits, the 201st
                        // match sets the flag and ends the whole walk, not just this file.
                        if (hits.size >= 200) {
                            truncated = true
                            break@outer
                        }
                        // Example: a match on the third line of src/a.rs gives
                        // "src/a.rs:3:<trimmed line>", with the line cut at 300 characters plus
                        // "…".
                        hits.add("${entry.path}:${index + 1}:${snippet(line.trim(), 300)}")
                    }
                }
            }
        }
        // `filesScanned` counts only files that were read, which helps the model judge whether the
        // filters were too narrow.
        if (hits.isEmpty()) return "No matches for /$pattern/ in $filesScanned file(s)."
        var out = hits.joinToString("\n")
        if (truncated) out += "\n… (truncated; narrow the pattern or path)"
        // 200 hits of up to 300 characters each, plus paths, can exceed 16,000 characters, so the
        // combined text is capped again.
        return truncate(out)
    }

    private suspend fun runShell(command: String): String =
        withContext(Dispatchers.IO) {
            // Runs in `rootDir`, and stdin is inherited from this process.
            val process = ProcessBuilder("sh", "-c", command)
                .directory(rootDir)
                .redirectInput(ProcessBuilder.Redirect.INHERIT)
                .start()
            val outBuf = ByteArrayOutputStream()
            val errBuf = ByteArrayOutputStream()
            // Both pipes are drained on separate threads; otherwise a child that fills one pipe
            // buffer would block, and `waitFor` would wait for the full timeout.
            val outReader = Thread { process.inputStream.use { it.copyTo(outBuf) } }
            val errReader = Thread { process.errorStream.use { it.copyTo(errBuf) } }
            outReader.start(); errReader.start()
            // This blocking wait runs on Dispatchers.IO through the enclosing `withContext`, off
            // the caller's dispatcher.
            val finished = process.waitFor(SHELL_TIMEOUT_SECS, TimeUnit.SECONDS)
            if (!finished) {
                // After the kill, each reader gets up to one second to finish; the thrown message
                // reaches the model as "Error: timed out after 60s".
                process.destroyForcibly()
                outReader.join(1000); errReader.join(1000)
                error("timed out after ${SHELL_TIMEOUT_SECS}s")
            }
            // These joins have no timeout, so the buffers are complete before they are read below.
            outReader.join(); errReader.join()
            // Example: stdout "ok\n", stderr "warn" and exit 1 give "ok\n\n[stderr]\nwarn\n\n[exit
            // status: 1]".
            val out = buildString {
                if (outBuf.size() > 0) append(outBuf.toByteArray().toString(Charsets.UTF_8).trimEnd())
                if (errBuf.size() > 0) {
                    if (isNotEmpty()) append("\n\n[stderr]\n")
                    append(errBuf.toByteArray().toString(Charsets.UTF_8).trimEnd())
                }
                if (isEmpty()) append("(no output)")
                // The status is added even after "(no output)", so a silent failure still shows
                // its code.
                if (process.exitValue() != 0) append("\n\n[exit status: ${process.exitValue()}]")
            }
            truncate(out.trim())
        }

    /**
     * When `autoApprove` is true, `confirm` is never invoked.
     */
    private suspend fun approved(
        call: ToolCall,
        autoApprove: Boolean,
        confirm: suspend (ToolCall) -> Boolean,
    ): Boolean = if (autoApprove) true else confirm(call)

    /**
     * Resolve a user-supplied path inside the root. Blank or "." means the root.
     * Relative paths resolve against the root; anything escaping it — via `..`,
     * an absolute path, or a symlinked parent — is rejected. For writes the file
     * itself need not exist yet, so only its parent is canonicalized first.
     */
    private fun resolve(raw: String, mustExist: Boolean): File {
        // Canonicalized on every call, so a root that is itself a symlink compares by its real
        // location.
        val root = rootDir.canonicalFile
        val candidate = if (raw.trim().isEmpty() || raw.trim() == ".") {
            root
        } else {
            val asGiven = File(raw)
            // Absolute paths are kept as given and only accepted if the prefix check below finds
            // them inside the root.
            if (asGiven.isAbsolute) asGiven else File(root, raw)
        }
        val resolved = if (mustExist) {
            // Canonicalizing the whole path resolves `..` and symlinks, including one at the final
            // name; existence is not checked here, so a missing file fails later when it is read.
            candidate.canonicalFile
        } else {
            // Canonicalize the parent so a symlinked ancestor can't smuggle a
            // write outside the root, then re-attach the (possibly new) name.
            candidate.parentFile?.canonicalFile?.resolve(candidate.name) ?: candidate
        }
        // The separator is appended so that a sibling such as /w2 does not pass as being inside
        // /w.
        if (resolved.canonicalPath != root.canonicalPath &&
            !resolved.canonicalPath.startsWith(root.canonicalPath + File.separator)
        ) {
            error("${resolved.path} is outside the working directory (${root.path})")
        }
        return resolved
    }

    /**
     * A missing key or an object or array value gives ""; a number 5 gives "5", and a JSON null
     * gives the text "null".
     */
    private fun JsonObject.arg(key: String): String =
        (this[key] as? JsonPrimitive)?.content ?: ""

    /**
     * The marker is added after `max` characters, so the result can be slightly longer than `max`.
     */
    private fun truncate(text: String, max: Int = TOOL_OUTPUT_MAX_CHARS): String =
        if (text.length <= max) text else text.take(max) + "\n… (truncated)"

    private fun snippet(text: String, max: Int): String =
        if (text.length <= max) text else text.take(max) + "…"

    companion object {
        /**
         * Applies to file reads, search results and shell output alike.
         */
        private const val TOOL_OUTPUT_MAX_CHARS = 16_000
        private const val SHELL_TIMEOUT_SECS = 60L

        /**
         * Used only by `execute` to parse call arguments into a JSON tree.
         */
        private val ArgsJson = Json { ignoreUnknownKeys = true }
    }
}

/** One string property of a tool's parameters. */
private fun prop(name: String, description: String): Pair<String, JsonObject> = name to buildJsonObject {
    // Every parameter is declared as a string, which matches `arg` reading primitive content as
    // text.
    put("type", "string")
    put("description", description)
}

/** A tool in OpenAI's function format; its parameters are a JSON Schema object. */
private fun toolSpec(
    name: String,
    description: String,
    props: List<Pair<String, JsonObject>>,
    required: List<String> = emptyList(),
): JsonObject = buildJsonObject {
    // Nests name, description and a JSON Schema object under "function", which is the shape of
    // each `specs` entry.
    put("type", "function")
    putJsonObject("function") {
        put("name", name)
        put("description", description)
        putJsonObject("parameters") {
            put("type", "object")
            putJsonObject("properties") { props.forEach { (key, schema) -> put(key, schema) } }
            // Omitted when empty rather than emitted as an empty array.
            if (required.isNotEmpty()) putJsonArray("required") { required.forEach { add(it) } }
        }
    }
}
