package net.velrotix.si

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.net.Socket

/**
 * Robolectric gives each test a new Application, but lifecycle's AndroidViewModelFactory keeps the
 * first one it was given, so a later test's view model would use an earlier test's storage and
 * settings. Forgetting it before MainActivity starts gives each test the app as it starts.
 */
fun forgetEarlierTestsApplication() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }
        .set(null, null)
}

/** The rule that starts MainActivity, as its host would, for one test. */
fun createMainActivityRule() = forgetEarlierTestsApplication().let { createAndroidComposeRule<MainActivity>() }

/** Starts a stand-in from stubs/ on [port] and waits until it listens. */
fun startStub(script: String, port: Int, vararg args: String): Process {
    val process = ProcessBuilder("python3", "stubs/$script", "--port", "$port", *args)
        .redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.appendTo(File("target/$script.log")))
        .start()
    repeat(200) {
        check(process.isAlive) { "stubs/$script did not start; see target/$script.log" }
        if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return process
        Thread.sleep(50)
    }
    error("stubs/$script is not listening on $port")
}

fun Process.stop() {
    destroy()
    waitFor()
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, count: Int = 1) =
    waitUntil(20_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().size >= count }

fun ComposeTestRule.waitForDescription(description: String, substring: Boolean = false) =
    waitUntil(20_000) { onAllNodesWithContentDescription(description, substring).fetchSemanticsNodes().isNotEmpty() }

/** Types [text] in the chat's input and sends it once the previous turn has ended. */
fun ComposeTestRule.send(text: String) {
    onNode(hasSetTextAction()).performTextInput(text)
    // The button reads Stop until the previous turn has ended.
    waitForDescription("Send")
    onNodeWithContentDescription("Send").performClick()
}
