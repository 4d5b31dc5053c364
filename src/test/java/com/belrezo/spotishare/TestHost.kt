package com.belrezo.spotishare

import android.os.Looper
import belrezo.com.signatureapp.util.PreferencesHelper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import webapi.WebApiServer

/** Starts the Web API stand-in and points the app's settings at it. */
fun startWebApi(): WebApiServer {
    val app = RuntimeEnvironment.getApplication()
    val server = WebApiServer(app.getString(R.string.client_id), app.getString(R.string.client_secret))
    PreferencesHelper.getSettingPref(app).edit().putString("accounts_url", server.url).putString("api_url", server.url).commit()
    return server
}

/** Runs the main looper until [condition] holds, while background work goes on. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
