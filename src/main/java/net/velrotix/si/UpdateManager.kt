/*
 * Checks a remote hub for a newer published version of this app, downloads its APK into the cache
 * and hands it to the system package installer. Callers observe progress through `status` and
 * drive it with `check` and `start`. `start` picks the next step from the current status, so the
 * status value doubles as the workflow's position. Network and file work run on `Dispatchers.IO`
 * inside the supplied scope.
 */
package net.velrotix.si

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import net.velrotix.si.agent.LlmClient
import okhttp3.Request
import org.json.JSONObject

class UpdateManager(
    private val app: Application,
    private val scope: CoroutineScope,
) {
    /**
     * Moves through Idle, Available, Downloading, Ready, NeedsPermission and Failed; every
     * transition in this class is a write to this flow.
     */
    private val _status = MutableStateFlow<UpdateStatus>(UpdateStatus.Idle)
    val status: StateFlow<UpdateStatus> = _status.asStateFlow()

    /**
     * Set before the coroutine runs, so a silent check happens at most once per instance even if
     * it fails; only `check(silent = false)` repeats it.
     */
    private var silentCheckDone = false

    fun check(silent: Boolean = true) {
        if (silent && silentCheckDone) return
        val current = _status.value
        // An in-progress download or a fetched APK is never replaced by a fresh check result.
        if (current is UpdateStatus.Downloading || current is UpdateStatus.Ready || current is UpdateStatus.NeedsPermission) {
            return
        }
        silentCheckDone = true
        scope.launch {
            try {
                _status.value = fetch()
            } catch (e: Exception) {
                // A failed silent check leaves the previous status untouched, so background checks
                // never surface an error.
                if (!silent) {
                    _status.value = UpdateStatus.Failed("update check failed: ${e.message}")
                }
            }
        }
    }

    /**
     * Idle and Failed trigger a visible check, Available starts a download, and Ready or
     * NeedsPermission go to the installer.
     */
    fun start() {
        when (val current = _status.value) {
            is UpdateStatus.Available -> download(current.version, current.artifact)
            is UpdateStatus.Ready -> install(current.apk, current.version)
            is UpdateStatus.NeedsPermission -> {
                // Rechecked here because the user may have granted the permission in settings
                // since the last `start`.
                if (canRequestPackageInstalls()) {
                    install(current.apk, current.version)
                } else {
                    openPermissionSettings(current.version, current.apk)
                }
            }
            is UpdateStatus.Downloading -> Unit
            is UpdateStatus.Idle, is UpdateStatus.Failed -> check(silent = false)
        }
    }

    private suspend fun fetch(): UpdateStatus {
        // Only the blocking HTTP call is moved to IO; the version comparison runs on the scope's
        // own dispatcher.
        val (hubVersion, artifact) = withContext(Dispatchers.IO) { getHubState() }
        val localVersion = currentVersion()
        // Equal, older or unparseable hub versions all yield Idle.
        if (!isVersionNewer(hubVersion, localVersion)) return UpdateStatus.Idle
        return UpdateStatus.Available(hubVersion, artifact)
    }

    /** Pull the project bundle from the Hub and read the published version + APK path. */
    private fun getHubState(): Pair<String, String> {
        // Uses blocking `execute`, so this must only be called off the main thread, as `fetch`
        // does.
        val request = Request.Builder()
            .url("${Hub.BASE}/api/projects/${Hub.SLUG}?owner=${Hub.OWNER}")
            .header("User-Agent", "${Hub.SLUG}/${currentVersion()}")
            .build()
        LlmClient.client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} from hub")
            val body = response.body?.string() ?: throw IOException("empty hub response")
            val json = JSONObject(body)
            // `optString` returns an empty string for a missing key, which `ifBlank` turns into a
            // failure.
            val version = json.optString("version").ifBlank { throw IOException("hub has no version") }
            val artifact = findArtifact(json, version) ?: throw IOException("no .apk artifact in the hub bundle")
            return version to artifact
        }
    }

    /**
     * Returns the first entry ending in ".apk" from "artifacts", then "files"; with none, it
     * builds a `bin/` path from the slug and version, so the result is never null.
     */
    private fun findArtifact(json: JSONObject, version: String): String? {
        for (key in listOf("artifacts", "files")) {
            val list = json.optJSONArray(key) ?: continue
            for (i in 0 until list.length()) {
                list.optString(i).takeIf { it.endsWith(".apk") }?.let { return it }
            }
        }
        return "bin/${Hub.SLUG}-$version.apk"
    }

    private fun download(version: String, artifact: String) {
        scope.launch {
            withContext(Dispatchers.IO) {
                val cacheDir = File(app.cacheDir, "apks").apply { mkdirs() }
                val apk = File(cacheDir, "${Hub.SLUG}-$version.apk")
                try {
                    // The version comes from the network; a value such as "../x" would resolve
                    // outside `apks`, and this comparison of canonical paths rejects it.
                    if (!apk.canonicalPath.startsWith(cacheDir.canonicalPath + File.separator)) {
                        throw IOException("invalid version for file name: $version")
                    }
                    val url = "${Hub.BASE}/p/${Hub.SLUG}/raw/$artifact"
                    val request = Request.Builder()
                        .url(url)
                        .header("User-Agent", "${Hub.SLUG}/$version")
                        .build()
                    LlmClient.client.newCall(request).execute().use { response ->
                        if (!response.isSuccessful) throw IOException("HTTP ${response.code} downloading $url")
                        val source = response.body?.byteStream() ?: throw IOException("empty response downloading $url")
                        // `contentLength` is -1 when the server sends no length, and progress is
                        // then never reported.
                        val total = response.body?.contentLength() ?: -1L
                        var downloaded = 0L
                        var lastPct = -1
                        source.use { input ->
                            apk.outputStream().use { output ->
                                val buf = ByteArray(65536)
                                while (true) {
                                    val read = input.read(buf)
                                    if (read < 0) break
                                    output.write(buf, 0, read)
                                    downloaded += read
                                    if (total > 0) {
                                        // Integer percent, e.g. 32768 of 65536 bytes gives 50; the
                                        // flow is written only when this whole number changes, not
                                        // on every buffer.
                                        val pct = ((downloaded * 100) / total).toInt()
                                        if (pct != lastPct) {
                                            lastPct = pct
                                            _status.value = UpdateStatus.Downloading(version, pct)
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Guards against an empty or missing file before marking the update Ready.
                    if (!apk.isFile || apk.length() == 0L) throw IOException("download produced no file")
                    _status.value = UpdateStatus.Ready(version, apk)
                    install(apk, version)
                } catch (e: Exception) {
                    // Also catches failures from `install`, so an installer launch error ends as
                    // Failed.
                    _status.value = UpdateStatus.Failed("download failed: ${e.message}")
                }
            }
        }
    }

    internal fun canRequestPackageInstalls(): Boolean = app.packageManager.canRequestPackageInstalls()

    internal fun currentVersion(): String {
        val pm = app.packageManager
        val info = pm.getPackageInfo(app.packageName, 0)
        // Falls back to "0.0.0" so any parseable hub version compares as newer.
        return info.versionName ?: "0.0.0"
    }

    private fun install(apk: File, version: String) {
        // The authority must match a FileProvider declared in the manifest, and `apk` must lie in
        // a directory that provider exposes, or this throws.
        val uri = FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", apk)
        val view = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        app.startActivity(view)
        // Staying Ready means a later `start` reopens the installer with the same file.
        _status.value = UpdateStatus.Ready(version, apk)
    }

    private fun openPermissionSettings(version: String, apk: File) {
        app.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${app.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        // Recorded so that the next `start` rechecks the permission instead of downloading again.
        _status.value = UpdateStatus.NeedsPermission(version, apk)
    }

    companion object {
        private const val HUB = "https://hub.example"
        private const val OWNER = "OWNER_ID"
        private const val SLUG = "superintelligence-android"

        /** Compares dotted numeric versions. True when hub > local. */
        fun isVersionNewer(hub: String, local: String): Boolean {
            // Keeps each component's leading digits: "1.2.3-beta" gives [1, 2, 3], and a component
            // with no leading digit such as "x" is dropped. An overlong number makes `toInt`
            // throw, which `runCatching` turns into false.
            fun parse(v: String) = v.split('.').mapNotNull { it.takeWhile(Char::isDigit).ifBlank { null }?.toInt() }
            val (h, l) = runCatching { parse(hub) to parse(local) }.getOrNull() ?: return false
            // Missing components count as 0, so "1.2" equals "1.2.0" (false) and "1.10" beats
            // "1.9" because 10 > 9.
            for (i in 0 until maxOf(h.size, l.size)) {
                val hv = h.getOrElse(i) { 0 }
                val lv = l.getOrElse(i) { 0 }
                if (hv != lv) return hv > lv
            }
            return false
        }
    }
}
