/*
 * Checks MainActivity's in-app update prompt, its request for a missing language and the removal
 * of the Firebase instance id on log out, with the real Play and Firebase libraries under
 * Robolectric. Tests start the activity through AppStart. They then feed it a Play install state,
 * read the snackbars in its coordinator layout, or hook RxJava's global plugins to learn when the
 * log-out work has run and whether it failed.
 */
package com.taltator.flitrack.vts.main

import android.widget.TextView
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.model.InstallStatus
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import com.taltator.flitrack.vts.main.AppStart.Companion.idle
import com.taltator.ingeniostrack.vts.R
import io.reactivex.plugins.RxJavaPlugins
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import utils.AppPreferences
import utils.Constants
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** In-app update, language download and the Firebase id removal, through MainActivity with the real Play and Firebase libraries. */
@RunWith(RobolectricTestRunner::class)
class PlayAndFirebaseTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun start(vararg session: Pair<String, String>) = AppStart.startSample(*session).get()

    /**
     * RxJavaPlugins hooks are global, so they are reset after each test to keep one test's
     * handlers out of the next.
     */
    @After
    fun resetRx() = RxJavaPlugins.reset()

    @Test
    fun logOutRemovesTheFirebaseInstanceIdWithoutError() {
        // Firebase must be initialized before the instance id can be read.
        FirebaseApp.initializeApp(app)
        val id = FirebaseInstanceId.getInstance().id
        val errors = CopyOnWriteArrayList<Throwable>()
        val done = CountDownLatch(1)
        RxJavaPlugins.setErrorHandler { errors.add(it) }
        // Each scheduled task counts the latch down when it ends, even if it throws, so the wait
        // ends after the first such task; errors sent to the plugin error handler are gathered in
        // the list.
        RxJavaPlugins.setScheduleHandler { task -> Runnable { try { task.run() } finally { done.countDown() } } }
        AppStart.logOut(start())
        assertTrue(done.await(30, TimeUnit.SECONDS))
        assertEquals(listOf<Throwable>(), errors)
        // A different id after log out shows that the old one was deleted.
        assertNotEquals(id, FirebaseInstanceId.getInstance().id)
    }

    /** The snackbars shown, by their text (Play's library may also post a language-installed state). */
    private fun MainActivity.snackbars(): Map<String, Snackbar.SnackbarLayout> {
        val parent = binding.coordinatorLayout
        // associateBy keeps the last layout when two snackbars share a text.
        return (0 until parent.childCount).map { parent.getChildAt(it) }.filterIsInstance<Snackbar.SnackbarLayout>()
            .associateBy { it.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString() }
    }

    private fun Snackbar.SnackbarLayout.action() = findViewById<TextView>(com.google.android.material.R.id.snackbar_action)

    @Test
    fun downloadedUpdateShowsInstallSnackbar() {
        val activity = start()
        // A hand-made state reporting a finished download, 100 of 100 bytes, for this package.
        activity.onStateUpdate(object : InstallState() {
            override fun installStatus() = InstallStatus.DOWNLOADED
            override fun installErrorCode() = 0
            override fun bytesDownloaded() = 100L
            override fun totalBytesToDownload() = 100L
            override fun packageName() = app.packageName
        })
        idle()
        // The !! fails the test when no snackbar shows the downloaded text.
        val install = activity.snackbars()[app.getString(R.string.update_app_download)]!!.action()
        assertEquals(app.getString(R.string.install), install.text.toString())
        install.performClick()
        idle()
        assertFalse(activity.isFinishing)
    }

    @Test
    fun updateCheckErrorFromPlayMakesNoPrompt() {
        val activity = start()
        assertNull(ShadowDialog.getLatestDialog())
        assertFalse(activity.snackbars().containsKey(app.getString(R.string.update_app_download)))
    }

    @Test
    fun missingLanguageIsRequestedAndTheAppKeepsRunning() {
        val activity = start(AppPreferences.LANGUAGE to "fr")
        // A language that is not installed must be logged under the app bundle tag, and the drawer
        // must still navigate afterwards.
        assertTrue(ShadowLog.getLogsForTag("app bundle").isNotEmpty())
        AppStart.tapDrawer(activity, "Travel summary")
        assertEquals(Constants.TRAVEL_SUMMARY, activity.supportFragmentManager.findFragmentById(R.id.frame_container)!!.tag)
    }
}
