/*
 * Hosts the app's Compose UI inside SiTheme, starts an update check through the view model, and
 * shows either the settings or the chat screen depending on that view model's showSettings state;
 * both screens receive the same view model.
 */
package net.velrotix.si

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import net.velrotix.si.ui.ChatScreen
import net.velrotix.si.ui.SettingsScreen
import net.velrotix.si.ui.SiTheme

/**
 * Thin wrapper entry: settings ⇄ chat.
 */
class MainActivity : ComponentActivity() {
    /**
     * Scoped to this activity by viewModels(), so the same instance survives configuration changes
     * such as rotation.
     */
    private val vm: AgentViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            SiTheme {
                // Runs once per composition entry to look for a newer build.
                LaunchedEffect(Unit) { vm.checkForUpdates() }
                Surface(Modifier.fillMaxSize()) {
                    val showSettings by vm.showSettings.collectAsState()
                    // Collecting the state triggers recomposition, so each change to showSettings
                    // swaps the two screens.
                    if (showSettings) SettingsScreen(vm) else ChatScreen(vm)
                }
            }
        }
    }
}
