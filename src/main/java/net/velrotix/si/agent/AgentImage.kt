package net.velrotix.si.agent

import android.util.Base64
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** In-memory image sent to the model as an image_url part. */
data class AgentImage(val mime: String, val data: ByteArray) {
    /**
     * NO_WRAP keeps the base64 on one line so the data URL has no line breaks.
     */
    fun dataUrl(): String = "data:$mime;base64," + Base64.encodeToString(data, Base64.NO_WRAP)

    fun toPart(): JsonObject = buildJsonObject {
        put("type", "image_url")
        put("image_url", buildJsonObject { put("url", dataUrl()) })
    }

    /**
     * Compares bytes rather than array references. The hashCode below stays consistent with this.
     */
    override fun equals(other: Any?): Boolean =
            other is AgentImage && other.mime == mime && other.data.contentEquals(data)

    override fun hashCode(): Int = mime.hashCode() * 31 + data.contentHashCode()
}

/** File extension to MIME type, for the image types the model can be sent. */
internal val IMAGE_MIMES = mapOf(
    "png" to "image/png",
    "jpg" to "image/jpeg",
    "jpeg" to "image/jpeg",
    "gif" to "image/gif",
    "webp" to "image/webp",
)
