/*
 * A Fragment subclass adding no members to what Fragment provides.
 */
package geofencetrip

import androidx.fragment.app.Fragment

class GeofenceTripFragment : Fragment()
