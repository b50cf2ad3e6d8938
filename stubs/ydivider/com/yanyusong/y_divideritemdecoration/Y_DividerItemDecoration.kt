// Stand-in for Y_DividerItemDecoration (com.yanyusong.y_divideritemdecoration), which no registry
// here serves: only the members this app calls. Each item is offset by the widths (dp) of the lines
// its divider describes, and the lines are drawn in those gaps, shortened by their end paddings.
package com.yanyusong.y_divideritemdecoration

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class Y_DividerItemDecoration(context: Context?) : RecyclerView.ItemDecoration() {
    private val paint = Paint()

    /** The lines around the item at itemPosition; null for none. */
    abstract fun getDivider(itemPosition: Int): Y_Divider?

    /** Line widths in px, left, top, right, bottom; null while the view has no adapter position. */
    private fun widths(parent: RecyclerView, view: View): Pair<Y_Divider, FloatArray>? {
        val position = parent.getChildAdapterPosition(view)
        val d = (if (position == RecyclerView.NO_POSITION) null else getDivider(position)) ?: return null
        val density = parent.resources.displayMetrics.density
        return d to FloatArray(4) { d.lines[it]?.takeIf { s -> s.isHave }?.let { s -> s.widthDp * density } ?: 0f }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val w = widths(parent, view)?.second ?: FloatArray(4)
        outRect.set(w[0].toInt(), w[1].toInt(), w[2].toInt(), w[3].toInt())
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val density = parent.resources.displayMetrics.density
        for (i in 0 until parent.childCount) {
            val v = parent.getChildAt(i)
            val (d, w) = widths(parent, v) ?: continue
            for (side in 0..3) {
                val s = d.lines[side]?.takeIf { it.isHave && it.color != 0 } ?: continue
                val start = s.startPaddingDp * density
                val end = s.endPaddingDp * density
                paint.color = s.color
                when (side) {
                    0 -> c.drawRect(v.left - w[0], v.top + start, v.left.toFloat(), v.bottom - end, paint)
                    1 -> c.drawRect(v.left + start, v.top - w[1], v.right - end, v.top.toFloat(), paint)
                    2 -> c.drawRect(v.right.toFloat(), v.top + start, v.right + w[2], v.bottom - end, paint)
                    else -> c.drawRect(v.left + start, v.bottom.toFloat(), v.right - end, v.bottom + w[3], paint)
                }
            }
        }
    }
}

/** One side's line: its color, width and the paddings at its two ends, lengths in dp. */
class Y_SideLine(val isHave: Boolean, val color: Int, val widthDp: Float, val startPaddingDp: Float, val endPaddingDp: Float)

/** The lines around one item (left, top, right, bottom); a null side has none. */
class Y_Divider(val lines: List<Y_SideLine?>)

class Y_DividerBuilder {
    private val lines = arrayOfNulls<Y_SideLine>(4)

    private fun set(side: Int, line: Y_SideLine) = apply { lines[side] = line }

    fun setLeftSideLine(isHave: Boolean, color: Int, widthDp: Float, startPaddingDp: Float, endPaddingDp: Float) =
        set(0, Y_SideLine(isHave, color, widthDp, startPaddingDp, endPaddingDp))

    fun setTopSideLine(isHave: Boolean, color: Int, widthDp: Float, startPaddingDp: Float, endPaddingDp: Float) =
        set(1, Y_SideLine(isHave, color, widthDp, startPaddingDp, endPaddingDp))

    fun setRightSideLine(isHave: Boolean, color: Int, widthDp: Float, startPaddingDp: Float, endPaddingDp: Float) =
        set(2, Y_SideLine(isHave, color, widthDp, startPaddingDp, endPaddingDp))

    fun setBottomSideLine(isHave: Boolean, color: Int, widthDp: Float, startPaddingDp: Float, endPaddingDp: Float) =
        set(3, Y_SideLine(isHave, color, widthDp, startPaddingDp, endPaddingDp))

    fun create() = Y_Divider(lines.toList())
}
