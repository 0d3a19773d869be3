package net.velrotix.si

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Pictures picked with + go with the next message as image parts. */
@RunWith(RobolectricTestRunner::class)
class ImagesTest {
    @get:Rule val rule = createMainActivityRule()
    @get:Rule val tmp = TemporaryFolder()

    /** Answers the photo picker that + opens with a file holding [bytes]. */
    private fun pick(name: String, bytes: ByteArray) {
        val file = File(tmp.root, name).apply { writeBytes(bytes) }
        // + is disabled while a turn runs.
        rule.waitUntil(20_000) { rule.onAllNodes(hasContentDescription("Add image") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Add image").performClick()
        val shadow = shadowOf(rule.activity)
        val request = shadow.nextStartedActivityForResult
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test fun picturesGoWithTheMessage() {
        val server = startStub("chat_server.py", 8085)
        try {
            pick("a.png", ByteArray(7))
            pick("b.jpg", ByteArray(5))
            rule.waitForText("📎 a.png")
            rule.waitForText("📎 b.jpg")
            rule.onNode(hasContentDescription("Remove attachment") and hasAnySibling(hasText("📎 a.png"))).performClick()
            rule.onAllNodesWithText("📎 a.png").assertCountEquals(0)
            rule.send("look")
            rule.waitForText("images: 1 (image/jpeg, 5 bytes)")
            rule.onNodeWithText("📎 1 image(s)").assertExists()
            rule.onAllNodesWithText("📎 b.jpg").assertCountEquals(0)

            pick("notes.txt", "hello".toByteArray())
            rule.waitForText("image attachment failed: unsupported image type", substring = true)
            pick("big.png", ByteArray(AgentViewModel.MAX_IMAGE_BYTES + 1))
            rule.waitForText("image attachment failed: image is 20 MB, over the 20 MB limit")
            rule.onAllNodesWithContentDescription("Remove attachment").assertCountEquals(0)
        } finally {
            server.stop()
        }
    }
}
