/*
 * Gathers the screen names, an intent extra key, and the mapping from server screen ids to names.
 * ALL_SCREEN_IDS_HASHTABLE is a LinkedHashMap, so iterating it yields entries in insertion order.
 * enabledIds lives only in process memory; saveEnabledIds sets it, enabledIds reads it, and it is
 * lost when the process ends.
 */
package utils

/**
 * As a Kotlin object, its values are built once on first access and shared by the whole process.
 */
object Constants {
    // Screen names, each equal to the drawer title of its screen
    const val DASHBOARD = "Dashboard"
    const val LIVE_TRACKING = "Live tracking"
    const val VEHICLE_STATUS = "Vehicle status"
    const val TRAVEL_SUMMARY = "Travel summary"
    const val TRIP_SUMMARY = "Trip summary"
    const val DAILY_TRAVEL_DETAIL = "Daily travel detail"
    const val STOPPAGE_SUMMARY = "Stoppage summary"
    const val ALERT = "Alert"
    const val DISTANCE_SUMMARY = "Distance summary"
    const val SUPPORT = "Support"
    const val SYSTEM_LOG = "System log"
    const val GPS_DEVICE = "GPS device"
    const val FUEL_GRAPH = "Fuel graph"
    const val WEAPON_TRACKING = "Weapon tracking"
    const val RF_ID_REPORT = "RFID report"
    const val TEMPERATURE_REPORT = "Temperature report"
    const val MACHINE_SUMMARY = "Machine summary"
    const val DIGITAL_PORT_SUMMARY = "Digital port summary"
    const val RAILWAY_EMPLOYEE_REPORT = "Railway employee report"
    const val PATROL_MAN_REPORT = "Patrol man report"
    const val ESTIMATE_FUEL = "Estimate fuel"
    const val GEOFENCE_TRIP_SUMMARY = "Geofence trip summary"
    const val VEHICLE_EXPIRY = "Vehicle expiry"
    const val ANNOUNCEMENT_DETAIL = "Announcement"
    const val FUEL_SUMMARY = "Fuel summary"

    const val EXTRA_OPEN_ANNOUNCEMENT = "openAnnouncement"

    /** Screen id to screen name; the drawer and the first screen follow this order. */
    val ALL_SCREEN_IDS_HASHTABLE: LinkedHashMap<String, String> = linkedMapOf(
        "1475" to DASHBOARD,
        "1780" to LIVE_TRACKING,
        "1781" to VEHICLE_STATUS,
        "1217" to TRAVEL_SUMMARY,
        "1218" to TRIP_SUMMARY,
        "1219" to DAILY_TRAVEL_DETAIL,
        "1243" to STOPPAGE_SUMMARY,
        "1212" to ALERT,
        "1228" to DISTANCE_SUMMARY,
        "1230" to GPS_DEVICE,
        "1231" to FUEL_GRAPH,
        "1232" to FUEL_SUMMARY,
        "1233" to ESTIMATE_FUEL,
        "1234" to TEMPERATURE_REPORT,
        "1235" to RF_ID_REPORT,
        "1236" to WEAPON_TRACKING,
        "1237" to MACHINE_SUMMARY,
        "1238" to DIGITAL_PORT_SUMMARY,
        "1239" to RAILWAY_EMPLOYEE_REPORT,
        "1240" to PATROL_MAN_REPORT,
        "1241" to GEOFENCE_TRIP_SUMMARY,
        "1242" to VEHICLE_EXPIRY,
        "1244" to ANNOUNCEMENT_DETAIL
    )

    /**
     * Empty until saveEnabledIds runs. It is not written to AppPreferences, so it does not survive
     * a restart.
     */
    private var enabledIds: List<String> = ArrayList()

    /**
     * Replaces the whole list. For example, saving ["1475","1212"] makes enabledIds return exactly
     * those two, in that order.
     */
    fun saveEnabledIds(ids: ArrayList<String>) {
        enabledIds = ids
    }

    fun enabledIds(): List<String> = enabledIds

    /** Argument key of the screen id a report opens with. */
    fun screenIdKey(): String = "screenId"
}
