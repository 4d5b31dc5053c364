/*
 * Paints layers onto one new bitmap, fill first so cover and text sit above it, then wraps it with
 * the context's resources.
 */
package com.belrezo.spotishare.features.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable

/** The video's picture: a 1080x1920 card, cover centred, title and artist under it. */
class BackgroundVideo(
    private val context: Context, private val bgColor: Int, private val titleColor: Int, private val artistColor: Int,
    private val title: String, private val artist: String, private val cover: Bitmap?
) {
    fun draw(): BitmapDrawable {
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(bgColor)
        // A null source rect scales the whole cover into a 700x700 square centred at 540,960, the
        // canvas centre; without a cover only the fill shows.
        cover?.let { canvas.drawBitmap(it, null, Rect(190, 610, 890, 1310), null) }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
        // The one Paint is changed in place by apply before each call; y is the text baseline.
        canvas.drawText(title, 540f, 1420f, paint.apply { textSize = 64f; color = titleColor })
        canvas.drawText(artist, 540f, 1500f, paint.apply { textSize = 48f; color = artistColor })
        return BitmapDrawable(context.resources, bitmap)
    }
}
