/*
 * Declares a Fragment subclass with no members, so it keeps all of Fragment's default behaviour.
 */
package vehicleexpiry

import androidx.fragment.app.Fragment

class VehicleExpiryFragment : Fragment()
