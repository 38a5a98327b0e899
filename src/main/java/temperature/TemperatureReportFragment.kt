/*
 * A Fragment subclass adding no members to what Fragment provides.
 */
package temperature

import androidx.fragment.app.Fragment

class TemperatureReportFragment : Fragment()
