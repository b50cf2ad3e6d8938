package galretor.core.extensions

import android.view.View

fun View.gone() {
    visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

fun View.isVisible(): Boolean = visibility == View.VISIBLE

val View.isVisible: Boolean
    @JvmName("isVisibleProperty") get() = isVisible()

/**
 * true gives VISIBLE; false gives GONE, or INVISIBLE (keeping the view's space) when visible is
 * false.
 */
fun Boolean.toVisibility(visible: Boolean = true): Int =
    if (this) View.VISIBLE else if (visible) View.GONE else View.INVISIBLE

fun Boolean.toVisibilityReverse(visible: Boolean = true): Int = (!this).toVisibility(visible)
