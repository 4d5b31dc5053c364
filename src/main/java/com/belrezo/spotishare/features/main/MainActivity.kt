/*
 * Main screen where the user pastes a track link and gets its cover art and preview audio
 * downloaded before moving on to image generation. On create it shows a loading dialog and asks
 * the presenter for a token, and the onGetToken callback closes that dialog and starts an update
 * check through the lazily created AppUpdateManager. The submit button stores the link in the
 * settings preferences, cuts the track id from the link path and asks the presenter for the track.
 * onGetTrack then passes the cover and preview URLs to loadImage, which downloads both once
 * storage permission is granted and opens ImageGenerateActivity with the link.
 */
package com.belrezo.spotishare.features.main

import belrezo.com.signatureapp.util.PreferencesHelper
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import com.belrezo.spotishare.R
import com.belrezo.spotishare.features.base.BaseActivity
import com.belrezo.spotishare.features.common.ErrorView
import com.belrezo.spotishare.features.main.generate.ImageGenerateActivity
import com.belrezo.spotishare.utils.AppRoute
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.livinglifetechway.quickpermissions_kotlin.runWithPermissions
import kotlinx.android.synthetic.main.activity_main.*
import java.io.File

class MainActivity : BaseActivity<MainContract.View, MainPresenter>(), MainContract.View,
    ErrorView.ErrorListener {

    override var mPresenter: MainPresenter
        get() = MainPresenter( this )
        set(value) {}

    override fun onFailedUpdate() {

    }
    override fun getTagClass() = this::class.java.simpleName

    /**
     * Runs when getToken answers: it closes the startup dialog, then hands this activity and the
     * shared update manager to the presenter's update check.
     */
    override fun onGetToken(message: String) {
        hideLoadingDialog()
        mPresenter.cekUpdates(this, mAppUpdateManager)
    }

    override fun onGetTrack(cover_url: String, preview_url: String) {
        hideLoadingDialog()
        // The download dialog is shown by loadImage once storage is granted.
        loadImage(cover_url, preview_url)
    }

    /**
     * Closes the track dialog and shows the presenter's error text as a short toast; the link
     * stays in the field so the user can retry.
     */
    override fun onFailedGetTrack(errMsg: String) {
        hideLoadingDialog()
        val toast = Toast.makeText(this, errMsg, Toast.LENGTH_SHORT)
        toast.show()
    }

    override fun onReloadData() {

    }
    var link:String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    override fun onResume() {
        super.onResume()


        // Runs after onCreate, so a link passed in the "parameter" extra replaces whatever init
        // put in ed_link, and the field is filled again on every resume while the intent still
        // carries it.
        if(intent != null && intent?.extras!= null) {
            if( intent.getSerializableExtra("parameter") != null ){
                var param = intent.getSerializableExtra("parameter") as HashMap<String, String>


                if(param.containsKey("link")){

                    ed_link.setText(param["link"])
                }

                println("Param : " + param["link"])
            }

        }
    }

    val mAppUpdateManager by lazy { AppUpdateManagerFactory.create(this) }
    fun init(){
        val prefSetting:SharedPreferences = PreferencesHelper.getSettingPref(this)
        showLoadingDialog("Preparing ...")
        mPresenter.getToken()
        btn_submit.setOnClickListener {
            var link = ed_link.text.toString()
            // The link is saved under "link" before it is parsed, so it is stored even when no
            // track id can be cut from it.
            prefSetting.edit()
                    .putString("link", link)
                    .apply()

            // Track id is the part of the link path after the last '/'
            val path = Uri.parse(link).path
            // For a path "/track/abc123", lastIndexOf('/') is 6, so substring(7) gives "abc123"; a
            // path ending in '/' gives "", a path with no '/' is kept whole, and a null path gives
            // "".
            val trackId = path?.substring(path.lastIndexOf('/') + 1) ?: ""
            showLoadingDialog("Get track details ...")
            mPresenter.getTrack(trackId)
        }

        ed_link.setText(link)
    }

    /**
     * The block runs only once both storage permissions are granted; the track dialog was already
     * closed in onGetTrack.
     */
    fun loadImage(url:String, preview_url:String) = runWithPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE){
        showLoadingDialog("Downloading cover and audio ...")
        // The app-private asset folder and a shared folder on external storage are each made with
        // mkdirs when missing, so parent folders are created too.
        val resultUrl = filesDir.absolutePath + "/asset/"
        val resultUrlSD = Environment.getExternalStorageDirectory().absolutePath + "/Spotify Share/"
        File(resultUrl).apply { if(!exists()) mkdirs() }
        File(resultUrlSD).apply { if(!exists()) mkdirs() }

        // When the download finishes, the current field text (not the parsed track id) is sent to
        // ImageGenerateActivity under "link".
        mPresenter.downloadImageAudio(url, preview_url) {
            hideLoadingDialog()

            var parameter = HashMap<String, String>();
            parameter.put("link", ed_link.text.toString())

            AppRoute.open(this, ImageGenerateActivity::class.java, parameter)
        }
    }

    override fun onSuccessUpdate() {
        // Shows an indefinite snackbar whose Install action calls completeUpdate on the same lazy
        // manager used for the check.
        popupSnackbarForCompleteUpdate()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 100 is inspected, and a result other than RESULT_OK is just logged.
        if (requestCode == 100) {
            if (resultCode != Activity.RESULT_OK) {
                println("onActivityResult: app download failed")
            }
        }
    }

    private fun popupSnackbarForCompleteUpdate() {

        Snackbar.make(
            findViewById(R.id.container),
            "New version is ready!",
            Snackbar.LENGTH_INDEFINITE
        ).apply {

            setAction("Install") { mAppUpdateManager.completeUpdate() }
            setActionTextColor(resources.getColor(R.color.colorAccent))
            show()
        }
    }
    /**
     * Always returns MODE_NIGHT_YES, so this screen asks BaseActivity for dark mode.
     */
    override fun nightMode(): Int = AppCompatDelegate.MODE_NIGHT_YES
    override fun layoutId() = R.layout.activity_main
}
