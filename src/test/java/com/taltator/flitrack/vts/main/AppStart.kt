/*
 * Drives MainActivity under Robolectric. The companion writes a session into the same
 * SharedPreferences file that AppPreferences reads, builds the activity, and then runs the paused
 * main looper so posted work executes. Helpers read the drawer through its DrawerAdapter, tap
 * rows, fill dialogs and describe the screen. start points BASE_URL at a running TrackingServer,
 * launches, and waits for the first loads. It then runs each step and prints the screen, any new
 * toast and each new server action.
 */
package com.taltator.flitrack.vts.main

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import adapters.DrawerAdapter
import com.google.firebase.FirebaseApp
import com.taltator.ingeniostrack.vts.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import trackingserver.TrackingServer
import utils.AppPreferences
import java.io.FileReader
import java.util.Properties

/**
 * Starts the app under Robolectric as a user opens it, signed in with the session in the file
 * that -Dsession names, against the tracking server's stand-in, and prints what the screen
 * shows; then runs the steps that -Dactions lists. Run by the README's start command; the
 * normal test run leaves it out. Its companion drives the app for the tests too.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    companion object {
        const val SAMPLE_SESSION = "src/test/resources/sample-session.properties"
        const val SERVER_DATA = "stubs/trackingserver/users.json"
        /**
         * These keys are stored as Int because AppPreferences reads them with getInt; a stored
         * string would throw ClassCastException on read.
         */
        private val INTS = setOf(AppPreferences.VENDOR_TYPE, AppPreferences.LAUNCH_COUNT)

        fun readSession(path: String) = Properties().apply { FileReader(path).use { load(it) } }

        /** Writes the session into the app's prefs, as the login screen leaves it. */
        fun writeSession(context: Context, session: Properties) {
            val editor = context.getSharedPreferences(AppPreferences.NAME, Context.MODE_PRIVATE).edit()
            for (key in session.stringPropertyNames()) {
                val value = session.getProperty(key).trim()
                when (key) {
                    // A comma list such as "1475,1212" becomes the set {1475, 1212}. Empty parts
                    // from ",," or a trailing comma are dropped.
                    AppPreferences.ALLOWED_SCREENS -> editor.putStringSet(key, value.split(",").filter { it.isNotBlank() }.toSet())
                    AppPreferences.PLAIN_USER -> editor.putBoolean(key, value.toBoolean())
                    in INTS -> editor.putInt(key, value.toInt())
                    else -> editor.putString(key, value)
                }
            }
            // commit writes synchronously, so the activity built next reads the full session.
            editor.commit()
        }

        fun saved(context: Context, key: String): String? =
            context.getSharedPreferences(AppPreferences.NAME, Context.MODE_PRIVATE).getString(key, null)

        fun launch(session: Properties, intent: Intent? = null): ActivityController<MainActivity> {
            writeSession(RuntimeEnvironment.getApplication(), session)
            // setup runs create, start, post-create, resume and visible, so the activity is on
            // screen when this returns.
            val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
            // Runs the work that onCreate and onResume posted, which the paused main looper does
            // not run by itself.
            idle()
            return controller
        }

        /** Signs the sample user in, with the given session values changed, and opens the app; saved drawer items keep the geofence fetch out unless given. */
        fun startSample(vararg session: Pair<String, String>, intent: Intent? = null): ActivityController<MainActivity> {
            val values = readSession(SAMPLE_SESSION)
            // This is set before the overrides, so a DRAWER_ITEMS pair passed in replaces it.
            values.setProperty(AppPreferences.DRAWER_ITEMS, "[\"saved\"]")
            session.forEach { (key, value) -> values.setProperty(key, value) }
            return launch(values, intent)
        }

        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /** Runs the main looper until the condition holds, while answers arrive from other threads. */
        fun awaitMain(condition: () -> Boolean): Boolean {
            // Runs up to 250 rounds with a 20 ms sleep each, roughly five seconds plus idle time,
            // then returns false. start ignores the result.
            repeat(250) {
                idle()
                if (condition()) return true
                // The sleep lets OkHttp's threads finish; their callbacks are then posted to the
                // main looper, and the next idle runs them.
                Thread.sleep(20)
            }
            return false
        }

        fun drawerTitles(activity: MainActivity): List<String?> {
            val adapter = activity.findViewById<RecyclerView>(R.id.rv_drawer)!!.adapter as DrawerAdapter
            return (0 until adapter.itemCount).map { adapter.getItemTitle(it) }
        }

        fun tapDrawer(activity: MainActivity, title: String) {
            val recycler = activity.findViewById<RecyclerView>(R.id.rv_drawer)!!
            // Forces a measure and a 1000 by 5000 layout so the RecyclerView binds rows and
            // findViewHolderForAdapterPosition can return one.
            recycler.measure(0, 0)
            recycler.layout(0, 0, 1000, 5000)
            // An unknown title gives -1, no holder is found, and the !! below throws
            // NullPointerException.
            val position = drawerTitles(activity).indexOf(title)
            recycler.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
            idle()
        }

        /** Fills and submits the change-password dialog that the drawer's link opens. */
        fun changePassword(activity: MainActivity, old: String, new: String, retype: String) {
            activity.findViewById<View>(R.id.tvChangePass)!!.performClick()
            val dialog = ShadowDialog.getLatestDialog()
            dialog.findViewById<EditText>(R.id.txtOldPass).setText(old)
            dialog.findViewById<EditText>(R.id.txtNewPass).setText(new)
            dialog.findViewById<EditText>(R.id.reyTypeNewPass).setText(retype)
            dialog.findViewById<View>(R.id.btnSubmit).performClick()
        }

        /** The drawer's log-out link, then the dialog's confirm button. */
        fun logOut(activity: MainActivity) {
            activity.findViewById<View>(R.id.txtLogout)!!.performClick()
            ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btnApply)?.performClick()
        }

        /** What the screen shows: the fragment in frame_container, an opened activity, or the welcome text. */
        fun describeScreen(activity: MainActivity): String {
            // nextStartedActivity consumes the intent it returns, so each started activity is
            // reported once and later calls see the next one or null.
            val opened = shadowOf(activity).nextStartedActivity?.component?.className
            val fragment = activity.supportFragmentManager.findFragmentById(R.id.frame_container)
            val welcome = activity.binding.tvWelcome
            // Order matters: a started activity wins over the fragment, and the welcome text
            // counts only when no fragment is present.
            return when {
                opened != null -> "activity: $opened"
                fragment != null -> "screen: ${fragment.tag} (${fragment.javaClass.name})"
                welcome.visibility == View.VISIBLE -> "welcome: ${welcome.text}"
                else -> "nothing"
            }
        }
    }

    @Test
    fun start() {
        val session = readSession(System.getProperty("session") ?: error("name the session file: -Dsession=<file>"))
        val server = TrackingServer(System.getProperty("server.data", SERVER_DATA)).start()
        // This overrides any base URL in the file, so SessionManager builds its client against the
        // local server.
        session.setProperty(AppPreferences.BASE_URL, server.baseUrl)
        // on a device Firebase's init provider does this as the app starts; Robolectric runs no providers
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication())
        val activity = launch(session).get()
        // Waits for either sign that the first loads finished; if neither comes within the limit,
        // printing goes ahead anyway.
        awaitMain { AppPreferences(activity).savedDrawerItems() != "[]" || saved(activity, AppPreferences.GEOFENCES) != null }
        println("drawer:")
        drawerTitles(activity).forEach { println("  $it") }
        println(describeScreen(activity))
        println("geofences: ${saved(activity, AppPreferences.GEOFENCES)}")
        // Steps are split on ";" and trimmed, and empty ones are skipped; for example, "tap Alert;
        // back" gives two steps.
        for (step in System.getProperty("actions", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
            val words = step.split(" ")
            val toasts = ShadowToast.shownToastCount()
            val requests = server.requests.size
            when (words[0]) {
                "tap" -> tapDrawer(activity, step.removePrefix("tap").trim())
                "back" -> activity.onBackPressed()
                "password" -> changePassword(activity, words[1], words[2], words.getOrElse(3) { words[2] })
                "logout" -> logOut(activity)
                else -> error("unknown step: $step (tap <title>, back, password <old> <new> [<retype>], logout)")
            }
            // Answers to password and logout arrive on other threads, so the loop waits for their
            // toast or server request before describing the screen.
            if (words[0] == "password") awaitMain { ShadowToast.shownToastCount() > toasts }
            if (words[0] == "logout") awaitMain { server.requests.size > requests }
            println("> $step")
            println(describeScreen(activity))
            if (ShadowToast.shownToastCount() > toasts) println("message: ${ShadowToast.getTextOfLatestToast()}")
            server.requests.drop(requests).forEach { println("server got: ${it["action"]}") }
        }
        server.stop()
    }
}
