/*
 * Tests the update check that MainActivity starts, against a local HttpServer built for each test
 * instance. The server returns the JSON held in version, the APK bytes at /files/app.apk and a
 * plain text body for any other path, all with the shared status code. Each test calls launch to
 * set that JSON, clear old dialogs and start the activity. It then polls the main looper through
 * await until an alert or a started intent shows up.
 */
package com.talvaria.app

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.view.View
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {

    /**
     * The APK must already exist at target/talvaria.apk, or constructing the test class fails.
     */
    private val apk = File("target/talvaria.apk").readBytes()
    /**
     * Gives uppercase hex with two digits per byte, so a byte of -1 becomes FF.
     */
    private val sha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02X".format(it) }
    private var status = 200
    private var version = ""
    /**
     * Port 0 lets the system choose a free port, which site reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = when (exchange.requestURI.path) {
                "/api/app/version" -> version.toByteArray()
                "/files/app.apk" -> apk
                else -> "not an apk".toByteArray()
            }
            // The status applies to every path, so setting status to 500 also fails the version
            // response.
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    /**
     * Publishes the server's base URL as the talvaria.site property before any launch.
     */
    private val site = "http://127.0.0.1:${server.address.port}".also { System.setProperty("talvaria.site", it) }

    @After
    fun stopServer() = server.stop(0)

    private fun update(vararg changes: Pair<String, Any>) = JSONObject(
        mapOf(
            "versionCode" to 27, "versionName" to "1.5.0", "mode" to "soft", "notes" to "Исправлены ошибки",
            "size" to 5_242_880, "url" to "/files/app.apk", "sha256" to sha256,
        ) + changes,
    ).toString()

    private fun launch(json: String): MainActivity {
        version = json
        // Without this reset, latestAlert could return a dialog left over from an earlier launch
        // in the same test.
        ShadowDialog.reset()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun tapUpdate() = await { latestAlert() }!!.getButton(BUTTON_POSITIVE).performClick()

    private fun awaitAlert(title: String) = await { latestAlert()?.takeIf { it.title == title } }

    @Test
    fun offersNewerUpdate() {
        launch(update())
        val dialog = await { latestAlert() }!!
        assertEquals("Доступно обновление 1.5.0", dialog.title)
        assertEquals("Исправлены ошибки\n\nРазмер загрузки: 5.0 МБ", dialog.message)
        assertEquals("Позже", dialog.getButton(BUTTON_NEGATIVE).text)
    }

    @Test
    fun hardUpdateWithoutNotes() {
        launch(update("mode" to "hard", "notes" to ""))
        val dialog = await { latestAlert() }!!
        assertEquals("Свежая версия приложения «Здешнее».\n\nРазмер загрузки: 5.0 МБ", dialog.message)
        assertEquals(View.GONE, dialog.getButton(BUTTON_NEGATIVE).visibility)
        assertFalse(shadowOf(dialog).isCancelable)
    }

    @Test
    fun noOfferWithoutNewerUpdate() {
        // Each case must show no alert within 1.5 s: a lower versionCode, mode off, and truncated
        // JSON.
        for (json in listOf(update("versionCode" to 26), update("mode" to "off"), "{\"versionCode\":")) {
            launch(json)
            assertNull(json, await(1_500) { latestAlert() })
        }
        status = 500
        val activity = launch(update())
        assertNull(await(1_500) { latestAlert() })
        status = 200
        // With flavor store and code 26, no alert appears even though the server answers 200
        // again.
        AppUpdater.check(activity, "store", 26)
        assertNull(await(1_500) { latestAlert() })
    }

    @Test
    fun installsDownloadedApk() {
        val activity = launch(update())
        tapUpdate()
        val intent = await { shadowOf(activity).nextStartedActivity }!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://com.talvaria.app.fileprovider/updates/talvaria-update.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags)
        // FileProvider keeps the first cache dir it saw for good, so every install under test stays in this test.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        launch(update("url" to "$site/files/app.apk"))
        tapUpdate()
        assertNotNull(awaitAlert("Разрешите установку"))
    }

    @Test
    fun failedDownloadsShowFailure() {
        for (json in listOf(update("sha256" to "0".repeat(64)), update("url" to "/files/other.apk", "sha256" to ""))) {
            val activity = launch(json)
            tapUpdate()
            assertNotNull(json, awaitAlert("Не удалось загрузить"))
            assertFalse(File(activity.cacheDir, "updates/talvaria-update.apk").exists())
        }
    }
}
