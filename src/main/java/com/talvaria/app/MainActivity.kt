package com.talvaria.app

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** The launcher activity: it only starts the update check. */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppUpdater.check(this, BuildConfig.FLAVOR, BuildConfig.VERSION_CODE)
    }
}
