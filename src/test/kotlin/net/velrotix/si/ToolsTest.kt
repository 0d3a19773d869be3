package net.velrotix.si

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import java.io.File
import net.velrotix.si.agent.Agent
import net.velrotix.si.agent.Config
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The stand-in asks for tools; reads run at once, writes and commands after approval. */
@RunWith(RobolectricTestRunner::class)
class ToolsTest {
    @get:Rule val rule = createMainActivityRule()
    private lateinit var server: Process

    @Before fun startServer() {
        server = startStub("chat_server.py", 8085, "--delay", "0")
    }

    @After fun stopServer() = server.stop()

    /** Sends a message that makes the stand-in call [tool], and waits for the row's outcome. */
    private fun callTool(tool: String, args: String, outcome: String, answer: String? = null) {
        rule.send("tool: $tool $args")
        if (answer != null) {
            rule.waitForText("Run \"$tool\"?")
            rule.onNodeWithText(answer).performClick()
        }
        rule.waitForText("╰─ $outcome", substring = true)
    }

    @Test fun toolsRunAndWritesWaitForApproval() {
        val vm = ViewModelProvider(rule.activity)[AgentViewModel::class.java]
        val root = vm.rootDir
        rule.send("""tool: write_file {"path": "notes/todo.txt", "content": "alpha\nbeta"}""")
        rule.waitForText("Run \"write_file\"?")
        // The tool row and the dialog both show the call's detail.
        rule.onAllNodesWithText("write_file(path=notes/todo.txt, content=alpha\nbeta)").assertCountEquals(2)
        rule.onNodeWithText("Run").performClick()
        rule.waitForText("╰─ 1 line(s) — Wrote 10 B to", substring = true)
        assertEquals("alpha\nbeta", File(root, "notes/todo.txt").readText())
        rule.waitForText("The tool write_file returned:")

        callTool("list_dir", """{"path": "."}""", "1 line(s) — notes/")
        rule.onNodeWithText("list_dir(path=.)").performClick()
        callTool("read_file", """{"path": "notes/todo.txt"}""", "2 line(s) — alpha")
        callTool("search", """{"pattern": "be+ta"}""", "1 line(s) — ")
        rule.waitForText("notes/todo.txt:2:beta", substring = true)
        callTool("write_file", """{"path": "other.txt", "content": "x"}""", "skipped", answer = "Cancel")
        assertFalse(File(root, "other.txt").exists())
        callTool("read_file", """{"path": "../outside.txt"}""", "error: ")
        rule.waitForText("is outside the working directory", substring = true)

        vm.store.save(Config(autoApprove = true))
        callTool("run_shell", """{"command": "echo hi"}""", "1 line(s) — hi")
        rule.onAllNodesWithText("Run \"run_shell\"?").assertCountEquals(0)
    }

    @Test fun aModelThatCallsToolsOnEveryRoundIsAskedForAnAnswer() {
        rule.send(List(Agent.MAX_TOOL_ROUNDS) { """tool: list_dir {"path": "."}""" }.joinToString("\n"))
        rule.waitForText("Tool budget exhausted. Answer using only what you have gathered so far.")
    }
}
