/*
 * Keeps a chat with an agent as a list of UI rows, runs each user turn on the view-model scope,
 * and folds the agent's streamed item events back into those rows. A send takes the staged image
 * attachments, appends the user row, marks the view model busy and launches the agent call. Tool
 * calls that need consent suspend in requestApproval until answerApproval completes the shared
 * deferred. Update checks and settings are passed through to their own holders.
 */
package net.velrotix.si

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import net.velrotix.si.agent.Agent
import net.velrotix.si.agent.AgentImage
import net.velrotix.si.agent.Config
import net.velrotix.si.agent.IMAGE_MIMES
import net.velrotix.si.agent.Item
import net.velrotix.si.agent.SettingsStore
import net.velrotix.si.agent.ToolCall
import net.velrotix.si.agent.ToolHost
import net.velrotix.si.agent.summary

/**
 * Holds the conversation, drives the [Agent] on a coroutine, and turns its
 * item events into rows for the UI.
 *
 * Tool calls that need consent suspend on a [CompletableDeferred] until the user
 * answers the prompt (see [requestApproval] / [answerApproval]).
 *
 * Attachments are cleared when a message is sent.
 */
class AgentViewModel(app: Application) : AndroidViewModel(app) {

    companion object {
        /**
         * The check allows exactly this many bytes; the error message uses integer division, so
         * 25,300,000 bytes reads as "25 MB, over the 20 MB limit".
         */
        const val MAX_IMAGE_BYTES = 20_000_000
    }

    val store = SettingsStore(app)

    /** Root directory handed to the agent's tools. */
    val rootDir: File = app.getExternalFilesDir(null) ?: app.filesDir

    private val tools = ToolHost(rootDir)
    /**
     * Settings are read through a lambda, so a config saved later is seen on the agent's next read
     * rather than fixed at construction.
     */
    private val agent = Agent(
        settings = { store.config },
        tools = tools,
        confirm = ::requestApproval,
        onItem = ::onItem,
    )

    /**
     * One counter feeds ids for every row kind and is not reset by clearConversation, so ids stay
     * distinct for the life of the view model.
     */
    private val nextId = AtomicLong(1)

    private val _rows = MutableStateFlow<List<UiRow>>(emptyList())
    val rows: StateFlow<List<UiRow>> = _rows

    /** True while a turn is in flight. */
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy

    /** The pending approval prompt awaiting an answer, if any. */
    private val _approval = MutableStateFlow<ApprovalRequest?>(null)
    val approval: StateFlow<ApprovalRequest?> = _approval

    /** Images staged for the next send. */
    private val _attachments = MutableStateFlow<List<Attachment>>(emptyList())
    val attachments: StateFlow<List<Attachment>> = _attachments

    private val _showSettings = MutableStateFlow(false)
    val showSettings: StateFlow<Boolean> = _showSettings

    private val updateManager = UpdateManager(app, viewModelScope)
    val update: StateFlow<UpdateStatus> = updateManager.status

    sealed interface UiRow { val id: Long }
    data class MessageRow(
        override val id: Long,
        val role: Role,
        val markdown: String,
        val images: Int,
    ) : UiRow
    data class ToolRow(
        override val id: Long,
        val name: String,
        val summary: String,
        val outcome: String?,
    ) : UiRow
    data class ErrorRow(override val id: Long, val text: String) : UiRow

    enum class Role { User, Assistant }

    data class ApprovalRequest(val name: String, val detail: String)
    data class Attachment(val name: String, val mime: String, val bytes: ByteArray)

    /**
     * Set only while requestApproval is suspended; answerApproval completes it.
     */
    private var pendingApproval: CompletableDeferred<Boolean>? = null
    private var sendJob: Job? = null

    fun checkForUpdates(silent: Boolean = true) {
        updateManager.check(silent)
    }

    fun startUpdate() {
        updateManager.start()
    }

    fun send(text: String) {
        // Ignores sends while a turn is running, so at most one agent call is in flight.
        if (_busy.value) return
        val msg = text.trim()
        val attached = _attachments.value
        if (msg.isEmpty() && attached.isEmpty()) return
        // Staged images are captured in attached before being cleared, so images added during the
        // turn go to the next send.
        _attachments.value = emptyList()
        append(MessageRow(nextId.getAndIncrement(), Role.User, msg, attached.size))
        _busy.value = true
        sendJob = viewModelScope.launch {
            try {
                agent.send(msg, attached.map { AgentImage(it.mime, it.bytes) })
            } catch (e: CancellationException) {
                append(ErrorRow(nextId.getAndIncrement(), "stopped"))
                // Rethrown after the "stopped" row so the coroutine still ends as cancelled.
                throw e
            } catch (e: Exception) {
                append(ErrorRow(nextId.getAndIncrement(), e.message ?: e.javaClass.simpleName))
            } finally {
                // Runs on success, failure and cancellation alike, so busy never stays stuck at
                // true.
                _busy.value = false
            }
        }
    }

    /** Cancels the in-flight turn. */
    fun stop() {
        sendJob?.cancel()
    }

    fun clearConversation() {
        // Cancelling the job is only requested here; the "stopped" row may be appended after the
        // rows are cleared.
        if (_busy.value) stop()
        agent.reset()
        _rows.value = emptyList()
    }

    /** Stage an image as an attachment for the next send. */
    fun addAttachment(uri: Uri) {
        viewModelScope.launch {
            val ctx = getApplication<Application>()
            try {
                val attachment = withContext(Dispatchers.IO) {
                    val bytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                        ?: error("couldn't read image")
                    // Runs after the whole stream is read, so an oversized image is fully loaded
                    // before being rejected.
                    check(bytes.size <= MAX_IMAGE_BYTES) {
                        "image is ${bytes.size / 1_000_000} MB, over the ${MAX_IMAGE_BYTES / 1_000_000} MB limit"
                    }
                    val mime = imageMimeOf(ctx, uri) ?: error("unsupported image type (supported: png, jpg, jpeg, gif, webp)")
                    Attachment(displayName(ctx, uri), mime, bytes)
                }
                // Runs back on the launching context after the IO block, so a failed read never
                // stages anything.
                _attachments.update { it + attachment }
            } catch (e: Exception) {
                append(ErrorRow(nextId.getAndIncrement(), "image attachment failed: ${e.message}"))
            }
        }
    }

    fun removeAttachment(name: String) {
        // Drops every attachment with this name, including duplicates.
        _attachments.update { list -> list.filterNot { it.name == name } }
    }

    /** MIME type reported by the content resolver, with a file-extension fallback. */
    private fun imageMimeOf(ctx: Application, uri: Uri): String? {
        // The resolver's type is accepted only if it is one of IMAGE_MIMES' values; any other type
        // falls through to the extension check.
        ctx.contentResolver.getType(uri)?.lowercase()?.let { t ->
            if (t in IMAGE_MIMES.values) return t
        }
        // "Photo.PNG" gives the key "png"; a name without a dot gives an empty key, and the takeIf
        // then returns null.
        val ext = displayName(ctx, uri).lowercase().substringAfterLast('.', "")
        return IMAGE_MIMES[ext].takeIf { ext.isNotBlank() }
    }

    private fun displayName(ctx: Application, uri: Uri): String {
        // Uses the first row's display name when the provider supplies one; otherwise the URI's
        // last path segment, then the literal "image".
        ctx.contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0)?.let { return it } }
        return uri.lastPathSegment ?: "image"
    }

    /** Shows the approval prompt and suspends until the user answers it. */
    private suspend fun requestApproval(call: ToolCall): Boolean {
        val pending = CompletableDeferred<Boolean>()
        // A newer request overwrites this field, so answerApproval only reaches the latest prompt.
        pendingApproval = pending
        _approval.value = ApprovalRequest(call.function.name, call.summary())
        return try {
            pending.await()
        } finally {
            _approval.value = null
            pendingApproval = null
        }
    }

    fun answerApproval(allow: Boolean) {
        _approval.value = null
        // If no request is pending, this only hides the prompt.
        pendingApproval?.complete(allow)
        pendingApproval = null
    }

    fun toggleSettings(open: Boolean) { _showSettings.value = open }

    /**
     * Saving also closes the settings screen.
     */
    fun saveSettings(new: Config) { store.save(new); toggleSettings(false) }

    private fun append(row: UiRow) = _rows.update { it + row }

    private fun onItem(item: Item) {
        when (item) {
            is Item.Text -> _rows.update { rows ->
                val last = rows.lastOrNull()
                // Text deltas extend the assistant row only while it is the last row; after a tool
                // row, the next delta starts a new assistant message.
                if (last is MessageRow && last.role == Role.Assistant) {
                    rows.dropLast(1) + last.copy(markdown = last.markdown + item.delta)
                } else {
                    rows + MessageRow(nextId.getAndIncrement(), Role.Assistant, item.delta, 0)
                }
            }
            is Item.ToolStart -> append(ToolRow(nextId.getAndIncrement(), item.name, item.summary, null))
            is Item.ToolDone -> _rows.update { rows ->
                val idx = rows.indexOfLast { it is ToolRow && it.outcome == null }
                if (idx < 0) rows else rows.mapIndexed { i, row ->
                    if (i == idx) (row as ToolRow).copy(outcome = item.outcome) else row
                }
            }
        }
    }
}
