/*
 * Immutable agent settings whose constructor defaults each copy the matching field of DEFAULT.
 */
package net.velrotix.si.agent

/**
 * User settings for the agent: server address, API key, and sampling
 * defaults.
 */
data class Config(
    val baseUrl: String = DEFAULT.baseUrl,
    val apiKey: String = DEFAULT.apiKey,
    val model: String = DEFAULT.model,
    val temperature: Float = DEFAULT.temperature,
    val maxTokens: Int = DEFAULT.maxTokens,
    val autoApprove: Boolean = DEFAULT.autoApprove,
) {
    companion object {
        /**
         * Every argument is passed explicitly, since an omitted one would read DEFAULT while it is
         * still uninitialized.
         */
        val DEFAULT = Config(
            baseUrl = "http://127.0.0.1:8085",
            apiKey = "none",
            model = "Qwen3.8-27B-GSQ-RCO-IQ3_XXS-mtp.gguf",
            temperature = 0.7f,
            maxTokens = 2048,
            autoApprove = false,
        )
    }
}
