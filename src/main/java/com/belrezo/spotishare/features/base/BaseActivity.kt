/*
 * Base for presenter-backed screens: subclasses supply layout, night mode and presenter, and one
 * lazily built, non-cancelable progress dialog backs showLoadingDialog and hideLoadingDialog.
 */
package com.belrezo.spotishare.features.base

import android.app.ProgressDialog
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity<V : BaseMvpView, P : BasePresenter<V>> : AppCompatActivity() {
    abstract var mPresenter: P
    abstract fun getTagClass(): String
    abstract fun layoutId(): Int
    abstract fun nightMode(): Int

    private val loadingDialog by lazy { ProgressDialog(this).apply { setCancelable(false) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set ahead of super.onCreate so the activity is created under this night mode.
        delegate.localNightMode = nightMode()
        super.onCreate(savedInstanceState)
        setContentView(layoutId())
    }

    fun showLoadingDialog(message: String) {
        loadingDialog.setMessage(message)
        loadingDialog.show()
    }

    fun hideLoadingDialog() = loadingDialog.dismiss()
}
