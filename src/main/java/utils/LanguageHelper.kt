/*
 * update changes the process default Locale and the resource configuration of the passed context,
 * then saves the code to AppPreferences. Text already set on views is not changed by it.
 */
package utils

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

class LanguageHelper {
    /** Applies the language to the app's resources and keeps it as the chosen language. */
    fun update(context: Context, languageCode: String) {
        val locale = Locale(languageCode)
        Locale.setDefault(locale)
        val resources = context.resources
        val config = Configuration(resources.configuration)
        config.setLocale(locale)
        resources.updateConfiguration(config, resources.displayMetrics)
        AppPreferences(context).setLanguageCode(languageCode)
    }
}
