/*
 * Hosts the app's main screen: a sliding side menu of screen titles, and one frame container into
 * which navigateTo swaps report and tracking fragments or from which it starts separate
 * activities. onCreate runs setupNavigation, which builds the drawer, reads the launch intent's
 * flags, picks the first screen from the enabled screen ids stored in Constants, and starts the
 * geofence fetch, the Play in-app update check and the rating prompt. Drawer titles come from
 * per-build lists and are mapped back to screen tags by comparing them with localized strings, so
 * the title builders, getDrawerIcon and onDrawerItemClick must stay in step. Password change and
 * logout both end the session, reset the language to the system locale and restart at
 * LoginActivity. A language split that is not installed is downloaded on demand, and a flexibly
 * downloaded app update is offered for install from a snackbar.
 */
package com.taltator.flitrack.vts.main

import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.splitinstall.SplitInstallManager
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory
import com.google.android.play.core.splitinstall.SplitInstallRequest
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.GsonBuilder
import com.taltator.flitrack.vts.models.DrawerItem
import com.taltator.flitrack.vts.models.GeofenceDataBean
import com.taltator.flitrack.vts.reports.AlertReport
import com.taltator.ingeniostrack.vts.BuildConfig
import com.taltator.ingeniostrack.vts.R
import com.yarolegovich.slidingrootnav.SlideGravity
import com.yarolegovich.slidingrootnav.SlidingRootNav
import com.yarolegovich.slidingrootnav.SlidingRootNavBuilder
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import adapters.DrawerAdapter
import announcement.AnnouncementFragment
import base.BaseActivity
import databinding.ActivityMainBinding
import databinding.DialogChangePasswordBinding
import digitalport.DigitalPortFragment
import fragments.DefaultFragment
import fragments.DefaultGpsFragment
import fragments.GpsDeviceFragment
import fragments.HomeFragment
import fragments.NearbyVehiclesFragment
import fragments.PartnerDashboardFragment
import fragments.ReportsFragment
import fragments.SharedDashboardFragment
import fragments.Tenant05DashboardFragment
import fragments.Tenant11DashboardFragment
import fragments.Tenant12DashboardFragment
import fragments.Tenant13DashboardFragment
import fragments.Tenant17DashboardFragment
import fragments.Tenant18DashboardFragment
import fragments.Tenant19DashboardFragment
import fragments.Tenant97DashboardFragment
import fragments.Tenant98DashboardFragment
import fragments.VehicleStatusFragment
import fragments.WeaponTrackingFragment
import fuel.EstimateFuelFragment
import fuel.FuelSummaryFragment
import geofencetrip.GeofenceTripFragment
import network.ApiResponse
import network.ApiResult
import network.SessionManager
import observers.ApiCallback
import patrolman.PatrolManFragment
import railwayemployee.RailwayEmployeeFragment
import reportfragments.DailyTravelDetailFragment
import reportfragments.FuelGraphFragment
import reportfragments.RfIdReportFragment
import stoppage.StoppageSummaryFragment
import temperature.TemperatureReportFragment
import travelsummary.TravelSummaryFragment
import tripsummary.TripSummaryFragment
import utils.Constants
import utils.LanguageHelper
import utils.MainViewModel
import utils.PasswordUtils
import vehicleexpiry.VehicleExpiryFragment
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Collections
import java.util.LinkedHashSet
import java.util.Locale

class MainActivity : BaseActivity<ActivityMainBinding>(ActivityMainBinding::inflate), View.OnClickListener, DrawerAdapter.Listener, InstallStateUpdatedListener {
    /**
     * Created in setupNavigation through ViewModelProvider, so it is null until onCreate has run.
     * It keeps the same instance across recreation for this activity. Other classes can read it,
     * but only this class can assign it.
     */
    var viewModel: MainViewModel? = null
        private set
    /**
     * Assigned in setupNavigation before any navigateTo call. handleIntent and loadInitialFragment
     * both depend on that order, because reading this lateinit field before it is set throws.
     */
    private lateinit var fragmentManager: FragmentManager
    /**
     * Holds the fragment most recently created for the container, whether by navigateTo,
     * loadInitialFragment or the drawer's direct branches. It is only replaced by those paths, so
     * it can refer to a fragment that is no longer shown.
     */
    private lateinit var fragment: Fragment
    /**
     * Both this field and dialIntent are set only inside the dial click handler, which init
     * installs for the tenant01 and tenant02 flavors.
     */
    private var phoneNumber: String? = null
    private var dialIntent: Intent? = null
    private var disconnectDialog: AppCompatDialog? = null
    private var appUpdateManager: AppUpdateManager? = null
    private var drawerAdapter: DrawerAdapter? = null
    /**
     * The three launch flags are overwritten by every handleIntent call. Each defaults to false
     * when its extra is absent, so a plain launch clears any value left by an earlier intent.
     */
    private var openFromNotificationBar: Boolean = false
    private var openExpiryLogReport: Boolean = false
    private var openAnnouncement: Boolean = false
    /**
     * Holds a value from Constants.ALL_SCREEN_IDS_HASHTABLE, the title for a screen id.
     * loadInitialFragment passes it straight to navigateTo as the fragment tag.
     */
    private var screenId: String? = null
    /**
     * Set by the first back press on an empty back stack. A delayed task clears it 2000 ms later,
     * so exiting needs a second press inside that window.
     */
    private var backPressedOnce = false
    /**
     * Starts as "en" and is replaced by the language field of a change-password response.
     * PasswordUtils.shouldUseLocalized reads it to choose between a response's localized message
     * and its plain one.
     */
    private var language = "en"
    private lateinit var slidingRootNav: SlidingRootNav
    private var changePasswordDialog: AppCompatDialog? = null
    private lateinit var bindDialogChangePassword: DialogChangePasswordBinding
    /**
     * The tag of the last navigateTo call, recorded before that call decides what to show. It
     * stays set even when the tag opens an activity or matches no screen. settingsLauncher reads
     * it.
     */
    private var currentScreen: String? = null
    /**
     * When true, the toolbar navigation button acts as back. When false, it toggles the drawer.
     * setBackButtonMode keeps this flag and the toolbar icon in step.
     */
    private var backButtonMode = false
    private var disposable: Disposable? = null

    /**
     * Set only when onCreate finds the chosen language missing. The split-install listener reads
     * it to rebuild navigation after a failed or cancelled download.
     */
    private var languageInstallPending = false
    private lateinit var mSplitInstallManager: SplitInstallManager

    /**
     * Registered as a property initializer, so registration happens during construction, before
     * the activity is started, as the result API requires. Settings returning RESULT_OK while live
     * tracking is current sends navigateTo(LIVE_TRACKING) again. Because that fragment is already
     * added, navigateTo replaces it with a fresh HomeFragment, which reloads the screen under the
     * new settings.
     */
    private val settingsLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                if (currentScreen != null && currentScreen.equals(Constants.LIVE_TRACKING, ignoreCase = true)) {
                    navigateTo(Constants.LIVE_TRACKING, null, false)
                }
            }
        }

    companion object {
        /**
         * Points at the most recently created MainActivity, set early in onCreate. Reading it
         * before any instance has been created throws, because the property is lateinit. After
         * this activity is destroyed, the field still refers to it until a new instance takes its
         * place.
         */
        @SuppressLint("StaticFieldLeak")
        lateinit var instance: MainActivity
    }

    /**
     * Does nothing when no support action bar is set, because both calls use a safe call.
     */
    fun setSupportActionBarVisible(isVisible: Boolean) {
        if (isVisible) {
            supportActionBar?.show()
        } else {
            supportActionBar?.hide()
        }
    }

    /**
     * Keeps backButtonMode and the toolbar icon in agreement. The listener installed in init
     * decides from the flag alone, so changing only the icon would not change what a tap does.
     */
    fun setBackButtonMode(enable: Boolean) {
        backButtonMode = enable
        if (enable) {
            binding.includeToolbar.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        } else {
            binding.includeToolbar.toolbar.setNavigationIcon(R.drawable.ic_navigation)
        }
    }

    /**
     * setupNavigation runs before the language check, so the screen is built once even when a
     * split download starts. If that download then fails or is cancelled, the listener builds the
     * screen a second time.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Assigned before setupNavigation, so code reached from the setup calls can already read
        // MainActivity.instance.
        instance = this
        // Must run before setupNavigation. The install listener and onDestroy both use this
        // lateinit manager.
        mSplitInstallManager = SplitInstallManagerFactory.create(this)
        setupNavigation()

        // Download the language split when the chosen language is not installed yet
        if (!mSplitInstallManager.installedLanguages
                .contains(prefs.languageCode())
        ) {
            // Set before the request goes out, so a quick failure callback already sees the
            // pending flag.
            languageInstallPending = true
            requestOnDemandLanguage()
        }
    }
    
    /**
     * Turns each title into a DrawerItem with the icon chosen by getDrawerIcon. The adapter
     * replaces its whole list with the result, so calling this twice leaves only the second list.
     */
    private fun setDrawerItems(items: Array<String?>) {
        val itemList: ArrayList<DrawerItem> = ArrayList()
        for (item in items) {
            itemList.add(DrawerItem(item, getDrawerIcon(item)))
        }
        drawerAdapter?.setItems(itemList)
    }

    /**
     * Branches are tried from top to bottom, so each title gets the first match. A null title
     * reaching the version check throws, because of the !! there. A title that contains the
     * version name stops at that check, so later branches only see titles without it. Unknown
     * titles fall back to the dashboard icon.
     */
    private fun getDrawerIcon(item: String?): Int {
        return when {
            item == getString(R.string.DASHBOARD) -> R.drawable.dashboard
            item == getString(R.string.LIVE_TRACKING) -> R.drawable.live_tracking
            item == getString(R.string.VEHICLE_STATUS) -> R.drawable.status
            item == getString(R.string.TRAVEL_SUMMARY) -> R.drawable.travel_summary
            item == getString(R.string.TRIP_SUMMARY) -> R.drawable.tripl_summary
            item == getString(R.string.DAILY_TRAVEL_DETAIL) -> R.drawable.daily_travel_detail
            item == getString(R.string.STOPPAGE_SUMMARY) -> R.drawable.stopage_summary
            item == getString(R.string.ALERT) -> R.drawable.drawer_alert
            item == getString(R.string.DISTANCE_SUMMARY) -> R.drawable.distance_summary
            item == getString(R.string.SUPPORT) -> R.drawable.support
            item == getString(R.string.GPS_DEVICE) -> R.drawable.gps_device
            item == getString(R.string.SYSTEM_LOG) -> R.drawable.system_log
            item == getString(R.string.SETTINGS) -> R.drawable.setting_drawer
            item == getString(R.string.DEVICE_SETTINGS) -> R.drawable.gps_device
            item == getString(R.string.PRIVACY_POLICY) -> R.drawable.privacy_policy
            item == getString(R.string.WEAPON_TRACKING) -> R.drawable.live_tracking
            item == getString(R.string.RF_ID_REPORT) -> R.drawable.rfid_report
            item == getString(R.string.TEMPERATURE_REPORT) -> R.drawable.temprature_report
            item == getString(R.string.FUEL_GRAPH) -> R.drawable.fuel_drawer
            item == getString(R.string.log_out) -> R.drawable.logout
            item == getString(R.string.near_by_vehicle) -> R.drawable.nearby_vehicles
            item == getString(R.string.reports) -> R.drawable.reports
            item == getString(R.string.DIGITAL_PORT_SUMMARY) -> R.drawable.digital_port
            // the version line at the bottom of the drawer
            item!!.contains(BuildConfig.VERSION_NAME) -> R.drawable.dashboard
            item == getString(R.string.MACHINE_SUMMARY) -> R.drawable.daily_travel_detail
            item == getString(R.string.PATROL_MAN_REPORT) -> R.drawable.drawer_petrolman
            item == getString(R.string.RAILWAY_EMPLOYEE_REPORT) -> R.drawable.drawer_rail_employee
            item == getString(R.string.GEOFENCE_TRIP_SUMMARY) -> R.drawable.drawer_geofence_trip
            item == getString(R.string.vehicle_expiry) -> R.drawable.ic_vehicle_expiry
            item == getString(R.string.ESTIMATE_FUEL) -> R.drawable.ic_estimate_fuel
            item == getString(R.string.FUEL_SUMMARY) -> R.drawable.fuel_summary
            else -> R.drawable.dashboard
        }
    }

    /**
     * Asks Play's split-install service for the language resources of prefs.languageCode(). The
     * listener is registered after startInstall, and the states it reports drive the snackbar or
     * the navigation rebuild.
     */
    private fun requestOnDemandLanguage() {
        Log.e("app bundle", "app bundle: requestOnDemandLanguage ")
        val request = SplitInstallRequest.newBuilder()
            .addLanguage(Locale.forLanguageTag(prefs.languageCode()))
            .build()

        mSplitInstallManager.startInstall(request)
        mSplitInstallManager.registerListener(installStateListener)
    }

    /**
     * Only terminal states are handled here. Downloading and other in-progress states fall through
     * the when expression and leave any progress display as it is.
     */
    private val installStateListener = SplitInstallStateUpdatedListener { state ->
        when (state.status()) {
            // The new language resources are only used after recreate(). That happens when the
            // user taps the snackbar action, so the current screen keeps its old strings until
            // then.
            SplitInstallSessionStatus.INSTALLED -> {
                hideProgress()

                Snackbar.make(
                    binding.root,
                    getString(R.string.language_installed_message),
                    Snackbar.LENGTH_LONG
                ).setAction(
                    getString(R.string.apply)
                ) {
                    recreate()

                }.show()
            }
            // CANCELING is grouped with the terminal failures, so the progress display is hidden
            // as soon as cancelling starts.
            SplitInstallSessionStatus.FAILED,
            SplitInstallSessionStatus.CANCELED,
            SplitInstallSessionStatus.CANCELING -> {
                hideProgress()
                // languageInstallPending is never cleared in this class, so every failed or
                // cancelled state after a pending request runs setupNavigation again.
                if (languageInstallPending) {
                    setupNavigation()
                }
            }
        }
    }

    /**
     * Runs in a fixed order. The sliding menu must be injected first, because it inflates
     * lay_drawer, which holds the views the header and recycler look up. init saves the enabled
     * screen ids that loadDrawerItems and loadInitialFragment read. handleIntent must run before
     * loadInitialFragment, because it sets the announcement and notification flags that decide
     * whether the home screen loads.
     */
    private fun setupNavigation() {
        // Set before handleIntent, which may call navigateTo. navigateTo looks up fragments
        // through this manager.
        fragmentManager = supportFragmentManager
        viewModel = ViewModelProvider(this)[MainViewModel::class.java]
        setupSlidingMenu()
        setupDrawerHeader()
        setupDrawerRecycler()
        init()
        handleIntent(intent)
        setupViews()
        setupObservers()
        loadDrawerItems()
        // An announcement launch has already put its screen in, so the home screen is skipped.
        if (!openAnnouncement || openFromNotificationBar) loadInitialFragment()
        // The geofence list is downloaded only when the stored drawer-items string equals "[]".
        // Otherwise whatever was stored earlier is kept.
        if(prefs.savedDrawerItems() == "[]") {
            fetchGeofenceData()
        }
        // Builds an AppUpdateManager only when the device is online. Offline, appUpdateManager
        // stays null, and the update calls in onResume and onDestroy become no-ops.
        checkForAppUpdate()
        PasswordUtils(this).initialize()
        // Rating is checked only once prefs.launchCount() reaches 10. At 9 or fewer launches this
        // call is skipped.
        if (prefs.launchCount() >= 10)
            PasswordUtils.showRatingIfNeeded(this)
    }

    private fun setupSlidingMenu() {
        // The drag listener sets the content card's corner radius to the menu's drag progress
        // times 100. For example, progress 0.5 gives 50, progress 0 gives square corners and
        // progress 1 gives 100, so the content looks like a card while the menu slides out.
        val options = SlidingRootNavBuilder(this)
            .withToolbarMenuToggle(binding.includeToolbar.toolbar)
            .withMenuOpened(false)
            .withMenuLayout(R.layout.lay_drawer)
            .addDragListener { it -> binding.cardContainer.radius = it * 100 }
            .inject()

        // Uses the deprecated Configuration.locale, the primary locale of the current resources.
        val config = resources.configuration
        val locale = config.locale

        // Locale equality compares the whole locale. Only the bare language locales ar, iw and fa
        // match. A locale that also has a country, such as ar with EG, is not equal to
        // Locale("ar"), so that locale slides from the left.
        val isRtl = locale == Locale("ar") || locale == Locale("iw") || locale == Locale("fa")

        slidingRootNav = options
        // RIGHT makes the menu open from the right edge for the right-to-left languages above.
        // Every other locale opens it from the left.
        slidingRootNav.layout.setGravity(
            if (isRtl) {
                SlideGravity.RIGHT
            } else {
                SlideGravity.LEFT
            }
        )
    }

    /**
     * The drawer header views are found with the activity's findViewById. They only exist after
     * setupSlidingMenu has injected lay_drawer.
     */
    private fun setupDrawerHeader() {
        val tvUserName = findViewById<TextView>(R.id.tvUserName)
        val txtLogout = findViewById<TextView>(R.id.txtLogout)
        tvUserName.text = prefs.userName()
        txtLogout.setOnClickListener(this)
        val tvChangePass = findViewById<TextView>(R.id.tvChangePass)
        val groupChangePass = findViewById<Group>(R.id.groupChangePass)
        tvChangePass.setOnClickListener(this)
        binding.viewDashboardOverlay.setOnClickListener(this)
        // Users for whom prefs.isPlainUser() is true do not see the change-password group. That
        // hides the only shown entry to showChangePasswordDialog.
        if (prefs.isPlainUser()) {
            groupChangePass.visibility = View.GONE
        } else {
            groupChangePass.visibility = View.VISIBLE
        }
    }

    /**
     * contains is a substring test, so any application id that includes "tenant05" gets a
     * three-column grid. All other builds get a single-column list.
     */
    private fun setupDrawerRecycler() {
        val recyclerView = findViewById<RecyclerView>(R.id.rv_drawer)
        if (BuildConfig.APPLICATION_ID.contains("tenant05")) {
            recyclerView.layoutManager =
                GridLayoutManager(this, 3)
        } else {
            recyclerView.layoutManager = LinearLayoutManager(this)
        }
        drawerAdapter = DrawerAdapter(prefs.userName(), this, this)
        recyclerView.adapter = drawerAdapter
        val txttollfree = findViewById<TextView>(R.id.txttollfree)
        // The contact label is coloured across its full length. SPAN_EXCLUSIVE_EXCLUSIVE keeps the
        // colour from spreading to text appended afterwards, so the number added for tenant01 and
        // tenant02 keeps the default colour.
        val builder = SpannableStringBuilder()
        val contactSpannable: Spannable = SpannableString(getString(R.string.contact_support))
        contactSpannable.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorFlitrackBlue)),
            0,
            contactSpannable.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        builder.append(contactSpannable)
        // Flavors not listed here leave txttollfree as the layout defines it. The builder is only
        // shown for tenant01 and tenant02.
        when (BuildConfig.FLAVOR) {
            "tenant01", "tenant02" -> {
                builder.append(" : +1-555-0100 ")
                txttollfree.text = builder
                txttollfree.visibility = View.VISIBLE
            }

            "tenant03" -> {
                txttollfree.text = getString(R.string.avtrackpro_contact)
                txttollfree.visibility = View.VISIBLE
            }

            "tenant04" -> {
                txttollfree.text = getString(R.string.hl_ttrack_1) + "\n" + getString(R.string.hl_ttrack_2)
                txttollfree.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Runs inside setupNavigation after the sliding menu exists. The navigation listener it
     * installs reads slidingRootNav.
     */
    private fun init() {
        // Copies prefs.allowedScreens() into a new list before handing it to Constants. Everything
        // that later checks Constants.enabledIds() sees the screens allowed at this point in
        // setup.
        Constants.saveEnabledIds(ArrayList(prefs.allowedScreens()))
        setupToolbar()
        setBackButtonMode(false)
        binding.includeToolbar.toolbar.setTitleTextColor(
            ContextCompat.getColor(
                applicationContext,
                R.color.colorEditText
            )
        )
        // Only the tenant01 and tenant02 flavors make the contact line tappable. The tap opens the
        // dialer with the number filled in through ACTION_DIAL, so nothing is called without the
        // user confirming.
        when (BuildConfig.FLAVOR) {
            "tenant01", "tenant02" -> {
                val txttollfree = findViewById<TextView>(R.id.txttollfree)
                txttollfree.setOnClickListener(View.OnClickListener {
                    phoneNumber = "+1-555-0100"
                    dialIntent = Intent(Intent.ACTION_DIAL)
                    dialIntent!!.data = Uri.parse("tel:$phoneNumber")
                    startActivity(dialIntent)
                })
            }
        }
        // One listener serves both toolbar modes and reads backButtonMode on each tap. The
        // keyboard is hidden whichever branch runs.
        binding.includeToolbar.toolbar.setNavigationOnClickListener(View.OnClickListener {
            if (backButtonMode) {
                onBackPressed()
            } else {
                if (slidingRootNav.isMenuClosed) {
                    openDrawer()
                } else {
                    closeDrawer()
                }
            }
            hideKeyboard()
        })
    }

    /**
     * Chooses the first screen, either by fixed rules for particular application ids or from the
     * saved home screen id. The saved id is turned into a string with "" + before every lookup,
     * because the enabled ids and map keys are strings.
     */
    private fun loadInitialFragment() {
        // tenant07 is matched exactly, tenant08 ignoring case, and tenant06 by substring. Any id
        // that contains "tenant06" takes that branch, unless an earlier branch matched first.
        if (BuildConfig.APPLICATION_ID == "com.example.tenant07") {
            fragment = HomeFragment()
            fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit()
        } else if (BuildConfig.APPLICATION_ID.equals("com.example.tenant08", ignoreCase = true)) {
            fragment = WeaponTrackingFragment()
            fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit()
        } else if (BuildConfig.APPLICATION_ID.contains("tenant06")) {
            fragment = HomeFragment()
            fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit()
        } else if (BuildConfig.APPLICATION_ID.equals("com.example.tenant09", ignoreCase = true)
            && Constants.enabledIds().contains("1475")
        ) {
            // When the saved home screen is enabled, it opens through navigateTo with its tag.
            // Otherwise the home screen is reset to "1475", and HomeFragment is committed directly
            // without a tag.
            if (Constants.enabledIds().contains("" + prefs.homeScreenId())) {
                screenId =
                    Constants.ALL_SCREEN_IDS_HASHTABLE["" + prefs.homeScreenId()]
                navigateTo(screenId, null, false)
            } else {
                prefs.setHomeScreen("1475")
                fragment = HomeFragment()
                fragmentManager.beginTransaction().replace(R.id.frame_container, fragment)
                    .commit()
            }
        } else {
            // Falls back to the first key, in the map's key iteration order, that is also enabled.
            // For example, if the saved id is disabled and the first enabled key found is "1780",
            // screenId becomes the map's value for "1780".
            val screenNameMap = Constants.ALL_SCREEN_IDS_HASHTABLE
            if (!Constants.enabledIds().contains("" + prefs.homeScreenId())) {
                for (id in screenNameMap.keys) {
                    if (Constants.enabledIds().contains(id)) {
                        screenId = screenNameMap[id]
                        break
                    }
                }
            } else {
                screenId = screenNameMap["" + prefs.homeScreenId()]
            }
            // A null screenId means no screen in the map is enabled, or the saved id has no entry.
            // A welcome text and background are shown instead, and no fragment is added.
            if (screenId == null) {
                binding.tvWelcome.text = getString(R.string.welcome)
                binding.layoutContent.setBackgroundResource(R.drawable.background)
                binding.tvWelcome.visibility = View.VISIBLE
                return
            }
            // This check runs before the expiry-log flag. A temperature-report home screen
            // therefore wins even when the launch intent asked for the expiry report.
            if (screenId == getString(R.string.TEMPERATURE_REPORT)) {
                val bundle = Bundle()
                bundle.putBoolean("isTempReport", true)
                bundle.putString("status", "TOTAL")
                navigateTo(Constants.TEMPERATURE_REPORT, bundle, false)
                return
            }
            // An expiry-log launch replaces the chosen home screen with the vehicle-expiry screen.
            // That screen receives "0" under Constants.screenIdKey().
            if (openExpiryLogReport) {
                screenId = Constants.VEHICLE_EXPIRY
                val bundle = Bundle()
                bundle.putString(Constants.screenIdKey(), "0")
                navigateTo(screenId, bundle, false)
                return
            }
            navigateTo(screenId, null, false)
        }
    }

    /**
     * Picks the drawer title source for the application id. tenant06, tenant07 and tenant08 use
     * fixed resource arrays, tenant11 and tenant12 have their own builders, and every other build
     * uses buildDrawerTitlesSet.
     */
    private fun loadDrawerItems() {
        val drawerItems: Array<String?>
        drawerItems = when {
            BuildConfig.APPLICATION_ID == "com.example.tenant06" -> {
                resources.getStringArray(R.array.drawer_findme)
            }
            BuildConfig.APPLICATION_ID == "com.example.tenant07" -> {
                resources.getStringArray(R.array.drawer_gps_desk_retail)
            }
            BuildConfig.APPLICATION_ID == "com.example.tenant08" -> {
                resources.getStringArray(R.array.drawer_weapon)
            }
            BuildConfig.APPLICATION_ID == "com.example.tenant10" -> {
                // For tenant10, vendor type 100 gets a fixed resource array. Any other vendor type
                // gets the list built from enabled screens.
                if (prefs.vendorType() == 100) resources.getStringArray(R.array.drawer_vender_special_group) else buildDrawerTitlesSet()
            }
            BuildConfig.APPLICATION_ID == "com.example.tenant11" -> {
                buildDrawerTitlesList()
            }
            BuildConfig.APPLICATION_ID == "com.example.tenant12" -> {
                buildDrawerTitlesWithVersion()
            }
            else -> {
                val drawerNames = buildDrawerTitlesSet()
                setDrawerItems(drawerNames)
                drawerNames
            }
        }
        setDrawerItems(drawerItems)
    }

    // Enabled screens in map order, followed by the shared entries
    private fun buildDrawerTitlesSet(): Array<String?> {
        // Being a LinkedHashSet, a title added twice keeps its first position and appears once.
        // For example, an enabled screen whose title equals SETTINGS leaves SETTINGS where that
        // screen put it.
        val items = LinkedHashSet<String?>()
        try {
            for (id in Constants.ALL_SCREEN_IDS_HASHTABLE.keys) {
                if (Constants.enabledIds().contains(id)) {
                    items.add(Constants.ALL_SCREEN_IDS_HASHTABLE[id])
                }
            }
            // The distance summary entry depends only on id "1228" being enabled, and it is added
            // after all the map-driven titles.
            if (Constants.enabledIds().contains("1228")) {
                items.add(getString(R.string.DISTANCE_SUMMARY))
            }
            items.add(getString(R.string.ANNOUNCEMENT_DETAIL))
            items.add(getString(R.string.vehicle_expiry))
            items.add(getString(R.string.SETTINGS))
            items.add(getString(R.string.PRIVACY_POLICY))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return items.toTypedArray()
    }

    /**
     * Builds the tenant11 drawer as a list. Unlike the set builders, duplicate titles are kept,
     * and a fixed tail of settings, privacy policy and log out is added.
     */
    private fun buildDrawerTitlesList(): Array<String?> {
        val items = ArrayList<String?>()
        try {
            var nLiveTrackingIndex = -1
            for (id in Constants.ALL_SCREEN_IDS_HASHTABLE.keys) {
                if (Constants.enabledIds().contains(id)) {
                    items.add(Constants.ALL_SCREEN_IDS_HASHTABLE[id])
                    if (id == "1780") {
                        nLiveTrackingIndex = items.size
                    }
                }
            }
            // A single reports entry is added when any of ids "1228", "1217", "1475", "1212" or
            // "1243" is enabled. With none of them enabled, no reports entry appears.
            val enabled = Constants.enabledIds()
            if (enabled.contains("1228") || enabled.contains("1217") ||
                enabled.contains("1475") || enabled.contains("1212") || enabled.contains("1243")
            ) {
                items.add(getString(R.string.reports))
            }
            if (nLiveTrackingIndex != -1 && nLiveTrackingIndex < items.size) {
                // Swaps live tracking with the entry right after it. nLiveTrackingIndex was taken
                // after the add, so it is one past live tracking. For example, [A, LT, B] gives
                // index 2, and swap(2, 1) gives [A, B, LT]. When live tracking is the last enabled
                // screen, the entry after it is the reports item, so this swap has to run after
                // that item is added. With no reports item either, live tracking stays where it is.
                Collections.swap(items, nLiveTrackingIndex, nLiveTrackingIndex - 1)
            }
            // The nearby-vehicles entry is added after the swap above, so it never takes part in
            // the reordering.
            if (enabled.contains("1292")) {
                items.add(getString(R.string.near_by_vehicle))
            }
            items.add(getString(R.string.SETTINGS))
            items.add(getString(R.string.PRIVACY_POLICY))
            items.add(getString(R.string.log_out))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return items.toTypedArray()
    }

    /**
     * Builds the tenant12 drawer. It ends with a version line that is not mapped in
     * onDrawerItemClick, so tapping it does nothing.
     */
    private fun buildDrawerTitlesWithVersion(): Array<String?> {
        val now = System.currentTimeMillis()
        // The date is formatted as two-digit day, two-digit month and four-digit year, separated
        // by dots, using the device's default locale.
        val formatter = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
        val today = formatter.format(now)
        val items = LinkedHashSet<String?>()
        try {
            for (id in Constants.ALL_SCREEN_IDS_HASHTABLE.keys) {
                if (Constants.enabledIds().contains(id)) {
                    items.add(Constants.ALL_SCREEN_IDS_HASHTABLE[id])
                }
            }
            if (Constants.enabledIds().contains("1228")) {
                items.add(getString(R.string.DISTANCE_SUMMARY))
            }
            items.add(getString(R.string.vehicle_expiry))
            items.add(getString(R.string.SETTINGS))
            items.add(getString(R.string.PRIVACY_POLICY))
            items.add(getString(R.string.log_out))
            // Built from the version name and today's date. getDrawerIcon recognises this line
            // because it contains the version name.
            items.add("V " + BuildConfig.VERSION_NAME + " | " + today)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return items.toTypedArray()
    }

    /**
     * Maps the tapped title back to a screen by comparing it with localized strings, so a title
     * with no branch here is ignored. Branches that return null have already done their own
     * action, such as launching an activity, committing a fragment directly or showing the logout
     * dialog. The drawer is closed in every case, online or offline.
     */
    override fun onDrawerItemClick(position: Int) {
        val title = drawerAdapter!!.getItemTitle(position)
        if (isOnline) {
            // Nav mode is forced to "16" on any online drawer tap. The session cache is cleared
            // only when the mode actually changes, so repeated taps keep the cache.
            if (prefs.navMode()!="16"){
                prefs.setNavMode("16")
                SessionManager.clearCache()
            }
            val target = when (title) {
                getString(R.string.DASHBOARD) -> Constants.DASHBOARD
                getString(R.string.LIVE_TRACKING) -> Constants.LIVE_TRACKING
                getString(R.string.VEHICLE_STATUS) -> Constants.VEHICLE_STATUS
                getString(R.string.TRAVEL_SUMMARY) -> Constants.TRAVEL_SUMMARY
                getString(R.string.TRIP_SUMMARY) -> Constants.TRIP_SUMMARY
                getString(R.string.DAILY_TRAVEL_DETAIL) -> Constants.DAILY_TRAVEL_DETAIL
                getString(R.string.STOPPAGE_SUMMARY) -> Constants.STOPPAGE_SUMMARY
                getString(R.string.DISTANCE_SUMMARY) -> Constants.DISTANCE_SUMMARY
                // The alert report is an activity, so the drawer does not go through navigateTo
                // for it.
                getString(R.string.ALERT) -> { openActivity(AlertReport::class.java); null }
                getString(R.string.SUPPORT) -> Constants.SUPPORT
                getString(R.string.SYSTEM_LOG) -> Constants.SYSTEM_LOG
                getString(R.string.GPS_DEVICE) -> Constants.GPS_DEVICE
                getString(R.string.FUEL_GRAPH) -> Constants.FUEL_GRAPH
                // Settings is launched through settingsLauncher rather than startActivity, so its
                // result can reload live tracking.
                getString(R.string.SETTINGS) -> {
                    settingsLauncher.launch(Intent(applicationContext, SettingActivity::class.java)); null
                }
                getString(R.string.PRIVACY_POLICY) -> {
                    startActivity(Intent(applicationContext, PrivacyPolicy::class.java)); null
                }
                getString(R.string.WEAPON_TRACKING) -> {
                    fragment = WeaponTrackingFragment()
                    fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit(); null
                }
                getString(R.string.RF_ID_REPORT) -> {
                    fragment = RfIdReportFragment()
                    fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit(); null
                }
                getString(R.string.TEMPERATURE_REPORT) -> Constants.TEMPERATURE_REPORT
                getString(R.string.reports) -> {
                    fragmentManager.beginTransaction().replace(R.id.frame_container, ReportsFragment()).commit(); null
                }
                getString(R.string.near_by_vehicle) -> {
                    fragmentManager.beginTransaction().replace(R.id.frame_container, NearbyVehiclesFragment()).commit(); null
                }
                getString(R.string.MACHINE_SUMMARY) -> {
                    openActivity(MachineSummary::class.java); null
                }
                getString(R.string.log_out) -> { showLogoutDialog(); null }
                getString(R.string.DIGITAL_PORT_SUMMARY) -> Constants.DIGITAL_PORT_SUMMARY
                getString(R.string.PATROL_MAN_REPORT) -> Constants.PATROL_MAN_REPORT
                getString(R.string.RAILWAY_EMPLOYEE_REPORT) -> Constants.RAILWAY_EMPLOYEE_REPORT
                getString(R.string.ESTIMATE_FUEL) -> Constants.ESTIMATE_FUEL
                getString(R.string.GEOFENCE_TRIP_SUMMARY) -> Constants.GEOFENCE_TRIP_SUMMARY
                getString(R.string.vehicle_expiry) -> Constants.VEHICLE_EXPIRY
                getString(R.string.ANNOUNCEMENT_DETAIL) -> Constants.ANNOUNCEMENT_DETAIL
                getString(R.string.FUEL_SUMMARY) -> Constants.FUEL_SUMMARY
                else -> null
            }
            // Only screens that have a fragment tag go through navigateTo. Those calls never add
            // to the back stack, so Back from a drawer-opened screen goes through the double-press
            // exit rule.
            if (target != null) {
                navigateTo(target, null, false)
            }
            // Recorded for every online tap, including taps that only opened a dialog or an
            // activity.
            prefs.setLastScreen("From Tree")
        } else {
            handleOffline()
        }
        closeDrawer()
    }

    /**
     * Sends the logout request without waiting for an answer. Both callbacks are empty, so local
     * logout goes ahead whatever the server replies.
     */
    private fun logoutFromServer() {
        try {
            val call = api.sendRequest(
                "doLogout",
                prefs.accountId(),
                "VTS",
                prefs.sessionId(),
                "Logout",
                "0",
                "Overview",
                0,
                prefs.token()
            )
            // enqueue runs the request off the main thread. Any exception thrown while building
            // the call is caught and only printed.
            call.enqueue(object : Callback<ApiResponse> {
                override fun onFailure(call: Call<ApiResponse>, t: Throwable) {
                }

                override fun onResponse(call: Call<ApiResponse>, response: Response<ApiResponse>) {
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shows the screen named by tag in R.id.frame_container. A fragment already added under that
     * tag is reloaded: vehicle status and live tracking get fresh instances, and any other tag is
     * detached and re-attached. A new tag gets a new fragment, and the bundle is passed only to
     * the screens that accept arguments. Screens that are activities start them and return,
     * skipping the closing of the drawer.
     */
    fun navigateTo(tag: String?, bundle: Bundle?, addToBackStack: Boolean) {
        val existingFragment: Fragment? = fragmentManager.findFragmentByTag(tag)
        // Recorded before any branch, so currentScreen changes even when the tag opens an activity
        // or matches nothing.
        currentScreen = tag

        // isAdded is true only for a fragment attached to this manager. A fragment found by tag
        // but not added is handled by the creation branch below.
        if (existingFragment != null && existingFragment.isAdded) {
            if (tag == Constants.LIVE_TRACKING) {
                prefs.clearOpenScreen()
            }

            // Vehicle status is always rebuilt, so a new bundle reaches it. The last-screen
            // preference is cleared the same way as when the screen is created for the first time.
            val transaction = if (tag == Constants.VEHICLE_STATUS) {
                fragment = VehicleStatusFragment()
                prefs.setLastScreen("")
                if (bundle != null) fragment.setArguments(bundle)

                if (addToBackStack) {
                    fragmentManager.beginTransaction()
                        .replace(R.id.frame_container, fragment, tag)
                        .addToBackStack(null)
                } else {
                    fragmentManager.beginTransaction()
                        .replace(R.id.frame_container, fragment, tag)
                }
            } else if (tag != Constants.LIVE_TRACKING) {
                // Detaching and then attaching destroys and recreates the fragment's view while
                // keeping the same instance. The screen reloads its view, but the bundle is not
                // applied on this path.
                fragmentManager.beginTransaction()
                    .detach(existingFragment)
                    .attach(existingFragment)
            } else {
                // Live tracking is replaced with a new HomeFragment under the same tag, so any new
                // bundle reaches it.
                fragment = HomeFragment()
                if (bundle != null) {
                    fragment.setArguments(bundle)
                }

                fragmentManager.beginTransaction()
                    .replace(R.id.frame_container, fragment, tag)
            }
            // Uses commit() on this path. The creation path below uses commitAllowingStateLoss.
            transaction.commit()
        } else {
            if (existingFragment != null && existingFragment.isVisible) {
                fragmentManager.beginTransaction().hide(existingFragment).commit()
            }
            // Tags that open activities return right after starting them. Tags with no branch
            // return without changing the container. Every other tag leaves a new fragment in the
            // field for the commit below.
            when (tag) {
                // The dashboard fragment depends on the exact application id. Any id not listed
                // falls to DefaultFragment.
                Constants.DASHBOARD -> fragment = when {
                    BuildConfig.APPLICATION_ID == "com.example.tenant13" ->
                        Tenant13DashboardFragment()
                    BuildConfig.APPLICATION_ID == "com.example.tenant14" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant15" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant16" ->
                        SharedDashboardFragment()
                    BuildConfig.APPLICATION_ID == "com.example.tenant17" ->
                        Tenant17DashboardFragment()
                    BuildConfig.APPLICATION_ID == "com.example.tenant18" ->
                        Tenant18DashboardFragment()
                    BuildConfig.APPLICATION_ID == "com.example.tenant19" ->
                        Tenant19DashboardFragment()
                    BuildConfig.APPLICATION_ID == "com.example.tenant05" ->
                        Tenant05DashboardFragment()
                    BuildConfig.APPLICATION_ID == "com.example.tenant20" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant21" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant22" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant23" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant24" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant25" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant26" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant27" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant28" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant29" ->
                        PartnerDashboardFragment()
                    BuildConfig.APPLICATION_ID == "com.example.tenant30" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant31" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant32" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant33" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant34" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant35" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant36" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant37" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant38" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant39" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant40" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant41" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant42" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant43" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant44" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant45" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant46" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant47" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant48" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant49" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant50" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant51" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant52" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant53" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant54" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant55" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant56" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant57" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant58" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant59" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant60" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant61" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant62" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant63" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant64" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant65" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant66" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant67" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant68" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant69" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant70" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant71" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant72" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant73" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant74" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant75" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant76" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant77" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant78" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant79" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant80" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant81" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant82" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant83" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant84" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant85" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant86" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant87" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant88" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant89" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant90" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant91" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant92" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant93" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant94" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant95" ||
                            BuildConfig.APPLICATION_ID == "com.example.tenant96" ->
                        DefaultGpsFragment()
                    BuildConfig.APPLICATION_ID == "com.example.tenant11" ->
                        Tenant11DashboardFragment()
                    BuildConfig.APPLICATION_ID == "com.example.tenant97" ->
                        Tenant97DashboardFragment()
                    BuildConfig.APPLICATION_ID == "com.example.tenant12" ->
                        Tenant12DashboardFragment()
                    BuildConfig.APPLICATION_ID == "com.example.tenant98" ->
                        Tenant98DashboardFragment()
                    else ->
                        DefaultFragment()
                }
                // Live tracking clears the saved open screen before creating a new HomeFragment,
                // in the same way as the reload branch does.
                Constants.LIVE_TRACKING -> {
                    prefs.clearOpenScreen()
                    fragment = HomeFragment()
                    if (bundle != null) fragment.setArguments(bundle)
                }
                Constants.VEHICLE_STATUS -> {
                    fragment = VehicleStatusFragment()
                    prefs.setLastScreen("")
                    if (bundle != null) fragment.setArguments(bundle)
                }
                Constants.TRAVEL_SUMMARY -> fragment = TravelSummaryFragment()
                Constants.DAILY_TRAVEL_DETAIL -> fragment = DailyTravelDetailFragment()
                Constants.STOPPAGE_SUMMARY -> {
                    fragment = StoppageSummaryFragment()
                    if (bundle != null) fragment.setArguments(bundle)
                }
                Constants.WEAPON_TRACKING -> fragment = WeaponTrackingFragment()
                // Distance summary, alert and machine summary are separate activities. Each
                // returns early, so the drawer-closing call at the end is not reached.
                Constants.DISTANCE_SUMMARY -> {
                    openActivity(DistanceSummary::class.java)
                    return
                }
                Constants.ALERT -> {
                    openActivity(AlertReport::class.java)
                    return
                }
                Constants.RF_ID_REPORT -> fragment = RfIdReportFragment()
                Constants.GPS_DEVICE -> fragment = GpsDeviceFragment()
                Constants.FUEL_GRAPH -> fragment = FuelGraphFragment()
                Constants.TEMPERATURE_REPORT -> {
                    fragment = TemperatureReportFragment()
                    if (bundle != null) fragment.setArguments(bundle)
                }
                Constants.MACHINE_SUMMARY -> {
                    openActivity(MachineSummary::class.java)
                    return
                }
                Constants.DIGITAL_PORT_SUMMARY -> fragment = DigitalPortFragment()
                Constants.RAILWAY_EMPLOYEE_REPORT -> fragment = RailwayEmployeeFragment()
                Constants.PATROL_MAN_REPORT -> fragment = PatrolManFragment()
                Constants.ESTIMATE_FUEL -> fragment = EstimateFuelFragment()
                Constants.GEOFENCE_TRIP_SUMMARY -> fragment = GeofenceTripFragment()
                Constants.VEHICLE_EXPIRY -> {
                    fragment = VehicleExpiryFragment()
                    if (bundle != null) fragment.setArguments(bundle)
                }
                Constants.ANNOUNCEMENT_DETAIL -> fragment = AnnouncementFragment()
                Constants.FUEL_SUMMARY -> fragment = FuelSummaryFragment()
                Constants.TRIP_SUMMARY -> fragment = TripSummaryFragment()
                // No screen here for this tag (support, system log): nothing is put in.
                else -> return
            }
            // The new fragment replaces whatever the container holds, using tag as its fragment
            // tag, which later navigateTo calls look up. With addToBackStack true, Back restores
            // the previous fragment. With false, the previous fragment is dropped.
            val transaction = if (addToBackStack) {
                fragmentManager.beginTransaction()
                    .replace(R.id.frame_container, fragment, tag)
                    .addToBackStack(null)
            } else {
                fragmentManager.beginTransaction()
                    .replace(R.id.frame_container, fragment, tag)
            }
            // commitAllowingStateLoss lets this run after the activity's state has been saved, for
            // example from a late callback. The change is lost if the activity is then recreated
            // from saved state.
            transaction.commitAllowingStateLoss()
        }
        // Reached on every path except the early returns, so navigating from the drawer also
        // closes the menu.
        closeDrawer()
    }

    /**
     * Closing the menu and hiding the overlay go together. The overlay is what catches taps on the
     * dimmed content while the menu is open.
     */
    private fun closeDrawer() {
        slidingRootNav.closeMenu()
        binding.viewDashboardOverlay.visibility = View.GONE
    }

    private fun openDrawer() {
        slidingRootNav.openMenu()
        binding.viewDashboardOverlay.visibility = View.VISIBLE
    }

    /**
     * An open menu is closed first. With back-stack entries, the system back runs at once. On an
     * empty stack, the first press only shows a toast, and a second press within 2000 ms exits.
     * For example, presses at 0 ms and 1500 ms exit, while presses at 0 ms and 2500 ms show the
     * toast twice.
     */
    override fun onBackPressed() {
        try {
            if (slidingRootNav.isMenuOpened) {
                closeDrawer()
            } else {
                val count = fragmentManager.backStackEntryCount
                if (count > 0 || backPressedOnce) {
                    super.onBackPressed()
                } else {
                    backPressedOnce = true
                    Toast.makeText(this, getString(R.string.back_again_exit), Toast.LENGTH_SHORT).show()
                    // Posted to the main looper so the flag is cleared on the UI thread that reads
                    // it.
                    Handler(Looper.getMainLooper()).postDelayed({
                        backPressedOnce = false
                    }, 2000)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Creates a new dialog and binding on every call, each replacing the previous one in the
     * fields. The dialog cannot be dismissed by Back or outside taps, so it closes only through
     * Cancel or a successful change.
     */
    private fun showChangePasswordDialog() {
        try {
            changePasswordDialog =
                AppCompatDialog(this, R.style.FullScreenDialogUpDownAnimation)
            changePasswordDialog!!.window?.setBackgroundDrawableResource(android.R.color.transparent)
            bindDialogChangePassword =
                DialogChangePasswordBinding.inflate(LayoutInflater.from(this))
            changePasswordDialog!!.setContentView(bindDialogChangePassword.root)
            changePasswordDialog!!.setCancelable(false)
            if (bindDialogChangePassword.txtOldPass.length() > 0 || bindDialogChangePassword.txtNewPass.length() > 0) {
                bindDialogChangePassword.txtOldPass.isCursorVisible = true
                bindDialogChangePassword.txtOldPass.setText("")
                bindDialogChangePassword.txtNewPass.setText("")
                bindDialogChangePassword.reyTypeNewPass.setText("")
            }

            // Cancel passes the old-password field to PasswordUtils.savePassword before dismissing
            // the dialog.
            bindDialogChangePassword.btnCancel.setOnClickListener {
                    PasswordUtils.savePassword(applicationContext, bindDialogChangePassword.txtOldPass)
                    changePasswordDialog!!.dismiss()
                }
                
            bindDialogChangePassword.btnSubmit.setOnClickListener {
                validateAndChangePassword()
            }
            changePasswordDialog!!.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Rules are checked in order, and the first one that fails sets the message shown. Only input
     * that passes every rule reaches the API, and that path returns before showMessage.
     */
    private fun validateAndChangePassword() {
        val msg = when {
            bindDialogChangePassword.txtOldPass.text.toString()
                .trim().isEmpty() -> getString(R.string.please_enter_old_password)
            bindDialogChangePassword.txtNewPass.text.toString()
                .isEmpty() -> getString(R.string.please_enter_new_password)
            bindDialogChangePassword.reyTypeNewPass.text.toString()
                .isEmpty() -> getString(R.string.please_retype_new_password)
            // Both new-password fields are compared after trimming characters up to and including
            // space. For example, "abc " and "abc" match here. The containsSpaces rule that
            // follows is checked on the untrimmed fields.
            bindDialogChangePassword.txtNewPass.text.toString()
                .trim { it <= ' ' } != bindDialogChangePassword.reyTypeNewPass.text.toString()
                .trim { it <= ' ' } -> getString(R.string.retype_password_doesn_match)
            PasswordUtils.containsSpaces(bindDialogChangePassword.txtNewPass) ||
                    PasswordUtils.containsSpaces(bindDialogChangePassword.reyTypeNewPass) ->
                getString(R.string.space_not_allowed_in_password)
            else -> {
                // Saving the old-password field is wrapped in its own try, so a failure there does
                // not stop the change request.
                try {
                    PasswordUtils.savePassword(applicationContext, bindDialogChangePassword.txtOldPass)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                if (isOnline) {
                    val oldPass = bindDialogChangePassword.txtOldPass.text.toString().trim()
                    // The new password sent to the server is taken from the retype field, trimmed.
                    // After the match check above, it equals the trimmed first field.
                    val newPass = bindDialogChangePassword.reyTypeNewPass.text.toString().trim()
                    callChangePasswordApi(oldPass, newPass)
                    return
                } else {
                    handleOffline()
                    return
                }
            }
        }
        showMessage(msg)
    }

    /**
     * The loading state is turned off in both callbacks. A success ends the session and moves to
     * LoginActivity, and a failure shows the server's message or a generic one.
     */
    private fun callChangePasswordApi(oldPass: String, newPass: String) {
        try {
            showLoading(true)
            val call = api.changePasswordRequest(
                "changePassword",
                prefs.userId(),
                prefs.userName(),
                oldPass, newPass, "Update", "0",
                "Detail", prefs.userId(), prefs.token()
            )

            call.enqueue(object : Callback<ApiResponse> {
                override fun onFailure(call: Call<ApiResponse>, t: Throwable) {
                    showLoading(false)
                    showMessage(getString(R.string.oops_something_wrong_server))
                }

                override fun onResponse(
                    call: Call<ApiResponse>,
                    response: Response<ApiResponse>,
                ) {
                    showLoading(false)
                    try {
                        val res = response.body()
                        val msg = if (res != null) {
                            // The response language is stored before the status check, so the
                            // message choice below already uses it.
                            if (res.language() != null) language = res.language()!!
                            if (res.status() == "SUCCESS") {
                                if (changePasswordDialog != null && changePasswordDialog!!.isShowing) {
                                    changePasswordDialog!!.dismiss()
                                }
                                try {
                                    val languageCode = Resources.getSystem().configuration.locale.language
                                    LanguageHelper().update(applicationContext, languageCode)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                                // A successful change requires a new login. The session is cleared
                                // and this activity finishes before LoginActivity opens, and the
                                // success message is still shown afterwards.
                                prefs.clearSession()
                                finish()
                                openActivity(LoginActivity::class.java)
                                getString(R.string.password_change_successfully)
                            } else {
                                // A failed status shows the localized message only when
                                // shouldUseLocalized accepts the current language and that message
                                // is present. Otherwise it shows the plain message.
                                if (PasswordUtils.shouldUseLocalized(language) && res.localizedMessage() != null) res.localizedMessage() else res.message()
                            }
                        } else {
                            getString(R.string.oops_something_wrong_server)
                        }
                        showMessage(msg)
                    } catch (e: Exception) {
                        showMessage("error")
                        e.printStackTrace()
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Handles the drawer header's logout and change-password links and the overlay over the
     * content. Tapping the overlay closes the drawer.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.txtLogout -> {
                // Offline, the logout link does nothing, and no message is shown.
                if (isOnline)
                    showLogoutDialog()
            }
            R.id.tvChangePass -> showChangePasswordDialog()
            R.id.viewDashboardOverlay -> closeDrawer()
        }
    }

    /**
     * A new intent is handled while the current screen stays in place, and an open drawer is
     * closed so the newly opened screen is visible.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
        if (slidingRootNav.isMenuOpened) closeDrawer()
    }

    /**
     * Every flag is re-read from this intent. Notification launches take priority over the
     * announcement extra.
     */
    private fun handleIntent(intent: Intent) {
        openFromNotificationBar = intent.getBooleanExtra("openFromNotificationBar", false)
        openExpiryLogReport = intent.getBooleanExtra("isOpenExpiryLogReport", false)
        openAnnouncement = intent.getBooleanExtra(Constants.EXTRA_OPEN_ANNOUNCEMENT, false)
        // From a notification, the alert report opens only when id "1212" is allowed. Offline, the
        // activity shows a no-internet message and finishes.
        if (openFromNotificationBar) {
            if (isOnline) {
                if (prefs.allowedScreens().contains("1212")) {
                    openActivity(AlertReport::class.java)
                }
            } else {
                showMessage(getString(R.string.no_internet))
                finish()
            }
        } else if (openAnnouncement) {
            // Announcement launches open their screen here, and setupNavigation then skips the
            // home-screen load.
            navigateTo(Constants.ANNOUNCEMENT_DETAIL, null, false)
        }
    }

    /**
     * Builds a new dialog from dialog_disconnect on each call and stores it in disconnectDialog.
     * That is the field logout() dismisses.
     */
    private fun showLogoutDialog() {
        disconnectDialog =
            AppCompatDialog(this, R.style.FullScreenDialogUpDownAnimation)
        disconnectDialog!!.window?.setBackgroundDrawableResource(android.R.color.transparent)
        val view = View.inflate(this, R.layout.dialog_disconnect, null)
        disconnectDialog!!.setContentView(view)
        disconnectDialog!!.setCancelable(false)
        val btnCancel = view.findViewById<AppCompatTextView>(R.id.btnCancel)
        val btnApply = view.findViewById<AppCompatTextView>(R.id.btnApply)
        val tvTitle = view.findViewById<AppCompatTextView>(R.id.tvTitle)
        val tvSubTitle = view.findViewById<AppCompatTextView>(R.id.tvSubTitle)
        val ivIcon = view.findViewById<AppCompatImageView>(R.id.ivIcon)
        ivIcon.setImageResource(R.drawable.ic_logout)
        tvTitle.text = getString(R.string.log_out)
        tvSubTitle.text = getString(R.string.are_you_sure_want_to_log_out)
        btnCancel.setOnClickListener { disconnectDialog!!.dismiss() }
        // Offline, Apply only shows a message, and the dialog stays open for another try.
        btnApply.setOnClickListener {
            if (isOnline) {
                // The server request is queued first, then local logout runs immediately, without
                // waiting for a reply.
                logoutFromServer()
                logout()
            } else {
                showMessage(getString(R.string.no_internet))
            }
        }
        disconnectDialog!!.show()
    }

    /**
     * Does nothing when no view has focus, because the input method needs that view's window
     * token.
     */
    private fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        val focus = currentFocus
        if (focus != null) {
            imm.hideSoftInputFromWindow(focus.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    /**
     * Ends the local session. It dismisses the dialog, clears stored session data, cancels all of
     * this app's notifications, resets the language to the system locale, deletes the Firebase
     * instance id, and then replaces this activity with LoginActivity.
     */
    private fun logout() {
        if (disconnectDialog != null) disconnectDialog!!.dismiss()
        prefs.clearSession()
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancelAll()
        try {
            // Resources.getSystem() gives the device's own locale, not the app's chosen one, so
            // the app returns to the system language after logout.
            val languageCode = Resources.getSystem().configuration.locale.language
            LanguageHelper().update(applicationContext, languageCode)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            // deleteInstanceId blocks on network work, so it runs on the io scheduler. The
            // subscription is not kept, and the activity finishes without waiting for it.
            Completable.fromAction { refreshFirebaseToken() }
                .subscribeOn(Schedulers.io())
                .subscribe()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        finish()
        val intent = Intent(applicationContext, LoginActivity::class.java)
        startActivity(intent)
    }

    /**
     * Catches only IOException. Any other exception from deleteInstanceId propagates to the
     * Completable, which has no error handler.
     */
    private fun refreshFirebaseToken() {
        try {
            FirebaseInstanceId.getInstance().deleteInstanceId()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Fetches geofences for the current user and stores them as JSON in preferences. The result is
     * observed on the main thread, and offline calls go to handleOffline instead.
     */
    private fun fetchGeofenceData() {
        if (isOnline) {
            api.requestObservable(
                "getGeofenceData",
                prefs.userId(),
                "",
                "",
                "",
                0,
                ""
            ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object :
                    ApiCallback<ApiResult<ArrayList<GeofenceDataBean>>>(this) {
                    override fun onSuccess(data: ApiResult<ArrayList<GeofenceDataBean>>) {
                        // serializeNulls keeps null fields as explicit nulls in the stored JSON
                        // instead of leaving them out.
                        val json = GsonBuilder().serializeNulls().create().toJson(data.data)
                        prefs.saveGeofences(json)
                    }
                })
        } else {
            handleOffline()
        }
    }

    /**
     * Asks Play for update information. The dialog appears only when an update is available and
     * the flexible type is allowed, so an immediate-only update shows nothing.
     */
    private fun checkForAppUpdate() {
        if (isOnline) {
            appUpdateManager = AppUpdateManagerFactory.create(this)
            val appUpdateInfoTask = appUpdateManager?.appUpdateInfo
            appUpdateInfoTask?.addOnSuccessListener { appUpdateInfo ->
                Log.e("kp", "" + appUpdateInfo.updateAvailability())
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
                ) {
                    showNewVersionDialog(appUpdateInfo)
                }
            }
        }
    }

    /**
     * OK starts the flexible update flow with request code 1001 and then registers this activity
     * for install states. If starting the flow throws, the listener is removed again. Cancel only
     * closes the dialog.
     */
    private fun showNewVersionDialog(result: AppUpdateInfo?) {
        val builder = AlertDialog.Builder(this, R.style.MyDialogStyle)
        builder.setTitle(getString(R.string.new_version_title))
        builder.setMessage(getString(R.string.new_version_message))
        builder.setIcon(R.mipmap.ic_launcher)
        builder.setPositiveButton(R.string.ok) { dialog, _ ->
            result?.let {
                try {
                    appUpdateManager?.startUpdateFlowForResult(
                        it,
                        AppUpdateType.FLEXIBLE,
                        this@MainActivity,
                        1001
                    )
                    appUpdateManager?.registerListener(this@MainActivity)
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Unregistering right after a failed start keeps onStateUpdate from reacting
                    // to a flow that never began.
                    appUpdateManager?.unregisterListener(this@MainActivity)
                }
                dialog.dismiss()
            }
        }
        builder.setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
        builder.create().show()
    }

    /**
     * Checks again on each resume, so an update downloaded while the app was in the background
     * still offers its install snackbar.
     */
    override fun onResume() {
        super.onResume()
        appUpdateManager?.appUpdateInfo?.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                showUpdateSnackbar()
            }
        }
    }

    /**
     * The split-install listener is always removed, because mSplitInstallManager is set in
     * onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
        mSplitInstallManager.unregisterListener(installStateListener)
        // Removes the update listener if the install action was never tapped.
        appUpdateManager?.unregisterListener(this)
    }

    /**
     * Called by Play for flexible update progress once registered. Only the DOWNLOADED state leads
     * to the install snackbar.
     */
    override fun onStateUpdate(state: InstallState) {
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            showUpdateSnackbar()
        }
    }

    /**
     * The snackbar stays until its action is tapped. Install calls completeUpdate, which hands
     * over to Play to finish the install, and then removes this listener.
     */
    private fun showUpdateSnackbar() {
        val snackbar = Snackbar.make(
            binding.coordinatorLayout,
            getString(R.string.update_app_download),
            Snackbar.LENGTH_INDEFINITE
        )
        snackbar.setAction(getString(R.string.install)) {
            appUpdateManager?.completeUpdate()
            appUpdateManager?.unregisterListener(this)
        }
        snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.ActionBar))
        snackbar.show()
    }
}
