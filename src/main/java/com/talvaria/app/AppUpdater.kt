/*
 * Asks a version endpoint on a background thread whether a higher versionCode is out and, if so,
 * offers the update in a dialog on the UI thread. Accepting it starts a second background thread
 * that downloads the APK into the cache. That thread checks the optional SHA-256 and the archive's
 * package name, then hands the file to the system installer through a FileProvider URI. Failures
 * in fetching, downloading and launching are caught with runCatching. A failed version check ends
 * silently, while the later steps show a dialog. Activity state is checked again before the UI is
 * touched, since the threads can outlive the screen.
 */
package com.talvaria.app

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale

/**
 * In-app auto-update. Asks the server whether a newer build is out and, if so,
 * downloads the APK and hands it to the system installer.
 *
 * Only runs when the install source is "direct".
 */
object AppUpdater {

    // The update server; the system property "talvaria.site" points it elsewhere (the stand-in in stubs/).
    private val SITE get() = System.getProperty("talvaria.site", "https://updates.example")
    /**
     * Both this and SITE are getters, so they read the system property again on every request.
     */
    private val VERSION_URL get() = "$SITE/api/app/version"

    /**
     * Example: currentCode 41 and a server versionCode of 42 with mode "soft" gives a cancellable
     * dialog, and mode "hard" gives a forced one. A missing versionCode reads as 0, so it is never
     * newer.
     */
    fun check(activity: Activity, installSource: String, currentCode: Int) {
        if (installSource != "direct") return // only direct installs update themselves
        Thread {
            val info = runCatching { fetch() }.getOrNull() ?: return@Thread
            val serverCode = info.optInt("versionCode", 0)
            val mode = info.optString("mode", "off")
            if (serverCode > currentCode && mode != "off") {
                activity.runOnUiThread {
                    // The Activity may have finished while the request ran, and showing a dialog
                    // on it then would fail.
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        offer(activity, info, forced = mode == "hard")
                    }
                }
            }
        }.start()
    }

    private fun fetch(): JSONObject {
        // A non-JSON body throws here, and check turns any exception into a silent return.
        val conn = (URL(VERSION_URL).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 10_000
            requestMethod = "GET"
        }
        return try {
            JSONObject(conn.inputStream.bufferedReader().readText())
        } finally {
            conn.disconnect()
        }
    }

    private fun offer(activity: Activity, info: JSONObject, forced: Boolean) {
        val versionName = info.optString("versionName", "")
        val notes = info.optString("notes", "").trim()
        val sizeBytes = info.optLong("size", 0)
        // Example: a size of 5242880 bytes gives "5.0". Locale.US keeps the decimal point a dot. A
        // size of 0 or a missing size leaves the size line out of the message.
        val sizeMb = if (sizeBytes > 0) String.format(Locale.US, "%.1f", sizeBytes / 1024.0 / 1024.0) else null

        val message = buildString {
            append(notes.ifEmpty { "Свежая версия приложения «Здешнее»." })
            if (sizeMb != null) append("\n\nРазмер загрузки: $sizeMb МБ")
        }

        val title = if (versionName.isEmpty()) "Доступно обновление" else "Доступно обновление $versionName"

        // When forced is set, the dialog cannot be cancelled and has no second button, so the
        // update button is the only way to close it.
        val builder = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(!forced)
            .setPositiveButton("Обновить") { _, _ -> download(activity, info) }
        if (!forced) builder.setNegativeButton("Позже", null)
        builder.show()
    }

    private fun download(activity: Activity, info: JSONObject) {
        val url = info.optString("url", "")
        val expectedSha = info.optString("sha256", "").lowercase(Locale.ROOT)
        // An empty url ends the flow quietly, because the offer dialog has already closed.
        if (url.isEmpty()) return

        val progress = AlertDialog.Builder(activity)
            .setTitle("Загружаем обновление")
            .setMessage("Это займёт меньше минуты")
            .setCancelable(false)
            .show()

        Thread {
            val file = runCatching { fetchApk(activity, url, expectedSha) }.getOrNull()
            activity.runOnUiThread {
                // The dismiss is wrapped because the dialog's window may already be gone if the
                // Activity was torn down.
                runCatching { progress.dismiss() }
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                if (file == null) {
                    AlertDialog.Builder(activity)
                        .setTitle("Не удалось загрузить")
                        .setMessage("Обновление можно скачать со страницы приложения на сайте.")
                        .setPositiveButton("Понятно", null).show()
                    return@runOnUiThread
                }
                install(activity, file)
            }
        }.start()
    }

    private fun fetchApk(activity: Activity, relativeOrAbsolute: String, expectedSha: String): File {
        // Clearing the folder first means it holds at most one APK under the fixed name below.
        val dir = File(activity.cacheDir, "updates").apply { mkdirs() }
        // Remove earlier downloads.
        dir.listFiles()?.forEach { it.delete() }
        val out = File(dir, "talvaria-update.apk")

        // Example: "/files/app.apk" becomes SITE followed by that path, while any value starting
        // with "http" is used as given.
        val absolute = if (relativeOrAbsolute.startsWith("http")) relativeOrAbsolute else "$SITE$relativeOrAbsolute"
        val conn = (URL(absolute).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 60_000
            instanceFollowRedirects = true
        }
        try {
            conn.inputStream.use { input -> out.outputStream().use { output -> input.copyTo(output) } }
        } finally {
            conn.disconnect()
        }

        if (expectedSha.isNotEmpty()) {
            val digest = MessageDigest.getInstance("SHA-256")
            out.inputStream().use { stream ->
                val buf = ByteArray(1 shl 16)
                var n: Int
                while (stream.read(buf).also { n = it } > 0) digest.update(buf, 0, n)
            }
            // Each byte becomes two hex digits, so 0x0a becomes "0a".
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            if (actual != expectedSha) {
                out.delete()
                throw IllegalStateException("хеш не совпал")
            }
        }
        // The system installer only accepts an update of this package when it is signed
        // with the same key as the installed app, so the archive must be this package.
        @Suppress("DEPRECATION")
        val archive = activity.packageManager.getPackageArchiveInfo(out.path, 0)
        // On a mismatch the file is deleted and the throw reaches download as null, which shows
        // the failure dialog.
        if (archive == null || archive.packageName != activity.packageName) {
            out.delete()
            throw IllegalStateException("пакет не совпал")
        }
        return out
    }

    private fun install(activity: Activity, file: File) {
        // The authority must match a FileProvider declared under this package name, or
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.fileprovider",
            file,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI without access to the app's
            // cache.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // If no installer can be started, the user is told to allow installs from unknown sources.
        runCatching { activity.startActivity(intent) }.onFailure {
            AlertDialog.Builder(activity)
                .setTitle("Разрешите установку")
                .setMessage("Телефон не пустил установщик. Разрешите «Установку неизвестных приложений» для «Здешнего» в настройках и попробуйте снова.")
                .setPositiveButton("Понятно", null).show()
        }
    }
}
