/*
 * Robolectric tests for the link screen against the local Web API server that init starts, whose
 * URLs startWebApi writes into the setting preferences. start runs setup and waits for the dialog
 * to close; submit types a link and presses the button. The tests cover token fetching, the track
 * flow through storage permission to the generator, lookup failures, a denied permission, the link
 * parameter, Play updates through FakeAppUpdateManager and the menu adapter.
 */
package com.belrezo.spotishare

import android.app.ProgressDialog
import android.content.Intent
import android.widget.*
import belrezo.com.signatureapp.util.PreferencesHelper
import com.belrezo.spotishare.features.main.MainActivity
import com.belrezo.spotishare.features.main.MenuAdapter
import com.google.android.material.R.id.snackbar_action
import com.google.android.material.R.id.snackbar_text
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Declared before the properties, so it runs first: Kotlin runs initialisers in textual order.
     */
    init {
        startWebApi()
    }

    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity = controller.get()
    private val setting = PreferencesHelper.getSettingPref(activity)

    private fun start() {
        controller.setup()
        waitUntil { !ShadowDialog.getLatestDialog().isShowing }
    }

    private fun submit(link: String) {
        activity.ed_link.setText(link)
        activity.btn_submit.performClick()
    }

    @Test
    fun startShowsPreparingUntilTokenIsStored() {
        controller.setup()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Preparing ...", shadowOf(dialog as ProgressDialog).message)
        waitUntil { !dialog.isShowing }
        assertNotEquals("", setting.getString("token", ""))
        assertTrue(activity.ed_link.isShown && activity.btn_submit.isShown)
    }

    @Test
    fun submitSavesTrackDownloadsAndOpensGenerator() {
        start()
        for ((n, id, title) in listOf(Triple(1, "4uLU6hMCjMI75M1A2tKUQC", "Red Sine / The Oscillators"), Triple(2, "7ouMYWpwJ422jRcDASZB7P", "Blue Fifth / Harmonic Series"))) {
            val link = "https://open.spotify.com/track/$id?si=x"
            submit(link)
            if (n == 1) {
                waitUntil { shadowOf(activity).lastRequestedPermission != null }
                val request = shadowOf(activity).lastRequestedPermission
                shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
                // Robolectric shows no system prompt, so the grant is set on the shadow and the
                // result replayed; 0 is PERMISSION_GRANTED for both permissions.
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0, 0))
                // Drops intents started earlier so the wait below sees one started after the
                // grant.
                shadowOf(activity).clearNextStartedActivities()
            }
            waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
            val parameter = shadowOf(activity).nextStartedActivity.getSerializableExtra("parameter") as HashMap<*, *>
            assertEquals(link, parameter["link"])
            assertEquals(title, setting.getString("judul", "") + " / " + setting.getString("artis", ""))
            // Server file coverN.jpg or previewN.mp3 must equal the saved cover.jpg or
            // preview.mp3, so the second pass proves the files are overwritten.
            for ((served, saved) in listOf("cover$n.jpg" to "cover.jpg", "preview$n.mp3" to "preview.mp3"))
                assertArrayEquals(File("stubs/webapi/$served").readBytes(), File(activity.filesDir, "asset/$saved").readBytes())
        }
    }

    @Test
    fun failedLookupOrDeniedStorageStays() {
        start()
        // An unknown id meets the server's 404 and a track without preview_url meets getTrack's
        // own check; both messages must reach a toast.
        for ((link, message) in listOf("https://open.spotify.com/track/unknown" to "Non existing id",
            "https://open.spotify.com/track/0nrRP2bk19rLc0orkWPQk2" to "This track has no preview")) {
            submit(link)
            waitUntil { ShadowToast.getTextOfLatestToast() == message }
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertNull(shadowOf(activity).nextStartedActivity)
        submit("https://open.spotify.com/track/4uLU6hMCjMI75M1A2tKUQC")
        waitUntil { shadowOf(activity).lastRequestedPermission != null }
        // -1 is PERMISSION_DENIED for both; the loading dialog must end up closed.
        shadowOf(activity).lastRequestedPermission.run { activity.onRequestPermissionsResult(requestCode, requestedPermissions, intArrayOf(-1, -1)) }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun parameterLinkFillsFieldOnResume() {
        val intent = Intent(activity, MainActivity::class.java).putExtra("parameter", hashMapOf("link" to "https://x/track/1"))
        assertEquals("https://x/track/1", Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().ed_link.text.toString())
    }

    @Test
    fun downloadedUpdateInstallsFromSnackbar() {
        val manager = FakeAppUpdateManager(activity)
        manager.setUpdateAvailable(2)
        // Swaps the lazy mAppUpdateManager through its Kotlin delegate field before setup, so the
        // activity uses the fake; this depends on that generated field name.
        MainActivity::class.java.getDeclaredField("mAppUpdateManager\$delegate").apply { isAccessible = true }.set(activity, lazyOf(manager))
        start()
        waitUntil { manager.isConfirmationDialogVisible }
        // Simulates the user accepting and the download completing, which fires the DOWNLOADED
        // listener that cekUpdates registered.
        manager.run { userAcceptsUpdate(); downloadStarts(); downloadCompletes() }
        waitUntil { activity.findViewById<TextView>(snackbar_text)?.text == "New version is ready!" }
        activity.findViewById<TextView>(snackbar_action).performClick()
        assertTrue(manager.isInstallSplashScreenVisible)
    }

    @Test
    fun menuItemClickHandsItsIdToListener() {
        var clicked = 0
        val adapter = MenuAdapter(arrayListOf(7, 9)) { clicked = it }
        val holder = adapter.onCreateViewHolder(FrameLayout(activity), 0)
        // Binding position 1 attaches the second id, 9, so the click must hand 9 to the listener.
        adapter.onBindViewHolder(holder, 1)
        holder.itemView.performClick()
        assertEquals(9, clicked)
    }
}
