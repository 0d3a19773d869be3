package net.velrotix.si

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 1 and 2: chat with the stand-in server at the app's default address; stop; clear. */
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
        rule.waitForText("earlier user messages: none")
        rule.send("again")
        rule.waitForText("earlier user messages: hello")
        rule.onAllNodesWithText("You said").assertCountEquals(2)
        rule.onAllNodesWithText("#", substring = true).assertCountEquals(0)
        rule.onAllNodesWithText("•").assertCountEquals(8)
        rule.onAllNodesWithText("messages: 4").assertCountEquals(1)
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
        server = startStub("chat_server.py", 8085, "--delay", "0.3")
        rule.send("one")
        rule.waitForText("earlier user messages: none")
        rule.send("two")
        rule.waitForText("You said", count = 2)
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
