/*
 * A Fragment subclass adding no members to what Fragment provides.
 */
package railwayemployee

import androidx.fragment.app.Fragment

class RailwayEmployeeFragment : Fragment()
