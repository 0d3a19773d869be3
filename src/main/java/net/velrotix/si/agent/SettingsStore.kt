/*
 * Keeps the current Config in memory and mirrors each of its fields to its own key in private
 * SharedPreferences named "settings". Construction reads the stored values, or writes the defaults
 * when no base_url key exists. save updates the in-memory copy and the counter right away, while
 * apply() writes to disk in the background.
 */
package net.velrotix.si.agent

import android.content.Context
import android.content.SharedPreferences

class SettingsStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    var version = 0
        private set
    /**
     * This initializer runs before init, so on first run load() returns null and DEFAULT is used;
     * init's save then raises version from 0 to 1.
     */
    var config: Config = load() ?: Config.DEFAULT
        private set

    init {
        // First run: persist the defaults so later loads find stored values
        if (!prefs.contains("base_url")) save(Config.DEFAULT)
    }

    fun load(): Config? {
        // Only base_url marks a stored config; any other missing key falls back to its own
        // default.
        if (!prefs.contains("base_url")) return null
        return Config(
            baseUrl = prefs.getString("base_url", Config.DEFAULT.baseUrl)!!,
            apiKey = prefs.getString("api_key", Config.DEFAULT.apiKey)!!,
            model = prefs.getString("model", Config.DEFAULT.model)!!,
            temperature = prefs.getFloat("temperature", Config.DEFAULT.temperature),
            maxTokens = prefs.getInt("max_tokens", Config.DEFAULT.maxTokens),
            autoApprove = prefs.getBoolean("auto_approve", Config.DEFAULT.autoApprove),
        )
    }

    fun save(c: Config) {
        config = c
        // Counts saves by this instance only; the counter is not stored.
        version++
        prefs.edit()
            .putString("base_url", c.baseUrl)
            .putString("api_key", c.apiKey)
            .putString("model", c.model)
            .putFloat("temperature", c.temperature)
            .putInt("max_tokens", c.maxTokens)
            .putBoolean("auto_approve", c.autoApprove)
            .apply()
    }
}
