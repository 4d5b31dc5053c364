/*
 * Defines the view and presenter contract. The presenter saves a bitmap and generates a video of a
 * given length, and reports back through onVideoCreated or onVideoFailCreate.
 */
package com.belrezo.spotishare.features.main.generate

import android.graphics.Bitmap
import com.belrezo.spotishare.features.base.BaseMvpView
import com.belrezo.spotishare.features.base.BasePresenter

object ImageGenerateContract {
    interface View : BaseMvpView {
        fun onVideoCreated()
        fun onVideoFailCreate(message: String)
    }

    interface Presenter : BasePresenter<View> {
        fun generateVideo(length: Int)
        fun saveView(bmp: Bitmap?)
    }
}
