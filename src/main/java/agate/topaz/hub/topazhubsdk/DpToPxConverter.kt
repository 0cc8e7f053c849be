/*
 * Converts dp to pixels by multiplying by the system display density and rounding, e.g. 10 dp at
 * density 2.75 gives 27.5, which rounds to 28.
 */
package agate.topaz.hub.topazhubsdk

import android.content.res.Resources
import kotlin.math.roundToInt

class DpToPxConverter {
    fun DpToPx(dp: Int?) : Int {
        return (dp!! * Resources.getSystem().displayMetrics.density).roundToInt()
    }
}
