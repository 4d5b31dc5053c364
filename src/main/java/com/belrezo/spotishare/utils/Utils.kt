/*
 * Helpers: AppRoute opens a screen with a string map under the extra "parameter", copyFile copies
 * over dest, plus colour lookup and visibility shortcuts.
 */
package com.belrezo.spotishare.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import androidx.core.content.ContextCompat
import java.io.File

object AppRoute {
    fun open(activity: Activity, screen: Class<out Activity>, parameter: HashMap<String, String>) =
        activity.startActivity(Intent(activity, screen).putExtra("parameter", parameter))
}

object FileUtil {
    /**
     * An existing dest is overwritten; a missing source makes copyTo throw.
     */
    fun copyFile(source: File, dest: File) = source.copyTo(dest, true)
}

fun getColorCompat(context: Context, colorRes: Int) = ContextCompat.getColor(context, colorRes)

fun View.gone() {
    visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}
