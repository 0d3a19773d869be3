package net.velrotix.si

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import net.velrotix.si.agent.Config
import net.velrotix.si.agent.SettingsStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The settings form, its checks, and the server's model list. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val rule = createMainActivityRule()
    private var server: Process? = null
    private val store get() = ViewModelProvider(rule.activity)[AgentViewModel::class.java].store

    @After fun stopServer() {
        server?.stop()
    }

    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    private fun save() = rule.onNodeWithText("Save settings").performScrollTo().performClick()

    @Test fun settingsAreEditedSavedAndKept() {
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNodeWithText(Config.DEFAULT.baseUrl).assertExists()
        field("Temperature").performTextReplacement("0.5")
        rule.onNode(isToggleable()).performScrollTo().performClick()
        save()
        rule.onNodeWithText("SI").assertExists()
        val saved = Config.DEFAULT.copy(temperature = 0.5f, autoApprove = true)
        assertEquals(saved, SettingsStore(rule.activity).load())

        rule.activityRule.scenario.recreate()
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNodeWithText("0.5").assertExists()
        field("Max tokens").performTextReplacement("99")
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("SI").assertExists()
        assertEquals(saved, store.config)
    }

    @Test fun badValuesShowTheFormsMessageAndStoreNothing() {
        rule.onNodeWithContentDescription("Settings").performClick()
        val checks = listOf(
            listOf("Temperature", "3", "Temperature must be a number between 0 and 2", "0.7"),
            listOf("Max tokens", "0", "Max tokens must be a number between 1 and 100000", "2048"),
            listOf("Server base URL", "", "Server base URL is required", Config.DEFAULT.baseUrl),
        )
        // The first failing check wins, so each bad value is put right before the next.
        for ((label, bad, message, good) in checks) {
            field(label).performTextReplacement(bad)
            save()
            rule.onNodeWithText(message).assertExists()
            field(label).performTextReplacement(good)
        }
        assertEquals(1, store.version)
        assertEquals(Config.DEFAULT, SettingsStore(rule.activity).load())
    }

    @Test fun aModelPickedFromTheServersListAnswersTheNextMessage() {
        server = startStub("chat_server.py", 8085)
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.waitForText("tiny-echo")
        rule.onNodeWithContentDescription("Reload models").performClick()
        rule.waitForText("tiny-echo")
        rule.onNodeWithText("tiny-echo").performClick()
        save()
        rule.send("which model?")
        rule.waitForText("model: tiny-echo")
    }

    @Test fun anOllamaServerListsItsModelsWithSizes() {
        server = startStub("chat_server.py", 8085, "--ollama", "--models", "${Config.DEFAULT.model},llama3:8b=4661224676")
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.waitForText("llama3:8b · 4.3 GB")
        rule.onAllNodesWithText(Config.DEFAULT.model).assertCountEquals(2)
    }

    @Test fun withTheServerDownATypedModelStillSaves() {
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.waitForText("couldn't list models:", substring = true)
        field("Model").performTextReplacement("typed-model")
        save()
        assertEquals("typed-model", store.config.model)
    }
}
