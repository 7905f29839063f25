package com.talvaria.app

import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Runs the main looper, as the app's own threads post to it, until [found] gives a value or [millis] pass. */
fun <T> await(millis: Long = 10_000, found: () -> T?): T? {
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        found()?.let { return it }
        Thread.sleep(20)
    }
    return null
}

fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog?

val AlertDialog.title get() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

val AlertDialog.message get() = findViewById<TextView>(android.R.id.message)!!.text.toString()
