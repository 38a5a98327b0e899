/*
 * Builds the Retrofit client lazily and reuses it while both the base URL from AppPreferences and
 * the cache directory stay the same. Every call to api reads the setting again, so a newly saved
 * base URL takes effect on the next call. That rebuild also creates a new 10 MiB disk cache, and
 * clearCache empties whichever cache was made last.
 */
package network

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.taltator.ingeniostrack.vts.R
import okhttp3.Cache
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import utils.AppPreferences
import java.io.File
import java.io.IOException

/**
 * Holds the client of the tracking server's API. The base URL is a setting (AppPreferences
 * baseUrl, by default R.string.base_url); the client is built again when it changes.
 */
object SessionManager {
    private const val CACHE_SIZE = 10L * 1024 * 1024
    private var cache: Cache? = null
    private var client: ApiInterface? = null
    private var clientKey: String? = null

    @JvmStatic
    fun api(context: Context): ApiInterface {
        val baseUrl = AppPreferences(context).baseUrl(context.getString(R.string.base_url))
        val cacheDir = File(context.cacheDir, "http")
        // The two values are joined with "|"; a change in either makes the key differ from
        // clientKey and forces a rebuild.
        val key = "$baseUrl|$cacheDir"
        if (client == null || key != clientKey) {
            cache = Cache(cacheDir, CACHE_SIZE)
            val main = Handler(Looper.getMainLooper())
            client = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(OkHttpClient.Builder().cache(cache).build())
                .callbackExecutor { main.post(it) }
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(ApiInterface::class.java)
            clientKey = key
        }
        return client!!
    }

    /** Empties the HTTP cache, so the next answers come from the server. */
    @JvmStatic
    fun clearCache() {
        try {
            cache?.evictAll()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
