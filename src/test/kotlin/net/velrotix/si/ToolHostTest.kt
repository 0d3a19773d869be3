package net.velrotix.si

import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import net.velrotix.si.agent.FunctionCall
import net.velrotix.si.agent.ToolCall
import net.velrotix.si.agent.ToolHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The rules the tools rest on: paths stay in the root, approval, failures returned as text. */
class ToolHostTest {
    @get:Rule val tmp = TemporaryFolder()
    private val root by lazy { tmp.newFolder("root") }
    private var asked = 0

    private fun run(name: String, args: String, autoApprove: Boolean = false, allow: Boolean = true) = runBlocking {
        ToolHost(root).execute(ToolCall("c1", function = FunctionCall(name, args)), autoApprove) { asked++; allow }
    }

    @Test fun pathsStayInsideTheRoot() {
        tmp.newFolder("root2")
        val sibling = File(tmp.root, "root2/x").apply { writeText("x") }
        for (path in listOf("../root2/x", sibling.path, "/etc/hostname")) {
            assertTrue(path, run("read_file", """{"path": "$path"}""").contains("is outside the working directory"))
        }
        Files.createSymbolicLink(File(root, "link").toPath(), tmp.root.toPath())
        assertTrue(run("write_file", """{"path": "link/out.txt", "content": "x"}""", autoApprove = true).startsWith("Error:"))
        assertFalse(File(tmp.root, "out.txt").exists())
        assertTrue(run("write_file", """{"path": "a/b.txt", "content": "x"}""", autoApprove = true).startsWith("Wrote 1 B"))
        assertEquals("b.txt (1 B)", run("list_dir", """{"path": "a"}"""))
    }

    @Test fun writesAndCommandsAskFirstAndADeclineIsSkipped() {
        assertTrue(run("write_file", """{"path": "w.txt", "content": "x"}""", allow = false).startsWith("Skipped:"))
        assertFalse(File(root, "w.txt").exists())
        assertTrue(run("run_shell", """{"command": "touch s"}""", allow = false).startsWith("Skipped:"))
        assertFalse(File(root, "s").exists())
        assertEquals(2, asked)
        assertEquals("Error: `command` is required.", run("run_shell", """{"command": " "}"""))
        assertEquals("(empty directory)", run("list_dir", "{}"))
        assertEquals(2, asked)
        assertEquals("(no output)", run("run_shell", """{"command": "touch s"}""", autoApprove = true))
        assertTrue(File(root, "s").exists())
        assertEquals(2, asked)
    }

    @Test fun failuresComeBackAsText() {
        File(root, "bin").writeBytes(byteArrayOf(0xC3.toByte(), 0x28))
        assertTrue(run("read_file", "{not json").startsWith("Error: arguments were not valid JSON"))
        assertEquals("Error: unknown tool `nope`.", run("nope", "{}"))
        assertTrue(run("read_file", """{"path": "bin"}""").endsWith("is not a UTF-8 text file"))
        assertTrue(run("read_file", """{"path": "missing"}""").startsWith("Error:"))
        assertEquals("Error: `pattern` is required.", run("search", "{}"))
        assertTrue(run("search", """{"pattern": "("}""").startsWith("Error:"))
        assertEquals("out\n\n[stderr]\nerr\n\n[exit status: 3]", run("run_shell", """{"command": "echo out; echo err >&2; exit 3"}""", autoApprove = true))
    }
}
