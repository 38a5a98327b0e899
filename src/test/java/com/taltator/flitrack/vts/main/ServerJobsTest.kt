/*
 * Runs MainActivity's change password, log out and geofence jobs against a TrackingServer on a
 * local port. The server is built fresh from AppStart's sample data before each test and stopped
 * after it. Its URL is saved as the session's base URL, so the app's requests reach it. Its
 * recorded request forms and user records let tests check what was sent and what changed. Results
 * that come from other threads are awaited with AppStart's awaitMain, and the absence of requests
 * is checked either after a fixed wait or on paths that must stop before sending.
 */
package com.taltator.flitrack.vts.main

import android.app.Notification
import android.app.NotificationManager
import android.net.ConnectivityManager
import com.google.gson.JsonParser
import com.taltator.flitrack.vts.main.AppStart.Companion.awaitMain
import com.taltator.flitrack.vts.main.AppStart.Companion.changePassword
import com.taltator.flitrack.vts.main.AppStart.Companion.saved
import com.taltator.ingeniostrack.vts.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import trackingserver.TrackingServer
import utils.AppPreferences

/** Change password, log out and geofences, through MainActivity against the tracking server's stand-in. */
@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var server: TrackingServer

    @Before
    fun startServer() {
        server = TrackingServer(AppStart.SERVER_DATA).start()
    }

    @After
    fun stopServer() = server.stop()

    private fun start(vararg session: Pair<String, String>) =
        AppStart.startSample(AppPreferences.BASE_URL to server.baseUrl, *session).get()

    /**
     * Any toast already shown ends the wait, so tests reset ShadowToast before awaiting a second
     * one.
     */
    private fun MainActivity.awaitToast(): String? {
        awaitMain { ShadowToast.shownToastCount() > 0 }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun changePasswordAcceptedClearsSessionAndOpensLogin() {
        val activity = start()
        // Sample user 1001 has secret1 as its current password; success must change it on the
        // server, clear the saved user id, finish and open login.
        changePassword(activity, "secret1", "newpass1", "newpass1")
        assertEquals(app.getString(R.string.password_change_successfully), activity.awaitToast())
        assertEquals("newpass1", server.user("1001").password)
        assertNull(AppPreferences(app).userId())
        assertTrue(activity.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun changePasswordRefusedShowsServerMessageLocalizedForOtherLanguages() {
        val english = start()
        changePassword(english, "wrong", "newpass1", "newpass1")
        assertEquals("The old password is wrong", english.awaitToast())
        assertEquals("secret1", server.user("1001").password)
        assertFalse(english.isFinishing)

        ShadowToast.reset()
        // User 1002 has its own token and, judging by the French text expected, a language other
        // than English, so the refusal must show the server's localized message.
        val french = start("userId" to "1002", "token" to "t-1002")
        changePassword(french, "wrong", "newpass1", "newpass1")
        assertEquals("L'ancien mot de passe est incorrect", french.awaitToast())
    }

    @Test
    fun changePasswordValidatesInOrderBeforeAnyRequest() {
        val activity = start()
        // Each case passes the checks before its own, so one message per rule proves the order:
        // old password blank, new empty, retype empty, mismatch, then a space; " " counts as no
        // old password.
        val cases = listOf(
            arrayOf(" ", "a", "a") to R.string.please_enter_old_password,
            arrayOf("old", "", "a") to R.string.please_enter_new_password,
            arrayOf("old", "a", "") to R.string.please_retype_new_password,
            arrayOf("old", "abc", "abd") to R.string.retype_password_doesn_match,
            arrayOf("old", "a b", "a b") to R.string.space_not_allowed_in_password
        )
        for ((fields, message) in cases) {
            changePassword(activity, fields[0], fields[1], fields[2])
            assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast())
        }
        // No case may reach the server.
        assertTrue(server.requests.isEmpty())
    }

    @Test
    fun changePasswordOfflineOrWithoutServerSaysSo() {
        val activity = start()
        val manager = app.getSystemService(ConnectivityManager::class.java)
        // Kept so that the network can be restored for the second half.
        val network = manager.activeNetworkInfo
        shadowOf(manager).setActiveNetworkInfo(null)
        changePassword(activity, "secret1", "newpass1", "newpass1")
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast())

        shadowOf(manager).setActiveNetworkInfo(network)
        // With the server stopped no request can arrive, so the list stays empty and the password
        // stays secret1 while the app shows its server error.
        server.stop()
        ShadowToast.reset()
        changePassword(activity, "secret1", "newpass1", "newpass1")
        assertEquals(app.getString(R.string.oops_something_wrong_server), activity.awaitToast())
        assertTrue(server.requests.isEmpty())
        assertEquals("secret1", server.user("1001").password)
    }

    @Test
    fun logOutEndsServerSessionClearsSessionAndOpensLogin() {
        val activity = start()
        val notifications = app.getSystemService(NotificationManager::class.java)
        // A posted notification that log out must clear.
        notifications.notify(1, Notification.Builder(app, "alerts").setSmallIcon(R.drawable.drawer_alert).build())
        AppStart.logOut(activity)
        // The wait is on the server's signedIn flag for the user; exactly one request, doLogout,
        // may be sent.
        assertTrue(awaitMain { !server.user("1001").signedIn })
        assertEquals("doLogout", server.requests.single()["action"])
        assertNull(AppPreferences(app).userId())
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
        assertTrue(activity.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun geofencesAreFetchedAndStoredOnlyWhenSavedDrawerItemsAreEmpty() {
        // An empty saved drawer item list makes the app fetch geofences, and the stored JSON keeps
        // the server's order and fields.
        val activity = start(AppPreferences.DRAWER_ITEMS to "[]")
        assertTrue(awaitMain { saved(activity, AppPreferences.GEOFENCES) != null })
        val stored = JsonParser.parseString(saved(activity, AppPreferences.GEOFENCES)).asJsonArray
        assertEquals(listOf("Depot", "Harbour"), stored.map { it.asJsonObject["name"].asString })
        assertEquals(250.0, stored[0].asJsonObject["radius"].asDouble, 0.0)

        server.requests.clear()
        AppPreferences(app).clearSession()
        start()
        // A fixed wait: after the session is cleared, a new start must send no request within 300
        // ms.
        Thread.sleep(300)
        assertTrue(server.requests.isEmpty())
    }
}
