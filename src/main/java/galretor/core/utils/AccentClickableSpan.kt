/*
 * Clickable text span, drawn in an accent colour with no underline or shadow, that passes clicks
 * and long clicks to one callback. A non-null tag on the widget swallows the next click: the tag
 * is cleared and the callback is skipped. A null widget still reaches the callback.
 */
package galretor.core.utils

import android.graphics.Color
import android.text.TextPaint
import android.view.View

class AccentClickableSpan(
    val colorInt: Int = Color.parseColor("#898FB9"),
    val colorPressInt: Int = colorInt,
    val onClick: (isLongClick: Boolean) -> Unit
) : CoreClickableSpan() {

    var isPressed: Boolean = false


    override fun onClick(widget: View?) {
        if (widget != null && widget.tag != null) {
            widget.tag = null
        } else {
            onClick.invoke(false)
        }
    }

    override fun onLongClick(widget: View) {

        if (widget.tag != null) {
            widget.tag = null
        } else {
            onClick.invoke(true)
        }

    }

    override fun updateDrawState(ds: TextPaint?) {
        ds?.color = if (isPressed) colorPressInt else colorInt
        ds?.isUnderlineText = false
        ds?.clearShadowLayer()
    }
}
