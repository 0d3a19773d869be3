package net.velrotix.si.agent

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Enumerate the models a backend serves, so `/model` can show a picker.
 *
 * Two response shapes are understood:
 *   - OpenAI: `{"data":[{"id":"..",...}]}` at `/v1/models`.
 *   - Ollama native: `{"models":[{"name":"..",...}]}` at `/api/tags`.
 * So [fetch] tries OpenAI `/v1/models` first, then falls back to Ollama `/api/tags`.
 * A backend that answers neither yields an [IOException] naming the failed paths.
 *
 * [fetch] appends the probe paths to the trimmed base URL.
 */
internal object ModelCatalog {
    /**
     * @param id the model id to pass to `/model` (the `name` for Ollama).
     * @param sizeBytes on-disk size when the backend reports one, used
     *   to show a human size hint; null when absent.
     */
    data class Entry(val id: String, val sizeBytes: Long? = null) {
        /**
         * Empty when no size is known, so callers can append it unconditionally.
         */
        val sizeHint: String get() = sizeBytes?.let { " · ${humanSize(it)}" } ?: ""
    }

    /** @throws IOException when the backend lists neither shape (surfaces the failure). */
    @Throws(IOException::class)
    suspend fun fetch(baseUrl: String, apiKey: String, client: OkHttpClient): List<Entry> {
        val base = baseUrl.trim().trimEnd('/')
        if (base.isBlank()) throw IOException("no server configured")
        val tried = mutableListOf<String>()
        // A null result (non-2xx, blank, unparsable or empty) moves on to the next probe, but an
        // IOException from the call itself propagates and skips the Ollama probe.
        openAiList(base, apiKey, client)?.let { return it }; tried += "/v1/models"
        ollamaTags(base, apiKey, client)?.let { return it }; tried += "/api/tags"
        throw IOException("no models listed (${tried.joinToString(", ")} failed)")
    }

    /** GET [path] with a bearer header; the body on 2xx, else null. Blocking. */
    private fun get(base: String, path: String, apiKey: String, client: OkHttpClient): String? {
        // A blank key still sends a bearer header, with the literal "none".
        val req = Request.Builder().url("$base$path")
            .header("Authorization", "Bearer ${apiKey.ifBlank { "none" }}")
            .header("User-Agent", "superintelligence-android/model-catalog")
            .build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return null
            return resp.body?.string()
        }
    }

    /** OpenAI shape `{"data":[{"id":..}]}` → distinct, sorted ids; null when absent/empty. */
    private fun parseOpenAi(body: String?): List<Entry>? {
        if (body.isNullOrBlank()) return null
        // Malformed JSON or a missing "data" array returns null rather than throwing.
        val data = runCatching { JSONObject(body).optJSONArray("data") }.getOrNull() ?: return null
        // An empty list is returned as null so a server listing no models still falls through to
        // /api/tags.
        return (0 until data.length())
            .mapNotNull { data.optJSONObject(it)?.optString("id")?.takeIf { it.isNotBlank() } }
            .distinct().sorted().map { Entry(it) }
            .takeIf { it.isNotEmpty() }
    }

    /** Ollama `/api/tags` shape `{"models":[{"name":..,"size":..}]}` → models with size. */
    private fun parseOllamaTags(body: String?): List<Entry>? {
        if (body.isNullOrBlank()) return null
        val models = runCatching { JSONObject(body).optJSONArray("models") }.getOrNull() ?: return null
        return (0 until models.length())
            .mapNotNull { i ->
                val o = models.optJSONObject(i) ?: return@mapNotNull null
                // Falls back to the "model" field, and an entry blank in both is dropped.
                val name = o.optString("name").ifBlank { o.optString("model") }
                if (name.isBlank()) return@mapNotNull null
                // A missing or negative size becomes null, so no size hint is shown.
                val size = o.optLong("size", -1L).takeIf { it >= 0 }
                Entry(name, size)
            }
            .distinctBy { it.id }.sortedBy { it.id }
            .takeIf { it.isNotEmpty() }
    }

    private suspend fun openAiList(base: String, apiKey: String, client: OkHttpClient) =
        withIo { parseOpenAi(get(base, "/v1/models", apiKey, client)) }

    private suspend fun ollamaTags(base: String, apiKey: String, client: OkHttpClient) =
        withIo { parseOllamaTags(get(base, "/api/tags", apiKey, client)) }
}

/** Runs a blocking fetch + parse step on the IO dispatcher. */
private suspend fun <T> withIo(block: () -> T): T =
    withContext(Dispatchers.IO) { block() }
