package galretor.app.widget

import android.content.Context

import galretor.core.widget.SmoothLinearLayoutManager

/**
 * Smooth-scrolls the chosen item to the centre.
 */
class CenterLayoutManager(context: Context?, orientation: Int, reverseLayout: Boolean) :
    SmoothLinearLayoutManager(context, orientation, reverseLayout) {

    init {
        toCenter = true
    }
}
