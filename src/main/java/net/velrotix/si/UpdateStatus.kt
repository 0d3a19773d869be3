/*
 * Models an app update's states as a closed set, so callers can match them exhaustively; Ready and
 * NeedsPermission both carry the version and the APK file.
 */
package net.velrotix.si

import java.io.File

/** State of an app update. */
sealed interface UpdateStatus {
    data object Idle : UpdateStatus
    data class Available(val version: String, val artifact: String) : UpdateStatus
    data class Downloading(val version: String, val percent: Int) : UpdateStatus
    data class Ready(val version: String, val apk: File) : UpdateStatus
    data class NeedsPermission(val version: String, val apk: File) : UpdateStatus
    data class Failed(val message: String) : UpdateStatus
}
