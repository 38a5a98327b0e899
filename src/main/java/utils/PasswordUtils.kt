/*
 * Groups small helpers for an activity: counting launches, a one-time rating prompt, a check for
 * spaces, saving the password field, and choosing the server's localized message by language. All
 * state goes through AppPreferences. Every helper except initialize is static, so Java callers
 * need no instance.
 */
package utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.taltator.ingeniostrack.vts.BuildConfig
import com.taltator.ingeniostrack.vts.R

class PasswordUtils(private val activity: Activity) {
    /** Counts this launch. */
    fun initialize() {
        val prefs = AppPreferences(activity)
        prefs.setLaunchCount(prefs.launchCount() + 1)
    }

    companion object {
        /** Asks once to rate the app; the positive button opens its store page. */
        @JvmStatic
        fun showRatingIfNeeded(activity: Activity) {
            val prefs = AppPreferences(activity)
            // The flag is saved before the dialog appears, so the prompt is not shown again even
            // if the user dismisses it or the activity ends.
            if (prefs.ratingAsked()) return
            prefs.setRatingAsked()
            AlertDialog.Builder(activity)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now) { _, _ ->
                    activity.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.store_page) + BuildConfig.APPLICATION_ID))
                    )
                }
                .setNegativeButton(R.string.later, null)
                .show()
        }

        /**
         * True for an ordinary space anywhere, as in "ab c"; tabs and other whitespace do not
         * count.
         */
        @JvmStatic
        fun containsSpaces(field: EditText): Boolean = field.text.toString().contains(" ")

        /** Keeps the field's text as the user's saved password. */
        @JvmStatic
        fun savePassword(context: Context, field: EditText) =
            AppPreferences(context).savePassword(field.text.toString())

        /** The server's localized message is shown for any language but English. */
        @JvmStatic
        fun shouldUseLocalized(language: String): Boolean = !language.equals("en", ignoreCase = true)
    }
}
