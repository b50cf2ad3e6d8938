/*
 * Draws a rounded background behind the characters from startIndex to endIndex, line by line, as
 * the text is laid out. Each call clips that range to the current line and fills a rectangle from
 * the measured text widths. Corners are rounded only where the range really starts or ends, so a
 * range that wraps reads as one shape.
 */
package galretor.core.widget

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.text.style.LineBackgroundSpan
import galretor.core.extensions.asDp
import kotlin.math.roundToInt

class SPLSpan(
    var backgroundColor: Int,
    val startIndex: Int,
    val endIndex: Int
) : LineBackgroundSpan {

    override fun drawBackground(
        c: Canvas,
        p: Paint,
        left: Int,
        right: Int,
        top: Int,
        baseline: Int,
        bottom: Int,
        text: CharSequence,
        start: Int,
        end: Int,
        currentLineNumber: Int
    ) {
        // Clips the range to this line. On a line with no overlap, spanStart is at least spanEnd
        // and nothing is drawn.
        val spanStart = Math.max(start, startIndex)
        val spanEnd = Math.min(end, endIndex)
        if (spanStart < spanEnd) {
            // Lines after the first lose 1dp at the top and lines before the last lose 1dp at the
            // bottom, so the rectangles of stacked lines don't touch.
            val topInset = if (currentLineNumber == 0) 0 else 1.asDp()
            val bottomInset = if (end == text.length) 0 else 1.asDp()
            val radiusDp = 4.asDp()
            // X positions are text widths measured from the line start.
            val startX = p.measureText(text, start, spanStart)
            val endX = startX + (p.measureText(text, spanStart, spanEnd)).roundToInt()
            // The paint is shared with the text drawing, so its color is saved here and restored
            // below.
            val paintColor = p.color
            p.color = backgroundColor
            val path = Path()
            val rectF = RectF(startX, top + topInset.toFloat(), endX, bottom - bottomInset.toFloat())
            // A start on an earlier line leaves this edge square, so wrapped pieces join up.
            val startRadius = if (spanStart == startIndex) radiusDp.toFloat() else 0f
            val endRadius = if (spanEnd == endIndex) radiusDp.toFloat() else 0f
            // Radii are x,y pairs for the top-left, top-right, bottom-right and bottom-left
            // corners.
            val radius = floatArrayOf(
                startRadius, startRadius,
                endRadius, endRadius,
                endRadius, endRadius,
                startRadius, startRadius
            )
            path.addRoundRect(rectF, radius, Path.Direction.CW)
            c.drawPath(path, p)
            p.color = paintColor
        }
    }
}
