/*
 * MVP contract for the main screen: token, track lookup and update check requests on the presenter
 * answer through the matching View callbacks, while the download methods report completion through
 * a no-argument callback.
 */
package com.belrezo.spotishare.features.main

import com.belrezo.spotishare.features.base.BaseMvpView
import com.belrezo.spotishare.features.base.BasePresenter
import com.google.android.play.core.appupdate.AppUpdateManager
import android.app.Activity

object MainContract {
    interface View : BaseMvpView {
        fun onGetToken(message:String)
        fun onGetTrack(cover_url:String, preview_url:String)
        fun onFailedGetTrack(errMsg:String)
        fun onSuccessUpdate()
        fun onFailedUpdate()
    }
    interface Presenter : BasePresenter<View> {
        fun getToken()
        fun getTrack(id:String)
        fun cekUpdates(activity: Activity, mAppUpdateManager: AppUpdateManager)
        /**
         * MainActivity passes the cover URL and preview URL from onGetTrack here.
         */
        fun downloadImageAudio(imgPath:String, audioPath:String, callback: (() -> Unit))
        fun downloadAudio(path:String, callback: (() -> Unit))
    }
}
