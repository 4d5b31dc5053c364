/*
 * Robolectric tests for the card and video screen, with native graphics so bitmaps hold real
 * pixels. open copies a cover into files/asset, stores title and artist in the setting
 * preferences, launches the activity with a link parameter and waits for its dialog to close.
 * install registers a package whose activity answers one intent action and MIME type, so share
 * targets can resolve.
 */
package com.belrezo.spotishare

import android.content.*
import android.content.pm.PackageInfo
import android.graphics.*
import android.graphics.drawable.ColorDrawable
import android.os.Environment
import belrezo.com.signatureapp.util.PreferencesHelper
import com.belrezo.spotishare.features.main.generate.ImageGenerateActivity
import com.thebluealliance.spectrum.SpectrumDialog
import kotlinx.android.synthetic.main.activity_image_generate.*
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.*
import java.io.File
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageGenerateActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val story = "com.instagram.share.ADD_TO_STORY"
    private val asset = File(app.filesDir, "asset").apply { mkdirs() }
    private val ImageGenerateActivity.background get() = (bg_layout.background as ColorDrawable).color

    private fun open(cover: File = File("stubs/webapi/cover1.jpg")): ImageGenerateActivity {
        cover.copyTo(File(asset, "cover.jpg"), true)
        PreferencesHelper.getSettingPref(app).edit().putString("judul", "Red Sine").putString("artis", "The Oscillators").commit()
        val intent = Intent(app, ImageGenerateActivity::class.java).putExtra("parameter", hashMapOf("link" to "x"))
        val activity = Robolectric.buildActivity(ImageGenerateActivity::class.java, intent).setup().get()
        waitUntil { !ShadowDialog.getLatestDialog().isShowing }
        return activity
    }

    private fun install(pkg: String, action: String, type: String) = shadowOf(app.packageManager).run {
        installPackage(PackageInfo().apply { packageName = pkg })
        addActivityIfNotPresent(ComponentName(pkg, "Share"))
        // The DEFAULT category is added because implicit startActivity only matches filters that
        // list it.
        addIntentFilterForActivity(ComponentName(pkg, "Share"), IntentFilter(action, type).apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    @Test
    fun opensWithTextsAndCoverPaletteColours() {
        var activity = open()
        assertEquals("Red Sine" to "The Oscillators", activity.txt_judul.text.toString() to activity.txt_artis.text.toString())
        for ((expected, actual) in listOf(0x5F7A8C to activity.background, 0xD81B3C to activity.txt_judul.currentTextColor, 0xD81B3C to activity.txt_artis.currentTextColor))
            // Compares blue, green and red separately (shifts 0, 8, 16) and ignores alpha; each
            // must differ by under 16, e.g. 0xD81B3C against 0xD0203A passes with gaps 8, 5 and 2.
            assertTrue(listOf(0, 8, 16).all { abs((expected shr it and 255) - (actual shr it and 255)) < 16 })
        val white = File(asset, "white.jpg")
        // A plain white cover is built on the spot; for it the test expects a grey_900 background
        // and white artist text.
        white.outputStream().use { Bitmap.createBitmap(48, 48, Bitmap.Config.RGB_565).apply { eraseColor(Color.WHITE) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        activity = open(white)
        assertEquals(app.getColor(R.color.grey_900) to Color.WHITE, activity.background to activity.txt_artis.currentTextColor)
    }

    @Test
    fun pickerPreselectsCurrentColourAndAppliesPick() {
        val activity = open()
        val colors = app.resources.getIntArray(R.array.color_picker)
        // Each triple is the view to click, the colour the dialog must preselect, and the index of
        // the colour to pick.
        for ((view, selected, pick) in listOf(Triple(activity.bg_layout, activity.background, 2), Triple(activity.txt_judul, Color.WHITE, 3))) {
            view.performClick()
            waitUntil { activity.supportFragmentManager.fragments.lastOrNull() is SpectrumDialog }
            val dialog = activity.supportFragmentManager.fragments.last() as SpectrumDialog
            assertEquals(selected, dialog.arguments!!.getInt("selected_color"))
            dialog.onColorSelected(colors[pick])
            // Waits until the picker is gone, so the next pass's last() cannot return the old
            // dialog.
            waitUntil { activity.supportFragmentManager.fragments.none { it is SpectrumDialog } }
        }
        assertEquals(colors[2] to colors[3], activity.background to activity.txt_judul.currentTextColor)
    }

    @Test
    fun nextRendersVideoOfItsLengthAndShares() {
        File("stubs/webapi/preview1.mp3").copyTo(File(asset, "preview.mp3"), true)
        // One package per radio choice: the story action for video/mp4 and ACTION_SEND for any
        // video type.
        install("com.instagram.android", story, "video/mp4")
        install("com.whatsapp", Intent.ACTION_SEND, "video/*")
        val activity = open()
        val shared = File(Environment.getExternalStorageDirectory(), "Spotify Share")
        for ((radio, action, length) in listOf(Triple(R.id.rad_insta, story, 15), Triple(R.id.rad_whatsapp, Intent.ACTION_SEND, 30))) {
            activity.rad_group.check(radio)
            activity.btn_next.performClick()
            waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
            // Drains all started intents and takes the first with the expected action, ignoring
            // any others.
            val started = generateSequence { shadowOf(activity).nextStartedActivity }.toList().first { it.action == action }
            assertEquals(if (length == 15) "com.instagram.android" else "com.whatsapp", app.packageManager.resolveActivity(started, 0)!!.activityInfo.packageName)
            // Runs ffprobe on the host: it prints one codec_type line per stream, then the
            // duration, e.g. video, audio, 15.000000 for the first pass.
            val probe = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration:stream=codec_type", "-of", "csv=p=0", "$asset/video.mp4")
                .start().inputStream.bufferedReader().readLines()
            assertEquals(listOf("video", "audio", "$length.000000"), probe)
            // The shared copy must match the rendered file byte for byte, and the cover must be
            // shared beside it.
            assertArrayEquals(File(asset, "video.mp4").readBytes(), File(shared, "video.mp4").readBytes())
            assertTrue(File(shared, "cover.jpg").exists())
        }
    }

    @Test
    fun missingAppOrPreviewMakesNoVideo() {
        val activity = open()
        // This click comes before any install, so the toast is checked at once without waitUntil.
        activity.btn_next.performClick()
        assertEquals("Instagram not installed", ShadowToast.getTextOfLatestToast())
        install("com.instagram.android", story, "video/mp4")
        // Now the app check passes and the presenter's missing-input message arrives through the
        // main looper, hence the wait.
        activity.btn_next.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Cover or preview is missing" }
        assertFalse(File(asset, "video.mp4").exists())
    }
}
