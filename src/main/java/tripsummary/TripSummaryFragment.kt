/*
 * A Fragment subclass adding no members to what Fragment provides.
 */
package tripsummary

import androidx.fragment.app.Fragment

class TripSummaryFragment : Fragment()
