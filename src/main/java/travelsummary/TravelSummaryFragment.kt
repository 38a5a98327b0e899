/*
 * A Fragment subclass adding no members to what Fragment provides.
 */
package travelsummary

import androidx.fragment.app.Fragment

class TravelSummaryFragment : Fragment()
