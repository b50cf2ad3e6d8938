/*
 * A LinearLayoutManager whose smooth scrolls use a custom scroller. Its speed is set by factor,
 * and toCenter can make it center the target item.
 */
package galretor.core.widget

import android.content.Context
import android.util.DisplayMetrics
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

open class SmoothLinearLayoutManager(
        context: Context?,
        orientation: Int,
        reverseLayout: Boolean
) : LinearLayoutManager(context, orientation, reverseLayout) {

    var toCenter = false
    /**
     * The scroll speed per pixel is factor divided by the screen density. At 440 dpi, 55 gives
     * 0.125 ms per pixel, so a larger factor scrolls more slowly.
     */
    var factor = 55f

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State, position: Int) {
        // The superclass call starts a scroll first. The scroller built below is then started for
        // the same position.
        super.smoothScrollToPosition(recyclerView, state, position)
        val scroller = object : LinearSmoothScroller(recyclerView.context) {
            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                return factor / displayMetrics.densityDpi
            }

            // With toCenter the item ends in the middle of the list instead of at its nearest edge.
            override fun calculateDtToFit(viewStart: Int, viewEnd: Int, boxStart: Int, boxEnd: Int, snapPreference: Int): Int =
                if (toCenter) (boxStart + boxEnd) / 2 - (viewStart + viewEnd) / 2
                else super.calculateDtToFit(viewStart, viewEnd, boxStart, boxEnd, snapPreference)
        }
        // The target must be set before startSmoothScroll is called.
        scroller.targetPosition = position
        try {
            startSmoothScroll(scroller)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

}
