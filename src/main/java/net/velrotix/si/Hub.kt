package net.velrotix.si

/**
 * The Hub this wrapper talks to, and the app this build runs on it.
 */
object Hub {
    /** The system property si.hub points the app at another Hub, such as the stand-in on this machine. */
    val BASE: String = System.getProperty("si.hub") ?: "https://hub.example"

    /**
     * OWNER and SLUG together name this app's entry on the Hub.
     */
    const val OWNER = "JG2HQZWB"
    const val SLUG = "superintelligence-android"
}
