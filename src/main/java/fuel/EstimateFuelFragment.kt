/*
 * A Fragment subclass adding no members to what Fragment provides.
 */
package fuel

import androidx.fragment.app.Fragment

class EstimateFuelFragment : Fragment()
