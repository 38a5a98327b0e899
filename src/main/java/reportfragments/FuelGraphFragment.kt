/*
 * A Fragment subclass adding no members to what Fragment provides.
 */
package reportfragments

import androidx.fragment.app.Fragment

class FuelGraphFragment : Fragment()
