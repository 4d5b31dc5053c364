/*
 * Talks to the Spotify accounts service and Web API with HttpURLConnection, keeps results in the
 * setting preferences and files/asset, and starts Play in-app updates. Network work goes through
 * background, which runs it on a new thread and posts the result, or any exception's message via
 * onFailedGetTrack, back to the main thread. getTrack sends the token that getToken stored, so
 * getToken has to finish first.
 */
package com.belrezo.spotishare.features.main

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import belrezo.com.signatureapp.util.PreferencesHelper
import com.belrezo.spotishare.R
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class MainPresenter(private val view: MainContract.View) : MainContract.Presenter {
    private val context = view as Context
    private val setting = PreferencesHelper.getSettingPref(context)

    override fun getToken() = background({
        val credentials = context.getString(R.string.client_id) + ":" + context.getString(R.string.client_secret)
        // NO_WRAP keeps the Base64 on one line; default flags add a newline that would corrupt the
        // header.
        val auth = "Basic " + Base64.encodeToString(credentials.toByteArray(), Base64.NO_WRAP)
        val url = setting.getString("accounts_url", "https://accounts.spotify.com") + "/api/token"
        // If request throws, nothing is stored and the view gets onFailedGetTrack, not onGetToken.
        setting.edit().putString("token", request(url, auth, "grant_type=client_credentials").getString("access_token")).apply()
    }) { view.onGetToken("Token received") }

    override fun getTrack(id: String) = background({
        val url = setting.getString("api_url", "https://api.spotify.com") + "/v1/tracks/" + id
        val track = request(url, "Bearer " + setting.getString("token", ""), null)
        // A null preview_url stops here, before title and artist are saved under judul and artis.
        if (track.isNull("preview_url")) throw IOException("This track has no preview")
        setting.edit().putString("judul", track.getString("name"))
            .putString("artis", track.getJSONArray("artists").getJSONObject(0).getString("name")).apply()
        // Only the first artist and the first album image are used; the pair (cover URL, preview
        // URL) goes to onGetTrack.
        track.getJSONObject("album").getJSONArray("images").getJSONObject(0).getString("url") to track.getString("preview_url")
    }) { view.onGetTrack(it.first, it.second) }

    override fun cekUpdates(activity: Activity, mAppUpdateManager: AppUpdateManager) {
        mAppUpdateManager.appUpdateInfo.addOnSuccessListener { info ->
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                mAppUpdateManager.registerListener(InstallStateUpdatedListener {
                    if (it.installStatus() == InstallStatus.DOWNLOADED) view.onSuccessUpdate()
                })
                mAppUpdateManager.startUpdateFlowForResult(info, AppUpdateType.FLEXIBLE, activity, 100)
            }
        }.addOnFailureListener { view.onFailedUpdate() }
    }

    /**
     * The cover downloads first, the audio starts from its main-thread callback, and callback runs
     * only once both have finished; a failure in either skips callback.
     */
    override fun downloadImageAudio(imgPath: String, audioPath: String, callback: () -> Unit) =
        background({ download(imgPath, "cover.jpg") }) { downloadAudio(audioPath, callback) }

    override fun downloadAudio(path: String, callback: () -> Unit) =
        background({ download(path, "preview.mp3") }) { callback() }

    private fun download(url: String, name: String) =
        File(context.filesDir, "asset/$name").outputStream().use { out -> URL(url).openStream().use { it.copyTo(out) } }

    private fun request(url: String, auth: String, form: String?): JSONObject {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", auth)
        // Only a form makes a body: setting doOutput turns the request into a POST, otherwise it
        // stays a GET.
        if (form != null) connection.apply { doOutput = true }.outputStream.use { it.write(form.toByteArray()) }
        val ok = connection.responseCode < 400
        // Status 400 and above reads errorStream, where inputStream would throw instead of giving
        // the error body.
        val body = JSONObject((if (ok) connection.inputStream else connection.errorStream).reader().readText())
        val error = body.opt("error")
        // Two error shapes: the Web API nests error as an object with message, the accounts
        // service gives a string error with error_description; either text becomes the exception
        // message.
        return if (ok) body else throw IOException(if (error is JSONObject) error.getString("message") else body.getString("error_description"))
    }

    private fun <T> background(work: () -> T, done: (T) -> Unit) {
        val main = Handler(Looper.getMainLooper())
        thread {
            try {
                val result = work()
                main.post { done(result) }
            } catch (e: Exception) {
                main.post { view.onFailedGetTrack(e.message ?: e.toString()) }
            }
        }
    }
}
