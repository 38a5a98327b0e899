/*
 * A Fragment subclass adding no members to what Fragment provides.
 */
package patrolman

import androidx.fragment.app.Fragment

class PatrolManFragment : Fragment()
