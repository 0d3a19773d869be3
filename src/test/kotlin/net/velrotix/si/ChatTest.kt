package net.velrotix.si

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Chat with the stand-in server at the app's default address; stop; clear. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @get:Rule val rule = createMainActivityRule()
    private var server: Process? = null

    @After fun stopServer() {
        server?.stop()
    }

    @Test fun repliesStreamInAndRenderAsMarkdown() {
        server = startStub("chat_server.py", 8085)
        rule.onNodeWithContentDescription("Send").assertIsNotEnabled()
        rule.send("hello")
        rule.waitForText("images: 0")
        rule.onNodeWithText("You said").assertExists()
        rule.onAllNodesWithText("#", substring = true).assertCountEquals(0)
        rule.onAllNodesWithText("•").assertCountEquals(4)
        rule.send("again")
        rule.waitForText("earlier user messages: hello")
        rule.onNodeWithText("messages: 4").assertExists()
        val rows = ViewModelProvider(rule.activity)[AgentViewModel::class.java].rows.value
        assertEquals(2, rows.count { it is AgentViewModel.MessageRow && it.role == AgentViewModel.Role.Assistant })
    }

    @Test fun unreachableServerGivesAnErrorRowAndTheNextSendWorks() {
        rule.send("ping")
        rule.waitForText("Failed to connect", substring = true)
        server = startStub("chat_server.py", 8085)
        rule.send("pong")
        // The failed turn left nothing in the transcript.
        rule.waitForText("earlier user messages: none")
        rule.onAllNodesWithText("messages: 2").assertCountEquals(1)
    }

    @Test fun stopEndsASlowReplyAndClearForgetsTheConversation() {
        server = startStub("chat_server.py", 8085, "--delay", "0.5")
        rule.send("one")
        rule.waitForText("earlier user messages: none")
        rule.send("two")
        // The user's row and the reply's third chunk.
        rule.waitForText("two", count = 2)
        rule.onNodeWithContentDescription("Stop").performClick()
        rule.waitForText("stopped")
        rule.onAllNodesWithText("earlier user messages: one").assertCountEquals(0)
        rule.onNodeWithContentDescription("Clear conversation").performClick()
        rule.onAllNodesWithText("You said").assertCountEquals(0)
        rule.send("three")
        rule.waitForText("earlier user messages: none")
        rule.onAllNodesWithText("messages: 2").assertCountEquals(1)
    }
}
