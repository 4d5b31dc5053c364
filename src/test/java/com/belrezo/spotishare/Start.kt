package com.belrezo.spotishare

import android.graphics.Bitmap
import android.graphics.Canvas
import com.belrezo.spotishare.features.main.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** README's start: MainActivity against the Web API stand-in, its screen written to target/main.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        startWebApi()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { !ShadowDialog.getLatestDialog().isShowing }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/main.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
