package com.taltator.flitrack.vts.models

/** A geofence as the server sends it: a circle around a point. */
data class GeofenceDataBean(
    val id: String? = null,
    val name: String? = null,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val radius: Double = 0.0
)
