/*
 * Wraps one private SharedPreferences file, named by NAME, behind typed getters and setters keyed
 * by the companion's constants. When a key is unset, getters fall back to null, false, 0, an empty
 * string or set, "en" or "[]". Setters write with apply, so reads see the change at once while it
 * reaches disk in the background. clearSession removes only the session keys.
 */
package utils

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's settings and the signed-in user's session, kept in SharedPreferences.
 */
class AppPreferences(context: Context) {
    /**
     * The application context is used, so an instance made from an activity does not hold that
     * activity. Every instance shares the same file.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    companion object {
        const val NAME = "app_prefs"
        const val USER_ID = "userId"
        const val USER_NAME = "userName"
        const val ACCOUNT_ID = "accountId"
        const val SESSION_ID = "sessionId"
        const val TOKEN = "token"
        const val ALLOWED_SCREENS = "allowedScreens"
        const val PLAIN_USER = "isPlainUser"
        const val VENDOR_TYPE = "vendorType"
        const val HOME_SCREEN = "homeScreenId"
        const val DRAWER_ITEMS = "drawerItems"
        const val PASSWORD = "password"
        const val GEOFENCES = "geofences"
        const val LAST_SCREEN = "lastScreen"
        const val OPEN_SCREEN = "openScreen"
        const val NAV_MODE = "navMode"
        const val LANGUAGE = "languageCode"
        const val LAUNCH_COUNT = "launchCount"
        const val RATING_ASKED = "ratingAsked"
        const val BASE_URL = "baseUrl"

        /** What clearSession removes: the signed-in user's data. */
        private val SESSION_KEYS = listOf(
            USER_ID, USER_NAME, ACCOUNT_ID, SESSION_ID, TOKEN, ALLOWED_SCREENS, PLAIN_USER,
            VENDOR_TYPE, HOME_SCREEN, DRAWER_ITEMS, PASSWORD, GEOFENCES, LAST_SCREEN, OPEN_SCREEN, NAV_MODE
        )
    }

    fun userId(): String? = prefs.getString(USER_ID, null)
    fun userName(): String? = prefs.getString(USER_NAME, null)
    fun accountId(): String? = prefs.getString(ACCOUNT_ID, null)
    fun sessionId(): String? = prefs.getString(SESSION_ID, null)
    fun token(): String? = prefs.getString(TOKEN, null)

    /** The ids of the screens this user may open. */
    fun allowedScreens(): Set<String> = prefs.getStringSet(ALLOWED_SCREENS, null) ?: emptySet()

    fun isPlainUser(): Boolean = prefs.getBoolean(PLAIN_USER, false)
    fun vendorType(): Int = prefs.getInt(VENDOR_TYPE, 0)

    /**
     * An unset value, or a stored null, reads as an empty string and never as null.
     */
    fun homeScreenId(): String = prefs.getString(HOME_SCREEN, "") ?: ""
    fun setHomeScreen(id: String) = prefs.edit().putString(HOME_SCREEN, id).apply()

    /** The drawer items saved as JSON, "[]" until something saves them. */
    fun savedDrawerItems(): String = prefs.getString(DRAWER_ITEMS, "[]") ?: "[]"

    fun savePassword(password: String) = prefs.edit().putString(PASSWORD, password).apply()
    fun saveGeofences(json: String) = prefs.edit().putString(GEOFENCES, json).apply()
    fun setLastScreen(screen: String) = prefs.edit().putString(LAST_SCREEN, screen).apply()
    fun clearOpenScreen() = prefs.edit().remove(OPEN_SCREEN).apply()

    fun navMode(): String = prefs.getString(NAV_MODE, "") ?: ""
    fun setNavMode(mode: String) = prefs.edit().putString(NAV_MODE, mode).apply()

    fun languageCode(): String = prefs.getString(LANGUAGE, "en") ?: "en"
    fun setLanguageCode(code: String) = prefs.edit().putString(LANGUAGE, code).apply()

    /**
     * The read and the write are separate calls, so incrementing the count means a read followed
     * by a write, as PasswordUtils.initialize does.
     */
    fun launchCount(): Int = prefs.getInt(LAUNCH_COUNT, 0)
    fun setLaunchCount(count: Int) = prefs.edit().putInt(LAUNCH_COUNT, count).apply()

    fun ratingAsked(): Boolean = prefs.getBoolean(RATING_ASKED, false)
    /**
     * This only ever writes true, and clearSession leaves the flag in place.
     */
    fun setRatingAsked() = prefs.edit().putBoolean(RATING_ASKED, true).apply()

    /** The tracking server's base URL, a setting that points at this machine. */
    fun baseUrl(default: String): String = prefs.getString(BASE_URL, default) ?: default

    /**
     * All removals go through one editor and are applied once, so readers see the whole session
     * gone together. Keys outside SESSION_KEYS survive: LANGUAGE, LAUNCH_COUNT, RATING_ASKED and
     * BASE_URL.
     */
    fun clearSession() {
        val editor = prefs.edit()
        SESSION_KEYS.forEach { editor.remove(it) }
        editor.apply()
    }
}
