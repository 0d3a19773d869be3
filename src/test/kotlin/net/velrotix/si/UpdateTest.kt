package net.velrotix.si

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** At start the app asks the stand-in Hub for a newer build and installs it on a tap. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val published = TemporaryFolder()
    private lateinit var hub: Process
    private val hubLog = File("target/hub.py.log")

    @Before fun startHub() {
        hub = startStub("hub.py", 8086, "--dir", published.root.path)
    }

    @After fun stopHub() = hub.stop()

    /** Publishes a build of this app on the Hub, as the file the stand-in serves. */
    private fun publish(version: String) = File(published.root, "${Hub.OWNER}/${Hub.SLUG}/bin/${Hub.SLUG}-$version.apk")
        .apply { parentFile!!.mkdirs(); writeBytes(ByteArray(70_000) { it.toByte() }) }

    private fun start(): ActivityScenario<MainActivity> {
        forgetEarlierTestsApplication()
        return ActivityScenario.launch(MainActivity::class.java)
    }

    private fun waitForIcon(description: String) = rule.waitForDescription(description, substring = true)

    @Test fun aNewerBuildIsDownloadedAndHandedToTheInstaller() {
        publish("0.9.0")
        val apk = publish("1.2.0")
        start().use {
            waitForIcon("Update available: 1.2.0")
            rule.onNodeWithContentDescription("Update available: 1.2.0").performClick()
            waitForIcon("Installer ready for 1.2.0")
        }
        val app = ApplicationProvider.getApplicationContext<Application>()
        val downloaded = File(app.cacheDir, "apks/${Hub.SLUG}-1.2.0.apk")
        assertArrayEquals(apk.readBytes(), downloaded.readBytes())
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals(Uri.parse("content://net.velrotix.si.fileprovider/apks/${Hub.SLUG}-1.2.0.apk"), installer.data)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test fun theSameOrAnOlderBuildShowsNoIcon() {
        publish("0.9.12")
        publish("1.0.0")
        val checks = hubLog.readLines().count { "GET /api/projects" in it }
        start().use {
            rule.waitUntil(20_000) { hubLog.readLines().count { "GET /api/projects" in it } > checks }
            rule.waitForIdle()
            assertEquals(0, rule.onAllNodesWithContentDescription("Update", substring = true).fetchSemanticsNodes().size)
        }
    }

    @Test fun aFailedDownloadShowsTheErrorIconAndATapChecksAgain() {
        val apk = publish("1.2.0")
        start().use {
            waitForIcon("Update available: 1.2.0")
            apk.delete()
            rule.onNodeWithContentDescription("Update available: 1.2.0").performClick()
            waitForIcon("Update check failed: download failed: HTTP 404")
            rule.onNodeWithContentDescription("Update check failed", substring = true).performClick()
            waitForIcon("Update check failed: update check failed: HTTP 404 from hub")
            publish("1.2.0")
            rule.onNodeWithContentDescription("Update check failed", substring = true).performClick()
            waitForIcon("Update available: 1.2.0")
        }
    }

    @Test fun versionsCompareNumerically() {
        assertTrue(UpdateManager.isVersionNewer("1.10.0", "1.9.9"))
        assertTrue(UpdateManager.isVersionNewer("1.0.1", "1.0"))
        assertTrue(UpdateManager.isVersionNewer("2.0-beta", "1.9"))
        assertFalse(UpdateManager.isVersionNewer("1.0", "1.0.0"))
        assertFalse(UpdateManager.isVersionNewer("0.9.12", "1.0.0"))
        assertFalse(UpdateManager.isVersionNewer("garbage", "1.0"))
    }
}
