/*
 * A Fragment subclass adding no members to what Fragment provides.
 */
package fragments

import androidx.fragment.app.Fragment

class DefaultGpsFragment : Fragment()
