package com.belrezo.spotishare.features.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable

/** The story card that becomes the video's picture: 1080x1920, cover centred, title and artist under it. */
class BackgroundVideo(
    private val context: Context, private val bgColor: Int, private val titleColor: Int, private val artistColor: Int,
    private val title: String, private val artist: String, private val cover: Bitmap?
) {
    fun draw(): BitmapDrawable {
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(bgColor)
        cover?.let { canvas.drawBitmap(it, null, Rect(190, 610, 890, 1310), null) }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER
            textSize = 64f
            typeface = Typeface.DEFAULT_BOLD
            color = titleColor
        }
        canvas.drawText(title, 540f, 1420f, paint)
        paint.textSize = 48f
        paint.typeface = Typeface.DEFAULT
        paint.color = artistColor
        canvas.drawText(artist, 540f, 1500f, paint)
        return BitmapDrawable(context.resources, bitmap)
    }
}
