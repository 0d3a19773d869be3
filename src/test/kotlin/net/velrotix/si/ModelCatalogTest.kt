package net.velrotix.si

import java.io.IOException
import kotlinx.coroutines.runBlocking
import net.velrotix.si.agent.LlmClient
import net.velrotix.si.agent.ModelCatalog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** ModelCatalog's fallback from /v1/models to Ollama's /api/tags, and its errors. */
class ModelCatalogTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun fetch(base: String) = runBlocking { ModelCatalog.fetch(base, "", LlmClient.client) }

    private fun failure(base: String) = assertThrows(IOException::class.java) { fetch(base) }.message

    @Test fun fallsBackToOllamaTagsAndSaysWhatFailed() {
        val ollama = startStub("chat_server.py", 8087, "--ollama", "--models", "b=2048,a,a")
        try {
            val models = fetch(" http://127.0.0.1:8087/ ")
            assertEquals(listOf(ModelCatalog.Entry("a"), ModelCatalog.Entry("b", 2048)), models)
            assertEquals(listOf("", " · 2.0 KB"), models.map { it.sizeHint })
        } finally {
            ollama.stop()
        }
        assertEquals("no server configured", failure(" "))
        assertEquals("Failed to connect to /127.0.0.1:8087", failure("http://127.0.0.1:8087"))
        val neither = startStub("hub.py", 8087, "--dir", tmp.root.path)
        try {
            assertEquals("no models listed (/v1/models, /api/tags failed)", failure("http://127.0.0.1:8087"))
        } finally {
            neither.stop()
        }
    }
}
