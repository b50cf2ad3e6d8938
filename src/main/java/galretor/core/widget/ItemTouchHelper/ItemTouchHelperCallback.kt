package galretor.core.widget.ItemTouchHelper

import android.view.View
import android.view.ViewGroup

/**
 * Says which part of a row slides and how far. By default the row is a container whose top-most
 * (last) child is the content that slides left, uncovering the actions laid out beneath it.
 */
open class ItemTouchHelperCallback {

    open fun getContentView(row: View): View? = (row as? ViewGroup)?.takeIf { it.childCount > 1 }?.let { it.getChildAt(it.childCount - 1) }

    /**
     * The width of the actions under the content: the widest of the other children.
     */
    open fun getActionWidth(row: View): Int {
        val group = row as? ViewGroup ?: return 0
        return (0 until group.childCount - 1).maxOfOrNull { group.getChildAt(it).width } ?: 0
    }
}
