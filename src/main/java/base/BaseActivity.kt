/*
 * A base for screens built on view binding. The subclass passes its binding's inflate function,
 * and onCreate inflates it and sets its root as content; only after that can binding be read. The
 * other members are helpers read on demand. prefs is built once on first use, while api asks
 * SessionManager on every read, so a changed base URL is picked up. A single lazily made dialog
 * serves as the progress indicator.
 */
package base

import android.app.Dialog
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.viewbinding.ViewBinding
import com.taltator.ingeniostrack.vts.R
import network.ApiInterface
import network.SessionManager
import utils.AppPreferences

/**
 * Inflates the screen's view binding and gives screens the prefs, the API, the connection
 * state, messages, one progress indicator and activity starts.
 */
abstract class BaseActivity<VB : ViewBinding>(private val inflate: (LayoutInflater) -> VB) : AppCompatActivity() {
    lateinit var binding: VB
        private set
    val prefs: AppPreferences by lazy { AppPreferences(this) }
    val api: ApiInterface
        get() = SessionManager.api(this)

    @Suppress("DEPRECATION")
    val isOnline: Boolean
        get() {
            val manager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            return manager.activeNetworkInfo?.isConnected == true
        }

    /**
     * The dialog is not cancelable, so only showLoading(false) or hideProgress removes it. The
     * isShowing checks make repeated show or hide calls harmless.
     */
    private val progress: Dialog by lazy {
        Dialog(this).apply {
            setContentView(ProgressBar(context))
            setCancelable(false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before anything reads binding; as a lateinit property it throws if read
        // earlier.
        binding = inflate(layoutInflater)
        setContentView(binding.root)
    }

    fun showMessage(message: String?) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    fun showLoading(show: Boolean) {
        if (show) {
            if (!progress.isShowing) progress.show()
        } else if (progress.isShowing) {
            progress.dismiss()
        }
    }

    fun hideProgress() = showLoading(false)

    fun handleOffline() = showMessage(getString(R.string.no_internet))

    fun openActivity(cls: Class<*>) = startActivity(Intent(this, cls))

    /** Makes the layout's toolbar the action bar. */
    fun setupToolbar() {
        findViewById<Toolbar>(R.id.toolbar)?.let { setSupportActionBar(it) }
    }

    open fun setupViews() {}

    open fun setupObservers() {}
}
