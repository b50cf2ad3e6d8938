/*
 * Lets the user drag a floating view inside a band of the screen and turns short, still taps into
 * a click. Down records the position and time. Each move shifts the target by the change since the
 * previous event and clamps it. Up fires performClick only when there was no drag and the press
 * lasted under 500 ms.
 */
package galretor.app.ui.product

import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.gyf.immersionbar.ImmersionBar
import galretor.core.extensions.asDp

// 拖动悬浮图标，短按时触发点击
class DraggableTouchListener(
        val target: FrameLayout,
        val activity: ProductDetailActivity
): View.OnTouchListener {
    /**
     * Holds the raw position of the last processed event, not only the down point.
     */
    private var downX = 0
    private var downY = 0
    /**
     * Set by any move step over 2 pixels, and cleared on down and on multi-finger moves.
     */
    private var touchConsumedByMove = false
    private var lastDownTime = 0L

    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.rawX.toInt()
                downY = event.rawY.toInt()
                touchConsumedByMove = false
                lastDownTime = System.currentTimeMillis()
            }
            MotionEvent.ACTION_MOVE -> {
                if (event.pointerCount == 1) {
                    val offsetX = event.rawX.toInt() - downX
                    val offsetY = event.rawY.toInt() - downY
                    // Re-anchoring on every move makes each offset per step. So a slow drag of 1
                    // pixel per event never counts as a drag.
                    downX = event.rawX.toInt()
                    downY = event.rawY.toInt()
                    val targetAfterMoveX = target.x + offsetX
                    val targetAfterMoveY = target.y + offsetY
                    // Horizontal range is 0 to screen width minus 85dp.
                    target.x = Math.min(target.resources.displayMetrics.widthPixels.toFloat() - 85.asDp(),
                            Math.max(0f, targetAfterMoveX))
                    // Vertical range runs from 44dp below the status bar to 118dp (68+50) above
                    // the navigation bar.
                    target.y = Math.min(target.resources.displayMetrics.heightPixels.toFloat() - (68.asDp() + 50.asDp() + ImmersionBar.getNavigationBarHeight(activity)),
                            Math.max((44.asDp() + ImmersionBar.getStatusBarHeight(activity)).toFloat(), targetAfterMoveY))
                    //移动超过2像素才算作拖动
                    if (Math.abs(offsetX) > 2 || Math.abs(offsetY) > 2) {
                        touchConsumedByMove = true
                    }
                } else {
                    // A second finger stops the move and clears the drag flag.
                    touchConsumedByMove = false
                }
            }
            MotionEvent.ACTION_UP -> {
                if (!touchConsumedByMove) {
                    // The 500 ms tap window is measured from the down event.
                    if (System.currentTimeMillis() - lastDownTime < 500) {
                        // The click fires after 110 ms, and anything thrown by the click handler
                        // is caught and printed.
                        target.postDelayed({
                            try {
                                target.performClick()
                            } catch (e: Throwable) {
                                e.printStackTrace()
                            }
                        }, 110)
                    }
                }
            }
        }
        // Returning true consumes the whole gesture, so clicks reach the view only through
        // performClick.
        return true
    }
}
