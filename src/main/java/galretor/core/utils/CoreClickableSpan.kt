package galretor.core.utils

import android.text.style.ClickableSpan
import android.view.View

/**
 * A clickable span that also takes long clicks.
 */
abstract class CoreClickableSpan : ClickableSpan() {

    abstract fun onLongClick(widget: View)
}
