/*
 * Watches a RecyclerView's touches and slides one row's content sideways, asking the callback for
 * that content view and how far it may travel. A down event picks the row under the finger and
 * records where its content rests. A later move that passes the touch slop, and is more horizontal
 * than vertical, starts a drag, after which the list sends the gesture to onTouchEvent. opened
 * holds the content view left open, so a touch on any other row closes it first.
 * attachToRecyclerView both reads the slop and registers the listener.
 */
package galretor.core.widget.ItemTouchHelper

import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

import androidx.recyclerview.widget.RecyclerView

import kotlin.math.abs

/**
 * Swipe-to-reveal rows: dragging a row left slides its content over the actions beneath it; a row
 * dragged past half of its actions stays open until it is closed or another row is touched.
 */
class ItemTouchHelperExtension(private val callback: ItemTouchHelperCallback) : RecyclerView.OnItemTouchListener {

    private var opened: View? = null
    private var content: View? = null
    private var actionWidth = 0
    private var downX = 0f
    private var downY = 0f
    private var startX = 0f
    private var dragging = false
    private var touchSlop = 0

    fun attachToRecyclerView(recyclerView: RecyclerView) {
        touchSlop = ViewConfiguration.get(recyclerView.context).scaledTouchSlop
        recyclerView.addOnItemTouchListener(this)
    }

    fun closeOpened() {
        opened?.animate()?.translationX(0f)?.setDuration(150)?.start()
        opened = null
    }

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dragging = false
                downX = e.x
                downY = e.y
                val row = rv.findChildViewUnder(e.x, e.y)
                content = row?.let { callback.getContentView(it) }
                actionWidth = row?.let { callback.getActionWidth(it) } ?: 0
                startX = content?.translationX ?: 0f
                // This runs after content is read, so touching the open row's own content keeps it
                // open; opened holds a content view, not a row.
                if (opened != null && opened != content) closeOpened()
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = e.x - downX
                // Only a row with a content view and a positive action width can start a drag.
                if (!dragging && content != null && actionWidth > 0 && abs(dx) > touchSlop && abs(dx) > abs(e.y - downY)) {
                    dragging = true
                    rv.parent?.requestDisallowInterceptTouchEvent(true)
                }
            }
        }
        // Once this returns true, RecyclerView sends the rest of the gesture to onTouchEvent
        // instead.
        return dragging
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        val view = content ?: return
        when (e.actionMasked) {
            // The content follows the finger from where it rested, clamped to between -actionWidth
            // and 0. With actionWidth 200, startX 0 and a move from x 300 to x 100, the offset is
            // -200.
            MotionEvent.ACTION_MOVE -> view.translationX = (startX + e.x - downX).coerceIn(-actionWidth.toFloat(), 0f)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false
                if (view.translationX < -actionWidth / 2f) {
                    view.animate().translationX(-actionWidth.toFloat()).setDuration(150).start()
                    opened = view
                } else {
                    // Setting opened first makes closeOpened animate this view back to 0 and then
                    // clear opened.
                    opened = view
                    closeOpened()
                }
            }
        }
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
}
