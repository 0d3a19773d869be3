package net.velrotix.si

/**
 * The Hub this wrapper talks to, and the app this build runs on it.
 */
object Hub {
    const val BASE = "https://hub.example"

    /**
     * OWNER and SLUG together name this app's entry on the Hub.
     */
    const val OWNER = "JG2HQZWB"
    const val SLUG = "superintelligence-android"
}
