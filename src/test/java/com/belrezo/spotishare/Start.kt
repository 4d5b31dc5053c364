/*
 * Holds one test that runs MainActivity against the local server and saves its drawn screen as a
 * PNG, plus helpers the other tests share. startWebApi builds the server with the app's own client
 * id and secret, so its credential check passes, and stores its URL as both accounts_url and
 * api_url. waitUntil polls every 10 ms and fails after 30 seconds.
 */
package com.belrezo.spotishare

import android.graphics.*
import android.os.Looper
import belrezo.com.signatureapp.util.PreferencesHelper
import com.belrezo.spotishare.features.main.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import webapi.WebApiServer
import java.io.File

/** README's start: MainActivity against the Web API stand-in, its screen written to target/main.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        startWebApi()
        val view = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        waitUntil { !ShadowDialog.getLatestDialog().isShowing }
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/main.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

fun startWebApi() = RuntimeEnvironment.getApplication().let { app ->
    WebApiServer(app.getString(R.string.client_id), app.getString(R.string.client_secret)).also {
        PreferencesHelper.getSettingPref(app).edit().putString("accounts_url", it.url).putString("api_url", it.url).commit()
    }
}

fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        // Idling runs work posted to the main looper, such as presenter callbacks; without it
        // those would never run while the test thread waits.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
