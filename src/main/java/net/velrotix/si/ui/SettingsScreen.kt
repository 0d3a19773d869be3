/*
 * Shows an editable form for the agent's connection and generation settings, seeded from the
 * stored config, and hands a new Config to the view model only after validation. Each form field
 * lives in its own saveable state, so edits are staged locally until Save is pressed. On entry,
 * and whenever the reload button is pressed, the server's model list is fetched with the URL and
 * key currently typed, and the result drives the model dropdown. The Save handler checks inputs in
 * a fixed order, shows the first failure, and otherwise trims and normalises the values before
 * handing them over.
 */
package net.velrotix.si.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import net.velrotix.si.AgentViewModel
import net.velrotix.si.agent.Config
import net.velrotix.si.agent.LlmClient
import net.velrotix.si.agent.ModelCatalog

/**
 * Settings form for the agent's config. The working directory appears read-only.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(vm: AgentViewModel) {
    // Read once to seed the fields; rememberSaveable keeps its first values, so later changes to
    // the stored config do not reset edits already on screen.
    val cfg = vm.store.config
    var baseUrl by rememberSaveable { mutableStateOf(cfg.baseUrl) }
    var apiKey by rememberSaveable { mutableStateOf(cfg.apiKey) }
    var model by rememberSaveable { mutableStateOf(cfg.model) }
    // Numbers are held as text so partial or invalid input can be typed; they are parsed only when
    // Save is pressed.
    var temperature by rememberSaveable { mutableStateOf(cfg.temperature.toString()) }
    var maxTokens by rememberSaveable { mutableStateOf(cfg.maxTokens.toString()) }
    var autoApprove by rememberSaveable { mutableStateOf(cfg.autoApprove) }
    // Holds the latest validation message; only a Save that passes every check clears it.
    var error by rememberSaveable { mutableStateOf<String?>(null) }

    // The server's models (=> choices for a dropdown), fetched on entry.
    // Plain in-memory state; if the fetch fails the field simply stays a
    // free-text box.
    val scope = rememberCoroutineScope()
    var models by remember { mutableStateOf(listOf<ModelCatalog.Entry>()) }
    var fetching by remember { mutableStateOf(false) }
    var fetchError by remember { mutableStateOf<String?>(null) }
    // This is the user's request to see the list; the box actually opens only when it is set, the
    // list is non-empty and no fetch is running.
    var menuExpanded by remember { mutableStateOf(false) }

    // Queries the catalog with the base URL and key as currently typed, not as saved, so a reload
    // after editing the URL asks the new server. While the fetching flag is set, a call returns
    // without starting another fetch.
    fun loadCatalog() {
        if (fetching) return
        scope.launch {
            fetching = true
            fetchError = null
            try {
                models = ModelCatalog.fetch(baseUrl, apiKey, LlmClient.client)
                // Fills the model only when the field is blank, so a saved or typed name is kept;
                // for example, an empty field with entries a and b becomes "a".
                if (model.isBlank() && models.isNotEmpty()) model = models.first().id
                // Opens the list right after a successful fetch so the choices are visible at
                // once.
                menuExpanded = true
            } catch (e: Exception) {
                // An empty list keeps the dropdown menu from being composed, leaving the plain
                // text field.
                models = emptyList()
                fetchError = "couldn't list models: ${e.message} — you can still type a name"
            } finally {
                // In finally so the reload button and the menu come back whether the fetch
                // succeeds or throws.
                fetching = false
            }
        }
    }

    // The Unit key runs this once when the screen enters composition, not on every recomposition.
    LaunchedEffect(Unit) { loadCatalog() }

    // The content column applies and then consumes the scaffold padding so imePadding adds only
    // the keyboard space not already covered, and verticalScroll lets the form move above the
    // keyboard.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = {
                    IconButton(onClick = { vm.toggleSettings(false) }) {
                        // Back only calls toggleSettings(false); nothing typed here is passed to
                        // saveSettings.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .consumeWindowInsets(padding)
                .imePadding()
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
        ) {
            Field(
                "Server base URL", baseUrl, { baseUrl = it },
                placeholder = "http://192.168.1.10:11434 (Ollama) or :8085 (llama-server)",
            )
            // A blank key is replaced with "none" when the config is built on Save.
            Field(
                "API key", apiKey, { apiKey = it },
                placeholder = "none (llama-server & ollama ignore it)",
            )
            // Model: dropdown when we have the server's list, free text otherwise.
            ExposedDropdownMenuBox(
                expanded = menuExpanded && models.isNotEmpty() && !fetching,
                onExpandedChange = { if (models.isNotEmpty()) menuExpanded = it },
            ) {
                // Typing closes the menu so it does not cover the field; the typed text is used
                // as-is, even if it matches no listed model.
                OutlinedTextField(
                    value = model,
                    onValueChange = { model = it; menuExpanded = false },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp)
                        .menuAnchor(),
                    label = { Text("Model") },
                    trailingIcon = {
                        Row {
                            ExposedDropdownMenuDefaults.TrailingIcon(expanded = menuExpanded)
                            // Disabled while fetching, and the spinner takes the icon's place, so
                            // a second reload cannot start from this button.
                            IconButton(onClick = { loadCatalog() }, enabled = !fetching) {
                                if (fetching) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(18.dp),
                                        strokeWidth = 2.dp,
                                    )
                                } else {
                                    Icon(Icons.Default.Refresh, contentDescription = "Reload models")
                                }
                            }
                        }
                    },
                    singleLine = true,
                )
                // Without entries no menu is composed at all.
                if (models.isNotEmpty()) {
                    ExposedDropdownMenu(
                        expanded = menuExpanded,
                        onDismissRequest = { menuExpanded = false },
                    ) {
                        // Each label appends sizeHint to the id, but choosing an item stores only
                        // the id.
                        models.forEach { m ->
                            DropdownMenuItem(
                                text = { Text(m.id + m.sizeHint) },
                                onClick = {
                                    model = m.id
                                    menuExpanded = false
                                },
                            )
                        }
                    }
                }
            }
            // Shown in a muted colour rather than the error colour, since a failed fetch does not
            // block saving.
            fetchError?.let {
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
            // numeric only changes the keyboard offered; the text is still free, so Save must
            // validate it.
            Field("Temperature", temperature, { temperature = it }, numeric = true)
            Field("Max tokens", maxTokens, { maxTokens = it }, numeric = true)

            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp, bottom = 8.dp),
            ) {
                // Weight 1f lets the label column take the remaining width so long text wraps
                // instead of pushing the switch off the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "Auto-approve mutating tools",
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Text(
                        "Writes and shell commands run without asking (the CLI's --yes)",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Spacer(Modifier.width(8.dp))
                // Staged like the other fields; the new value reaches the config only through
                // Save.
                Switch(
                    checked = autoApprove,
                    onCheckedChange = { autoApprove = it },
                )
            }

            // Read-only context.
            Text(
                "Working directory (the tools' root):",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Taken from the view model and not part of the Config built on Save, so it cannot be
            // changed here.
            Text(
                vm.rootDir.absolutePath,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
            )

            // Only one message shows at a time, because the when below stops at its first failing
            // check.
            error?.let {
                Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
            }

            Button(
                onClick = {
                    val temp = temperature.toFloatOrNull()
                    val tokens = maxTokens.toIntOrNull()
                    when {
                        // The accepted range is above 0 up to 2: "0.7" passes, while "0", "2.5"
                        // and "abc" (which parses to null) fail.
                        temp == null || temp <= 0f || temp > 2f ->
                            error = "Temperature must be a number between 0 and 2"
                        // Inclusive bounds: "1" and "100000" pass, "0" and "100001" fail.
                        tokens == null || tokens !in 1..100_000 ->
                            error = "Max tokens must be a number between 1 and 100000"
                        // Checked after both numbers, so with several bad fields the numeric
                        // message wins; trimming makes a field of spaces count as empty.
                        baseUrl.trim().isEmpty() ->
                            error = "Server base URL is required"
                        model.trim().isEmpty() ->
                            error = "Model is required"
                        else -> {
                            // Cleared first so an earlier message does not stay on screen after a
                            // successful Save.
                            error = null
                            // temp and tokens are non-null here because the earlier branches
                            // caught null, and every text value is trimmed before it goes into the
                            // config.
                            vm.saveSettings(
                                Config(
                                    baseUrl = baseUrl.trim(),
                                    apiKey = apiKey.trim().ifBlank { "none" },
                                    model = model.trim(),
                                    temperature = temp,
                                    maxTokens = tokens,
                                    autoApprove = autoApprove,
                                ),
                            )
                        }
                    }
                },
                modifier = Modifier
                    .padding(vertical = 16.dp)
                    .fillMaxWidth(),
            ) { Text("Save settings") }
        }
    }
}

/**
 * Shared single-line text field for the plain settings; the caller owns the value and receives
 * each edit through onChange.
 */
@Composable
private fun Field(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    numeric: Boolean = false,
) {
    // Non-numeric fields, the API key included, get the URI keyboard.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        label = { Text(label) },
        placeholder = { Text(placeholder, fontSize = 12.sp) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(
            keyboardType = if (numeric) KeyboardType.Number else KeyboardType.Uri,
        ),
    )
}
