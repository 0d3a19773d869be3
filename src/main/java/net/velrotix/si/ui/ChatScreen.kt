/*
 * Draws the agent chat screen in Compose from the flows that AgentViewModel exposes: transcript
 * rows, a busy flag, a pending approval, attachments and the update status. Data flows one way.
 * Each composable collects the state it needs and re-renders whenever the flow emits. User actions
 * go back only as calls on the view model, such as send, stop, adding or removing attachments,
 * answering approvals, starting updates and clearing the conversation. The only local state is the
 * draft text in InputBar, and the approval dialog sits outside the Scaffold content so it can show
 * whenever a request is pending.
 */
package net.velrotix.si.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.velrotix.si.AgentViewModel
import net.velrotix.si.UpdateStatus

/**
 * Root screen that collects four flows and lays out the top bar, the scrolling transcript, the
 * attachment chips and the input bar, in that vertical order.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun ChatScreen(vm: AgentViewModel) {
    val rows by vm.rows.collectAsState()
    val busy by vm.busy.collectAsState()
    val pending by vm.approval.collectAsState()
    val attachments by vm.attachments.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("SI") },
                actions = {
                    UpdateAction(vm)
                    IconButton(onClick = vm::clearConversation) {
                        Icon(Icons.Filled.Delete, "Clear conversation")
                    }
                    IconButton(onClick = { vm.toggleSettings(true) }) {
                        Icon(Icons.Filled.Settings, "Settings")
                    }
                },
            )
        },
    ) { padding ->
        // Auto-follow the tail whenever a row arrives or the last message
        // streams. Keyed on the row count and the last message's text length.
        val listState = rememberLazyListState()
        // Keyboard open/close also re-runs the auto-follow, since imePadding
        // shrinks the viewport.
        val density = LocalDensity.current
        // A Boolean rather than the raw inset height, so the scroll effect below re-keys only when
        // the keyboard opens or closes, not at every height it passes through.
        val imeVisible =
            WindowInsets.ime.getBottom(density) > 0
        // Changing any key cancels the running scroll and starts a new one. For example, a message
        // streaming from 120 to 135 characters restarts it. When the last row is not a MessageRow
        // the length key is 0, so a ToolRow gaining an outcome does not trigger a scroll unless
        // the row count also changes.
        LaunchedEffect(rows.size, (rows.lastOrNull() as? AgentViewModel.MessageRow)?.markdown?.length ?: 0, imeVisible) {
            // The guard avoids scrolling to index -1 on an empty transcript.
            if (rows.isNotEmpty()) listState.animateScrollToItem(rows.size - 1)
        }

        // Scaffold's padding is applied as layout padding; consumeWindowInsets
        // stops the keyboard inset from being applied twice by imePadding.
        Column(
            Modifier
                .padding(padding)
                .consumeWindowInsets(padding)
                .imePadding()
                .fillMaxSize(),
        ) {
            // Weight 1 gives the list all the height left after the chips and input bar, which
            // keeps those pinned to the bottom.
            LazyColumn(
                state = listState,
                modifier = Modifier.weight(1f),
            ) {
                // Keying by id keeps each item's state tied to its row across insertions.
                // LazyColumn rejects duplicate keys, so ids must be unique within rows.
                items(rows, key = { it.id }) { row ->
                    when (row) {
                        is AgentViewModel.MessageRow -> MessageBubble(row)
                        is AgentViewModel.ToolRow -> ToolActivity(row)
                        is AgentViewModel.ErrorRow -> Text(row.text, color = MaterialTheme.colorScheme.error)
                    }
                }
            }

            // Attachments are identified to the view model by name alone.
            AttachmentChips(attachments, vm::removeAttachment)
            InputBar(vm, busy)
        }
    }

    // A non-null pending request shows the dialog, and it stays up until the approval flow goes
    // back to null.
    pending?.let { request ->
        ApprovalDialog(request, vm::answerApproval)
    }
}

@Composable
private fun MessageBubble(row: AgentViewModel.MessageRow, modifier: Modifier = Modifier) {
    val scheme = MaterialTheme.colorScheme
    // User messages are right-aligned bubbles capped at 320dp and show their text unrendered.
    // Assistant messages span the width and go through MarkdownText.
    when (row.role) {
        AgentViewModel.Role.User -> Column(
            modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.End,
        ) {
            Surface(
                color = scheme.primaryContainer,
                shape = RoundedCornerShape(14.dp, 4.dp, 14.dp, 14.dp),
                modifier = Modifier.widthIn(max = 320.dp),
            ) {
                Text(
                    row.markdown,
                    Modifier.padding(10.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The note appears only for a positive count, so a message with 0 images shows nothing
            // extra.
            if (row.images > 0) ImageNote(row.images)
        }
        AgentViewModel.Role.Assistant -> Column(modifier.fillMaxWidth()) {
            MarkdownText(row.markdown)
            if (row.images > 0) ImageNote(row.images)
        }
    }
}

@Composable
private fun ImageNote(count: Int) {
    // The count is printed as-is, so 2 gives "📎 2 image(s)".
    Text(
        "📎 $count image(s)",
        Modifier.padding(top = 2.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 11.sp,
    )
}

@Composable
private fun UpdateAction(vm: AgentViewModel) {
    val status by vm.update.collectAsState()
    // Binding to a local val lets the branches smart-cast, since a delegated property like status
    // cannot be smart-cast directly.
    when (val s = status) {
        is UpdateStatus.Available -> IconButton(onClick = vm::startUpdate) {
            Icon(Icons.Filled.SystemUpdate, "Update available: ${s.version}")
        }
        is UpdateStatus.Downloading -> CircularProgressIndicator(
            progress = { s.percent / 100f },
            modifier = Modifier.size(22.dp),
            strokeWidth = 3.dp,
        )
        is UpdateStatus.NeedsPermission -> TextButton(onClick = vm::startUpdate) {
            Text("Allow installs")
        }
        is UpdateStatus.Failed -> IconButton(onClick = vm::startUpdate) {
            Icon(
                Icons.Filled.ErrorOutline,
                "Update check failed: ${s.message}",
                tint = MaterialTheme.colorScheme.error,
            )
        }
        is UpdateStatus.Ready -> IconButton(onClick = vm::startUpdate) {
            Icon(Icons.Filled.SystemUpdate, "Installer ready for ${s.version}")
        }
        is UpdateStatus.Idle -> {}
    }
}

@Composable
private fun ToolActivity(row: AgentViewModel.ToolRow, modifier: Modifier = Modifier) {
    Column(modifier) {
        Text(
            row.summary,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
        )
        // A null outcome means the tool line stands alone with no result line under it.
        row.outcome?.let { outcome ->
            val (text, color) = when {
                outcome.startsWith("error:") ->
                    "╰─ $outcome" to MaterialTheme.colorScheme.error
                outcome == "skipped" ->
                    "╰─ $outcome" to MaterialTheme.colorScheme.tertiary
                else -> "╰─ $outcome" to MaterialTheme.colorScheme.primary
            }
            Text(
                text,
                color = color.copy(alpha = color.alpha * 0.9f),
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
            )
        }
    }
}

@Composable
private fun AttachmentChips(
    attachments: List<AgentViewModel.Attachment>,
    onRemove: (String) -> Unit,
) {
    // An empty list emits nothing at all, not even the padded Row, so it takes no space above the
    // input bar.
    if (attachments.isEmpty()) return
    Row(
        Modifier.padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        attachments.forEach { attachment ->
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = MaterialTheme.colorScheme.secondaryContainer,
            ) {
                Row(
                    Modifier.padding(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("📎 ${attachment.name}", fontSize = 12.sp)
                    IconButton(onClick = { onRemove(attachment.name) }) {
                        Icon(Icons.Filled.Close, "Remove attachment")
                    }
                }
            }
        }
    }
}

@Composable
private fun InputBar(vm: AgentViewModel, busy: Boolean) {
    var draft by remember { mutableStateOf("") }
    // The picker reports a null Uri when the user backs out, and only a non-null Uri reaches
    // addAttachment.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri -> uri?.let(vm::addAttachment) }

    Row(
        Modifier
            .fillMaxWidth()
            .padding(8.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // Adding images is blocked while the agent is busy.
        IconButton(
            onClick = {
                picker.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                )
            },
            enabled = !busy,
        ) {
            Icon(Icons.Filled.Add, "Add image")
        }

        OutlinedTextField(
            value = draft,
            onValueChange = { draft = it },
            modifier = Modifier.weight(1f),
            placeholder = { Text("Message") },
            shape = RoundedCornerShape(22.dp),
        )

        // The same button is Stop while busy and Send otherwise. Sending clears the draft right
        // after handing it to the view model, whatever the send does with it.
        IconButton(
            onClick = {
                if (busy) vm.stop() else {
                    vm.send(draft)
                    draft = ""
                }
            },
            // Stop is always available; Send needs some text.
            enabled = busy || draft.isNotBlank(),
        ) {
            Icon(
                if (busy) Icons.Filled.Close else Icons.AutoMirrored.Filled.Send,
                if (busy) "Stop" else "Send",
            )
        }
    }
}

@Composable
private fun ApprovalDialog(
    request: AgentViewModel.ApprovalRequest,
    onResult: (Boolean) -> Unit,
) {
    // Dismissing by tapping outside or pressing back reports false, the same as Cancel, so only
    // the Run button approves.
    AlertDialog(
        onDismissRequest = { onResult(false) },
        confirmButton = { TextButton(onClick = { onResult(true) }) { Text("Run") } },
        dismissButton = { TextButton(onClick = { onResult(false) }) { Text("Cancel") } },
        title = { Text("Run \"${request.name}\"?", style = MaterialTheme.typography.titleMedium) },
        text = {
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = MaterialTheme.colorScheme.surfaceVariant,
            ) {
                // The detail is shown in monospace inside a tinted box so the user can read
                // exactly what will run.
                Text(
                    request.detail,
                    Modifier.padding(10.dp),
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }
        },
    )
}
