/*
 * Drives MainActivity under Robolectric to check its drawer, first screen, navigation, back
 * handling, launch intents, settings result and rating prompt. Each test starts the activity
 * through AppStart.startSample with pairs keyed by AppPreferences names and an optional launch
 * intent. The controller is kept so that a later new intent reaches the same activity. Helper
 * extensions read the fragment in frame_container, judge the drawer by its overlay, click the
 * toolbar's navigation button and take the next started activity from the shadow's queue. Offline
 * cases clear the connectivity shadow's active network before the action under test.
 */
package com.taltator.flitrack.vts.main

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.Group
import com.taltator.flitrack.vts.main.AppStart.Companion.idle
import com.taltator.flitrack.vts.reports.AlertReport
import com.taltator.ingeniostrack.vts.R
import announcement.AnnouncementFragment
import fragments.HomeFragment
import fragments.VehicleStatusFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import travelsummary.TravelSummaryFragment
import utils.AppPreferences
import utils.Constants
import vehicleexpiry.VehicleExpiryFragment
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set by every start call, so after several starts in one test it belongs to the last activity
     * started; the launch test's newIntent relies on this.
     */
    private lateinit var controller: ActivityController<MainActivity>

    private fun start(vararg session: Pair<String, String>, intent: Intent? = null): MainActivity {
        controller = AppStart.startSample(*session, intent = intent)
        return controller.get()
    }

    /**
     * Clears the active network in the ConnectivityManager shadow; the tests then expect the
     * no_internet toast instead of navigation or a launch.
     */
    private fun goOffline() = shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

    /**
     * Null when nothing is in frame_container, as when no screen is enabled.
     */
    private fun MainActivity.shown() = supportFragmentManager.findFragmentById(R.id.frame_container)

    /**
     * The drawer counts as open while the dashboard overlay is visible, not by asking the sliding
     * menu.
     */
    private fun MainActivity.drawerOpen() = binding.viewDashboardOverlay.visibility == View.VISIBLE

    private fun MainActivity.tapDrawer(title: String) = AppStart.tapDrawer(this, title)

    private fun MainActivity.tapToolbarIcon() {
        // Clicks the first ImageButton among the toolbar's children, which is where Toolbar puts
        // its navigation icon; first() throws if there is none.
        val toolbar = binding.includeToolbar.toolbar
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        idle()
    }

    /**
     * Robolectric's nextStartedActivity removes the intent it returns, so each call sees the
     * activity started after the previous call, or null.
     */
    private fun MainActivity.nextStarted() = shadowOf(this).nextStartedActivity?.component?.className

    @Test
    fun startFillsDrawerFromEnabledIdsAndShowsFirstEnabledScreen() {
        // An empty home screen leaves the first screen to the enabled ids, and here that is live
        // tracking; the three ids must also be what Constants reports as enabled.
        val activity = start(AppPreferences.ALLOWED_SCREENS to "1217,1780,1228", AppPreferences.HOME_SCREEN to "")
        assertEquals(
            listOf("Live tracking", "Travel summary", "Distance summary", "Announcement", "Vehicle expiry", "Settings", "Privacy policy"),
            AppStart.drawerTitles(activity)
        )
        assertEquals(Constants.LIVE_TRACKING, activity.shown()!!.tag)
        assertTrue(activity.shown() is HomeFragment)
        assertEquals(setOf("1217", "1780", "1228"), Constants.enabledIds().toSet())
        assertEquals("demo", activity.findViewById<android.widget.TextView>(R.id.tvUserName)!!.text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<Group>(R.id.groupChangePass)!!.visibility)
        assertTrue(activity.supportActionBar != null)
    }

    @Test
    fun listDrawerWithLiveTrackingLastAndNoReportsStillEndsWithSettingsPrivacyAndLogOut() {
        val activity = start()
        Constants.saveEnabledIds(arrayListOf("1780"))
        // buildDrawerTitlesList is private, so it is looked up as a declared method and made
        // accessible; with only 1780 enabled, its array must still end with settings, privacy
        // policy and log out.
        val build = MainActivity::class.java.getDeclaredMethod("buildDrawerTitlesList").apply { isAccessible = true }
        assertEquals(listOf("Live tracking", "Settings", "Privacy policy", "Log out"), (build.invoke(activity) as Array<*>).toList())
    }

    @Test
    fun firstScreenIsTheSavedHomeScreen() {
        // A saved home screen of 1217 must open travel summary as the first screen.
        val activity = start(AppPreferences.HOME_SCREEN to "1217")
        assertTrue(activity.shown() is TravelSummaryFragment)
    }

    @Test
    fun expiryLogLaunchOpensVehicleExpiryWithScreenIdZero() {
        // A launch with isOpenExpiryLogReport must open vehicle expiry and pass screen id "0" in
        // the fragment's arguments.
        val intent = Intent(app, MainActivity::class.java).putExtra("isOpenExpiryLogReport", true)
        val shown = start(intent = intent).shown()
        assertTrue(shown is VehicleExpiryFragment)
        assertEquals("0", shown!!.requireArguments().getString(Constants.screenIdKey()))
    }

    @Test
    fun nothingEnabledShowsWelcomeAndPlainUserHasNoChangePassword() {
        // With no allowed screens the frame stays empty and the welcome text shows; a plain user
        // must also not see the change-password group.
        val activity = start(AppPreferences.ALLOWED_SCREENS to "", AppPreferences.PLAIN_USER to "true")
        assertNull(activity.shown())
        assertEquals(View.VISIBLE, activity.binding.tvWelcome.visibility)
        assertEquals(app.getString(R.string.welcome), activity.binding.tvWelcome.text.toString())
        assertEquals(View.GONE, activity.findViewById<Group>(R.id.groupChangePass)!!.visibility)
    }

    @Test
    fun drawerTapOpensFragmentOrActivityScreenAndCloses() {
        val activity = start()
        activity.tapToolbarIcon()
        assertTrue(activity.drawerOpen())
        activity.tapDrawer("Travel summary")
        assertTrue(activity.shown() is TravelSummaryFragment)
        assertEquals(Constants.TRAVEL_SUMMARY, activity.shown()!!.tag)
        assertFalse(activity.drawerOpen())
        assertEquals("16", AppPreferences(app).navMode())
        // Alert, privacy policy and distance summary open activities rather than fragments, and
        // each check takes the intent started by the tap just before it.
        activity.tapDrawer("Alert")
        assertEquals(AlertReport::class.java.name, activity.nextStarted())
        activity.tapDrawer("Privacy policy")
        assertEquals(PrivacyPolicy::class.java.name, activity.nextStarted())
        activity.tapDrawer("Distance summary")
        assertEquals(DistanceSummary::class.java.name, activity.nextStarted())
    }

    @Test
    fun machineSummaryOpensItsActivityAndTagsWithoutAScreenLeaveTheShownOne() {
        val activity = start()
        val shown = activity.shown()
        // MACHINE_SUMMARY starts an activity and adds no fragment under its tag; SUPPORT and
        // SYSTEM_LOG must not change the frame either.
        activity.navigateTo(Constants.MACHINE_SUMMARY, null, false)
        idle()
        assertEquals(MachineSummary::class.java.name, activity.nextStarted())
        assertSame(shown, activity.shown())
        assertNull(activity.supportFragmentManager.findFragmentByTag(Constants.MACHINE_SUMMARY))
        activity.navigateTo(Constants.SUPPORT, null, false)
        activity.navigateTo(Constants.SYSTEM_LOG, null, false)
        idle()
        assertSame(shown, activity.shown())
    }

    @Test
    fun drawerTapOfflineShowsNoInternetAndStays() {
        val activity = start()
        val shown = activity.shown()
        goOffline()
        activity.tapToolbarIcon()
        // Offline, a drawer tap must close the drawer and toast no_internet while the current
        // fragment stays.
        activity.tapDrawer("Travel summary")
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast())
        assertSame(shown, activity.shown())
        assertFalse(activity.drawerOpen())
    }

    @Test
    fun navigateToReusesAnAddedScreenByTag() {
        val activity = start()
        activity.navigateTo(Constants.TRAVEL_SUMMARY, null, false)
        idle()
        val travel = activity.shown()
        // A second navigateTo for travel summary finds the added fragment by its tag and keeps the
        // same instance.
        activity.navigateTo(Constants.TRAVEL_SUMMARY, null, false)
        idle()
        assertSame(travel, activity.shown())
        activity.navigateTo(Constants.VEHICLE_STATUS, null, false)
        idle()
        val status = activity.shown()
        assertTrue(status is VehicleStatusFragment)
        // Vehicle status is not reused: navigating to it again must show a new instance.
        activity.navigateTo(Constants.VEHICLE_STATUS, null, false)
        idle()
        assertNotSame(status, activity.shown())
    }

    @Test
    fun backClosesDrawerPopsBackStackThenWarnsBeforeExit() {
        val activity = start()
        activity.tapToolbarIcon()
        // Back order traced: an open drawer only closes; after navigating with true, back pops to
        // live tracking; on the first screen the first back toasts back_again_exit, a back more
        // than 2001 ms later warns again, and one right after that finishes.
        activity.onBackPressed()
        assertFalse(activity.drawerOpen())
        activity.navigateTo(Constants.TRAVEL_SUMMARY, null, true)
        idle()
        activity.onBackPressed()
        idle()
        assertTrue(activity.shown() is HomeFragment)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertEquals(app.getString(R.string.back_again_exit), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // Waiting 2001 ms lets the exit warning lapse, so the next press counts as a first press
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2001))
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun toolbarIconIsBackInBackButtonModeAndOverlayClosesDrawer() {
        val activity = start()
        activity.tapToolbarIcon()
        activity.binding.viewDashboardOverlay.performClick()
        assertFalse(activity.drawerOpen())
        // In back-button mode the toolbar icon acts as back, so the drawer stays shut and, with
        // nothing to pop, the exit warning appears.
        activity.setBackButtonMode(true)
        activity.tapToolbarIcon()
        assertFalse(activity.drawerOpen())
        assertEquals(app.getString(R.string.back_again_exit), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun launchIntentsOpenAlertsAnnouncementOrFinishOffline() {
        // A launch from the notification bar must start AlertReport straight away.
        val alerts = start(intent = Intent(app, MainActivity::class.java).putExtra("openFromNotificationBar", true))
        assertEquals(AlertReport::class.java.name, alerts.nextStarted())

        // The drawer is opened first so that the announcement intent can be seen to close it;
        // newIntent goes to the alerts activity, which is still the controller's.
        alerts.tapToolbarIcon()
        controller.newIntent(Intent().putExtra(Constants.EXTRA_OPEN_ANNOUNCEMENT, true))
        idle()
        assertTrue(alerts.shown() is AnnouncementFragment)
        assertFalse(alerts.drawerOpen())

        val announced = start(intent = Intent(app, MainActivity::class.java).putExtra(Constants.EXTRA_OPEN_ANNOUNCEMENT, true))
        assertTrue(announced.shown() is AnnouncementFragment)

        goOffline()
        // Offline, a notification-bar launch must toast no_internet and finish.
        val offline = start(intent = Intent(app, MainActivity::class.java).putExtra("openFromNotificationBar", true))
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast())
        assertTrue(offline.isFinishing)
    }

    @Test
    fun settingsResultOkRebuildsLiveTracking() {
        val activity = start()
        val live = activity.shown()
        // Settings is an activity, and an OK result from it must replace live tracking with a new
        // HomeFragment instance.
        activity.tapDrawer("Settings")
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(SettingActivity::class.java.name, settings.component!!.className)
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, Intent())
        idle()
        assertTrue(activity.shown() is HomeFragment)
        assertNotSame(live, activity.shown())
    }

    @Test
    fun launchesAreCountedAndTheTenthAsksOnceForARating() {
        // Launch count trace: a saved 8 becomes 9 with no prompt; a saved 9 becomes 10 and shows
        // the rating dialog, whose positive button opens the store page by ACTION_VIEW; a saved 10
        // shows no prompt.
        start(AppPreferences.LAUNCH_COUNT to "8")
        assertEquals(9, AppPreferences(app).launchCount())
        assertNull(ShadowDialog.getLatestDialog())
        val activity = start(AppPreferences.LAUNCH_COUNT to "9")
        val rating = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(rating.isShowing)
        rating.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertTrue(store.dataString!!.endsWith("id=com.taltator.ingeniostrack.vts"))
        // Forgets the rating dialog, so the last null check is about the third start only.
        ShadowDialog.reset()
        start(AppPreferences.LAUNCH_COUNT to "10")
        assertNull(ShadowDialog.getLatestDialog())
    }
}
