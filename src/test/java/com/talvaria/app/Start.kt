package com.talvaria.app

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start, not part of the test run (see README): launches MainActivity under Robolectric against the
 * update server at -Dtalvaria.site, prints each dialog, taps the button named by -Dtap and prints what follows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var seen: Any? = null
        while (true) {
            seen = await { shadowOf(activity).nextStartedActivity ?: latestAlert()?.takeIf { it !== seen } } ?: break
            if (seen is Intent) {
                println("installer: ${seen.action} ${seen.data} ${seen.type} flags=0x%x".format(seen.flags))
                return
            }
            val dialog = seen as AlertDialog
            val buttons = listOf(BUTTON_POSITIVE, BUTTON_NEGATIVE).map { dialog.getButton(it) }
                .filter { it.visibility == View.VISIBLE }
            println("dialog: ${dialog.title} | ${dialog.message.replace("\n", " ")} | ${buttons.map { it.text }}")
            buttons.find { it.text == System.getProperty("tap") }?.performClick()
        }
        println("nothing more")
    }
}
