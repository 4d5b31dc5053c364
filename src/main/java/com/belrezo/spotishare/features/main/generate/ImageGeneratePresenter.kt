/*
 * Writes the drawn card to files/asset/card.png, then on a worker thread combines it with
 * preview.mp3 into video.mp4 through FFmpeg and reports back on the main thread.
 */
package com.belrezo.spotishare.features.main.generate

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import com.arthenica.mobileffmpeg.FFmpeg
import java.io.File
import kotlin.concurrent.thread

class ImageGeneratePresenter(private val view: ImageGenerateContract.View) : ImageGenerateContract.Presenter {
    private val dir = File((view as Context).filesDir, "asset")
    private val card = File(dir, "card.png")

    override fun saveView(bmp: Bitmap?) {
        bmp ?: return
        dir.mkdirs()
        card.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    override fun generateVideo(length: Int) {
        val main = Handler(Looper.getMainLooper())
        thread {
            val audio = File(dir, "preview.mp3")
            // Missing inputs skip FFmpeg and any nonzero exit counts as failure. -loop 1 repeats
            // the still card at 10 fps and -t stops after length seconds, e.g. 15 gives 150
            // frames; -y overwrites an older video.mp4.
            val error = if (!card.exists() || !audio.exists()) "Cover or preview is missing"
            else if (FFmpeg.execute(arrayOf("-y", "-loglevel", "error", "-loop", "1", "-framerate", "10", "-i", card.path, "-i", audio.path,
                    "-t", "$length", "-c:v", "libx264", "-preset", "ultrafast", "-tune", "stillimage", "-pix_fmt", "yuv420p",
                    "-c:a", "aac", File(dir, "video.mp4").path)) != 0) "Failed to create the video"
            else null
            main.post { if (error == null) view.onVideoCreated() else view.onVideoFailCreate(error) }
        }
    }
}
