/*
 * Works like the accent span, but the callback also receives the clicked view. Its press colour
 * depends on isPressed, which this class never sets. Because colorPressInt defaults to colorInt, a
 * press looks the same unless a separate press colour is given.
 */
package galretor.core.utils

import android.graphics.Color
import android.text.TextPaint
import android.view.View

class AccentClickableWidgetSpan(
    val colorInt: Int = Color.parseColor("#898FB9"),
    val colorPressInt: Int = colorInt,
    val onClick: (isLongClick: Boolean, view: View ) -> Unit
) : CoreClickableSpan() {

    var isPressed: Boolean = false


    override fun onClick(widget: View) {
        if (widget.tag != null) {
            widget.tag = null
        } else {
            onClick.invoke(false, widget)
        }
    }

    override fun onLongClick(widget: View) {

        if (widget.tag != null) {
            widget.tag = null
        } else {
            onClick.invoke(true, widget)
        }

    }

    override fun updateDrawState(ds: TextPaint?) {
        ds?.color = if (isPressed) colorPressInt else colorInt
        ds?.isUnderlineText = false
        ds?.clearShadowLayer()
    }
}
