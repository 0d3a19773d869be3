package net.velrotix.si.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import net.velrotix.si.agent.ModelCatalog

/**
 * The trailing icon and the menu items get these same state objects, so a write from either shows
 * up here on the next recomposition.
 */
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
    @Composable
    operator fun invoke(
        boxScope: ExposedDropdownMenuBoxScope
    ) {
        val modelValue = readModel(modelState)
        // menuAnchor is an extension inside the dropdown box scope, so it must be built there; it
        // ties the menu's position and width to this field.
        val anchorModifier = with(boxScope) { Modifier.menuAnchor() }
        OutlinedTextField(
            value = modelValue,
            onValueChange = { sanitized -> writeModel(modelState, sanitized) },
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
        val shouldOpen = readMenuExpanded(menuExpandedState)
            && readModels(modelsState).isNotEmpty()
            && !readFetching(fetchingState)
        // Dismissing clears the stored flag itself. Because opening also needs loaded models and
        // no running fetch, the menu stays shut until that flag is set again.
        boxScope.ExposedDropdownMenu(
            expanded = shouldOpen,
            onDismissRequest = { writeMenuExpanded(menuExpandedState, false) },
            content = SettingsScreenMenuItems(baseUrlState, modelsState, modelState, menuExpandedState)
        )
    }
}
