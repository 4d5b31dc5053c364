/*
 * Shows the cover image from the app's files directory with title and artist text from the
 * settings preferences. It colours the background and text from the image's palette, and lets the
 * user recolour any of them with a picker. The next button renders the coloured layout to a bitmap
 * and hands it to the presenter to save and turn into a video. The presenter then calls back
 * onVideoCreated, which copies the cover and video to external storage and shares them to
 * Instagram stories or WhatsApp, or onVideoFailCreate, which only reports the message.
 */
package com.belrezo.spotishare.features.main.generate

import belrezo.com.signatureapp.util.PreferencesHelper
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.FileProvider
import androidx.core.graphics.ColorUtils
import androidx.palette.graphics.Palette
import com.belrezo.spotishare.R
import com.belrezo.spotishare.features.base.BaseActivity
import com.belrezo.spotishare.features.common.BackgroundVideo
import com.belrezo.spotishare.utils.FileUtil
import com.belrezo.spotishare.utils.getColorCompat
import com.belrezo.spotishare.utils.gone
import com.belrezo.spotishare.utils.visible
import com.bumptech.glide.Glide
import com.thebluealliance.spectrum.SpectrumDialog
import kotlinx.android.synthetic.main.activity_image_generate.*
import java.io.File

class ImageGenerateActivity : BaseActivity<ImageGenerateContract.View, ImageGeneratePresenter>(), ImageGenerateContract.View {
    /**
     * The getter builds a new presenter on every read and the setter discards its argument, so no
     * presenter state is kept between two accesses.
     */
    override var mPresenter: ImageGeneratePresenter
        get() = ImageGeneratePresenter(this)
        set(value) {}

    override fun getTagClass(): String = this.javaClass.simpleName

    override fun layoutId(): Int = R.layout.activity_image_generate

    override fun nightMode(): Int = AppCompatDelegate.MODE_NIGHT_YES

    var link = ""
    var bgColor = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The link preference is read only when the launching intent carries extras; otherwise
        // link keeps its empty default.
        if (intent.extras != null){
            link = PreferencesHelper.getSettingPref(this).getString("link", "")!!
        }
        init()
    }

    /**
     * Closes the dialog opened in the next-button handler before showing the failure message.
     */
    override fun onVideoFailCreate(message: String) {
        hideLoadingDialog()
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Looks up package info and treats NameNotFoundException as not installed; any other outcome
     * of the lookup returns true.
     */
    fun isPackageInstalled(c: Context, targetPackage: String): Boolean {
        val pm: PackageManager = c.getPackageManager()
        try {
            pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA)
            return true
        } catch (e: PackageManager.NameNotFoundException) {
        }
        return false
    }

    override fun onVideoCreated() {
        hideLoadingDialog()
        // The cover is copied to the external folder for both share targets, before the radio
        // choice is checked.
        val source = File("${filesDir.absolutePath}/asset/cover.jpg")
        val dest = File("${android.os.Environment.getExternalStorageDirectory().absolutePath}/Spotify Share/cover.jpg")
        FileUtil.copyFile(source, dest)
        // The radio choice is read again here, so it decides the target at the moment the
        // presenter reports success.
        if (rad_group.checkedRadioButtonId == R.id.rad_insta){
            if (isPackageInstalled(this, "com.instagram.android")){
                val sourceVideo = File("${filesDir.absolutePath}/asset/video.mp4")
                val destVideo = File("${android.os.Environment.getExternalStorageDirectory().absolutePath}/Spotify Share/video.mp4")
                FileUtil.copyFile(sourceVideo, destVideo)

                // From Android N, passing a file URI to another app throws, so a FileProvider
                // content URI is built with the authority packageName + ".provider"; older
                // versions use a plain file URI.
                val videoAssetUri =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        FileProvider.getUriForFile(this, applicationContext.getPackageName() + ".provider", destVideo)
                    else Uri.fromFile(destVideo)

                val storiesIntent = Intent("com.instagram.share.ADD_TO_STORY")
                storiesIntent.setDataAndType(videoAssetUri, "video/mp4")
                // Without the read grant Instagram could not open the content URI.
                storiesIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

                // resolveActivity returns null when no installed activity handles the story
                // action, for example an Instagram version without it.
                if (packageManager.resolveActivity(storiesIntent, 0) != null) {
                    startActivity(storiesIntent)
                } else {
                    Toast.makeText(this, "Something went wrong. Please restart your Instagram apps", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(this, "Instagram not installed", Toast.LENGTH_SHORT).show()
            }
        } else {
            // In the WhatsApp branch the video is copied before the install check, unlike the
            // Instagram branch.
            val sourceVideo = File("${filesDir.absolutePath}/asset/video.mp4")
            val destVideo = File("${android.os.Environment.getExternalStorageDirectory().absolutePath}/Spotify Share/video.mp4")
            FileUtil.copyFile(sourceVideo, destVideo)

            if (isPackageInstalled(this, "com.whatsapp")){
                shareToWhatsApp(destVideo)
            } else {
                Toast.makeText(this, "WhatsApp not installed", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Sends the video with ACTION_SEND restricted to the WhatsApp package, attaching the URI as
     * EXTRA_STREAM with a read grant.
     */
    private fun shareToWhatsApp(file: File) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.setType("video/*")
        shareIntent.setPackage("com.whatsapp")
        val destVideo =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                FileProvider.getUriForFile(this, applicationContext.getPackageName() + ".provider", file)
            else Uri.fromFile(file)

        shareIntent.putExtra(Intent.EXTRA_STREAM, destVideo)
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (shareIntent.resolveActivity(packageManager) != null) {
            startActivity(shareIntent)
            startActivity(Intent.createChooser(shareIntent, "Share to"))
        } else {
            Toast.makeText(
                this,
                "Something went wrong",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Must run after the layout is set in onCreate, since it binds the synthetic views and all
     * click listeners.
     */
    fun init(){
        val bmImg = BitmapFactory.decodeFile("${filesDir.absolutePath}/asset/cover.jpg")

        Glide.with(this).load(bmImg).into(img_cover)
        showLoadingDialog("Loading ...")
        // Palette generation is asynchronous, so the loading dialog stays up until onGenerated
        // sets the colours.
        Palette.Builder(bmImg).generate(object : Palette.PaletteAsyncListener{
            override fun onGenerated(palette: Palette?) {
                hideLoadingDialog()
                // Muted swatch colours the background and vibrant swatch the texts; when the
                // palette or a swatch is missing, grey_900 and white are used.
                val muted = palette?.mutedSwatch?.hsl
                val vibrant = palette?.vibrantSwatch?.hsl

                bg_layout.setBackgroundColor(if (muted != null) ColorUtils.HSLToColor(muted) else getColorCompat(this@ImageGenerateActivity, R.color.grey_900))
                bgColor = if (muted != null) ColorUtils.HSLToColor(muted) else getColorCompat(this@ImageGenerateActivity, R.color.grey_900)
                txt_judul.setTextColor(if (vibrant != null) ColorUtils.HSLToColor(vibrant) else getColorCompat(this@ImageGenerateActivity, R.color.white))
                txt_artis.setTextColor(if (vibrant != null) ColorUtils.HSLToColor(vibrant) else getColorCompat(this@ImageGenerateActivity, R.color.white))
            }
        })
        val setting = PreferencesHelper.getSettingPref(this)
        txt_judul.text = setting.getString("judul", "")
        txt_artis.text = setting.getString("artis", "")

        // The install check runs before any UI change, so a missing app only shows a toast and no
        // rendering starts.
        btn_next.setOnClickListener {
            if (rad_group.checkedRadioButtonId == R.id.rad_insta){
                if (!isPackageInstalled(this, "com.instagram.android")){
                    Toast.makeText(this, "Instagram not installed", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
            }else{
                if (!isPackageInstalled(this, "com.whatsapp")){
                    Toast.makeText(this, "WhatsApp not installed", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
            }
            btn_next.gone()
            layout_radio.gone()
            layout_image.gone()
            showLoadingDialog("Preparing your video. It may take a while ...")
            // The background is read as a ColorDrawable because setBackgroundColor, used by both
            // the palette and the picker, installs one.
            val render = BackgroundVideo(this,
                (bg_layout.background as ColorDrawable).color,
                txt_judul.currentTextColor,
                txt_artis.currentTextColor,
                txt_judul.text.toString(),
                txt_artis.text.toString(),
                bmImg)
            // The rendered bitmap is saved first because generateVideo works on what saveView
            // stored.
            val bmp = render.draw().bitmap
            mPresenter.saveView(bmp)
            // The length argument is 15 for Instagram and 30 for WhatsApp.
            mPresenter.generateVideo(if (rad_group.checkedRadioButtonId == R.id.rad_insta) 15 else 30)

            // Controls are shown again in the same handler, right after the presenter calls
            // return.
            layout_radio.visible()
            layout_image.visible()
            btn_next.visible()
        }

        bg_layout.setOnClickListener {
            changeColor(it)
        }
        txt_judul.setOnClickListener {
            changeColor(it)
        }
        txt_artis.setOnClickListener {
            changeColor(it)
        }

    }

    /**
     * Preselects the view's current colour in the picker. A layout uses its ColorDrawable colour,
     * while a text view's colour is used only if it is in the picker array. For example, a
     * palette-derived text colour missing from the array preselects white.
     */
    private fun changeColor(view: View) {
        val rainbow = resources.getIntArray(R.array.color_picker)
        var selected = getColorCompat(this, R.color.white)
        if (view is RelativeLayout) {
            if ((view.background is ColorDrawable)) selected = (view.background as ColorDrawable).color
        } else if (view is TextView) {
            if (rainbow.contains(view.currentTextColor))
                selected = view.currentTextColor
        }

        SpectrumDialog.Builder(this)
            .setColors(R.array.color_picker)
            .setSelectedColor(selected)
            .setDismissOnColorSelected(true)
            .setOutlineWidth(0)
            .setOnColorSelectedListener(object : SpectrumDialog.OnColorSelectedListener{
                override fun onColorSelected(positiveResult: Boolean, color: Int) {
                    // A negative result, such as dismissing the dialog, leaves the view unchanged.
                    if (positiveResult){
                        if (view is RelativeLayout) view.setBackgroundColor(color)
                        else if (view is TextView) view.setTextColor(color)
                    }
                }
            })
            .build()
            .show(supportFragmentManager, null);
    }

}
