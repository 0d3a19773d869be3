package net.velrotix.si

import android.util.Log
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** The app's start: MainActivity opens on the chat screen; the README runs this to show it. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createMainActivityRule()

    @Test fun opensOnTheChatScreen() {
        rule.waitForIdle()
        println(rule.onRoot(useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE))
        rule.onNodeWithText("SI").assertIsDisplayed()
        rule.onNodeWithContentDescription("Settings").assertIsDisplayed()
        assertEquals(emptyList<String>(), ShadowLog.getLogs().filter { it.type >= Log.ERROR }.map { "${it.tag}: ${it.msg}" })
    }
}
