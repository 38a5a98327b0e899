/*
 * A Fragment subclass adding no members to what Fragment provides.
 */
package digitalport

import androidx.fragment.app.Fragment

class DigitalPortFragment : Fragment()
