package com.taltator.flitrack.vts.main

import android.content.Context
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import adapters.DrawerAdapter
import com.taltator.ingeniostrack.vts.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import utils.AppPreferences
import java.io.FileReader
import java.util.Properties

/**
 * Starts the app under Robolectric as a user opens it, signed in with the session in the file
 * that -Dsession names, and prints what the screen shows. Run by the README's start command;
 * the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    companion object {
        private val INTS = setOf(AppPreferences.VENDOR_TYPE, AppPreferences.LAUNCH_COUNT)

        fun readSession(path: String) = Properties().apply { FileReader(path).use { load(it) } }

        /** Writes the session into the app's prefs, as the login screen leaves it. */
        fun writeSession(context: Context, session: Properties) {
            val editor = context.getSharedPreferences(AppPreferences.NAME, Context.MODE_PRIVATE).edit()
            for (key in session.stringPropertyNames()) {
                val value = session.getProperty(key).trim()
                when (key) {
                    AppPreferences.ALLOWED_SCREENS -> editor.putStringSet(key, value.split(",").filter { it.isNotBlank() }.toSet())
                    AppPreferences.PLAIN_USER -> editor.putBoolean(key, value.toBoolean())
                    in INTS -> editor.putInt(key, value.toInt())
                    else -> editor.putString(key, value)
                }
            }
            editor.commit()
        }

        fun drawerTitles(activity: MainActivity): List<String?> {
            val adapter = activity.findViewById<RecyclerView>(R.id.rv_drawer)!!.adapter as DrawerAdapter
            return (0 until adapter.itemCount).map { adapter.getItemTitle(it) }
        }

        /** What the screen shows: the fragment in frame_container, an opened activity, or the welcome text. */
        fun describeScreen(activity: MainActivity): String {
            val opened = shadowOf(activity).peekNextStartedActivity()?.component?.className
            val fragment = activity.supportFragmentManager.findFragmentById(R.id.frame_container)
            val welcome = activity.binding.tvWelcome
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
        val path = System.getProperty("session") ?: error("name the session file: -Dsession=<file>")
        writeSession(RuntimeEnvironment.getApplication(), readSession(path))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("drawer:")
        drawerTitles(activity).forEach { println("  $it") }
        println(describeScreen(activity))
    }
}
