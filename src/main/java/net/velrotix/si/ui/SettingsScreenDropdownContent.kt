/*
 * Builds the model field of a settings screen: an editable text field anchored to an exposed
 * dropdown menu, with a reload button that fetches the model list. Every piece of state is a
 * MutableState passed in by the caller. The text field, the reload coroutine and the menu items
 * all read and write those same objects, so any write recomposes them together. Reload fills the
 * list and sets the fetching flag, the error text and the expanded flag; the menu then lists the
 * entries, and picking one overwrites the model text.
 */
package net.velrotix.si.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.velrotix.si.agent.LlmClient
import net.velrotix.si.agent.ModelCatalog

@OptIn(ExperimentalMaterial3Api::class)
internal class SettingsScreenDropdownContent(
    private val modelState: MutableState<String>,
    private val fetchingState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val baseUrlState: MutableState<String>,
    private val apiKeyState: MutableState<String>,
    private val fetchErrorState: MutableState<String>,
    private val modelsState: MutableState<List<ModelCatalog.Entry>>,
    private val menuExpandedState: MutableState<Boolean>
) {
    /**
     * Must be called from inside an ExposedDropdownMenuBox content lambda, whose scope supplies
     * both menuAnchor and ExposedDropdownMenu.
     */
    @Composable
    operator fun invoke(
        boxScope: ExposedDropdownMenuBoxScope
    ) {
        // menuAnchor is an extension only reachable inside the box scope; it ties the menu's
        // position and width to the text field below.
        val anchorModifier = with(boxScope) { Modifier.menuAnchor() }
        // Typing writes modelState directly, so a name that is not in the fetched list is still
        // accepted.
        OutlinedTextField(
            value = modelState.value,
            onValueChange = { modelState.value = it },
            modifier = anchorModifier.fillMaxWidth().padding(vertical = 6.dp),
            label = { Text("Model") },
            placeholder = { Text("Model name") },
            trailingIcon = SettingsScreenTrailingIcon(
                fetchingState,
                scope,
                baseUrlState,
                apiKeyState,
                modelState,
                fetchErrorState,
                modelsState,
                menuExpandedState
            ),
            singleLine = true
        )
        // The menu only opens when models are loaded and no fetch is running.
        val shouldOpen = menuExpandedState.value
            && modelsState.value.isNotEmpty()
            && !fetchingState.value
        boxScope.ExposedDropdownMenu(
            expanded = shouldOpen,
            onDismissRequest = { menuExpandedState.value = false },
            content = SettingsScreenMenuItems(modelsState, modelState, menuExpandedState)
        )
    }
}

/** The menu arrow and Reload, as on SettingsScreen's model field; Reload fetches as its loadCatalog does. */
@OptIn(ExperimentalMaterial3Api::class)
private fun SettingsScreenTrailingIcon(
    fetchingState: MutableState<Boolean>,
    scope: CoroutineScope,
    baseUrlState: MutableState<String>,
    apiKeyState: MutableState<String>,
    modelState: MutableState<String>,
    fetchErrorState: MutableState<String>,
    modelsState: MutableState<List<ModelCatalog.Entry>>,
    menuExpandedState: MutableState<Boolean>,
): @Composable () -> Unit = {
    Row {
        ExposedDropdownMenuDefaults.TrailingIcon(expanded = menuExpandedState.value)
        IconButton(
            onClick = {
                scope.launch {
                    // Setting the flag before the fetch disables the button and swaps in the
                    // spinner for the whole request.
                    fetchingState.value = true
                    // Clears any message left from an earlier failed reload.
                    fetchErrorState.value = ""
                    try {
                        modelsState.value = ModelCatalog.fetch(baseUrlState.value, apiKeyState.value, LlmClient.client)
                        val models = modelsState.value
                        // Fills the model only when the field is blank, so a typed or chosen name
                        // is kept; a blank field with entries a and b becomes a.
                        if (modelState.value.isBlank() && models.isNotEmpty()) modelState.value = models.first().id
                        // Requests the menu open even for an empty list; the shouldOpen check in
                        // invoke keeps it closed in that case.
                        menuExpandedState.value = true
                    } catch (e: Exception) {
                        // Clearing the list on failure keeps stale entries out of the menu and
                        // keeps shouldOpen false.
                        modelsState.value = emptyList()
                        fetchErrorState.value = "couldn't list models: ${e.message} — you can still type a name"
                    } finally {
                        // Runs on success and failure alike, so the button is always enabled again
                        // once the coroutine ends.
                        fetchingState.value = false
                    }
                }
            },
            enabled = !fetchingState.value,
        ) {
            if (fetchingState.value) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
            } else {
                Icon(Icons.Default.Refresh, contentDescription = "Reload models")
            }
        }
    }
}

/** One item per listed model, with its size hint; picking one sets the model and closes the menu. */
private fun SettingsScreenMenuItems(
    modelsState: MutableState<List<ModelCatalog.Entry>>,
    modelState: MutableState<String>,
    menuExpandedState: MutableState<Boolean>,
): @Composable ColumnScope.() -> Unit = {
    modelsState.value.forEach { m ->
        DropdownMenuItem(
            text = { Text(m.id + m.sizeHint) },
            onClick = {
                modelState.value = m.id
                menuExpandedState.value = false
            },
        )
    }
}
