/*
 * A Fragment subclass adding no members to what Fragment provides.
 */
package stoppage

import androidx.fragment.app.Fragment

class StoppageSummaryFragment : Fragment()
