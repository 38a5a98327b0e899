/*
 * A Fragment subclass adding no members to what Fragment provides.
 */
package announcement

import androidx.fragment.app.Fragment

class AnnouncementFragment : Fragment()
