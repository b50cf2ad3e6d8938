/*
 * Shows a short, centered toast with a custom layout, built from the application instance held by
 * Core. The status flag picks which of two layouts is inflated. Both must have a TextView with the
 * id contentTV.
 */
package galretor.core.widget

import android.view.Gravity
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import galretor.core.Core
import galretor.core.R
import org.jetbrains.anko.runOnUiThread

object SimpleToast {
    fun show(content: String?, status: Boolean = false) {
        // Null or empty text shows nothing.
        if (content.isNullOrEmpty()) return
        // The work is posted to the UI thread, so show can be called from any thread.
        Core.instance.runOnUiThread {
            val toast = Toast.makeText(Core.instance, content, Toast.LENGTH_SHORT)
            val inflater = LayoutInflater.from(Core.instance)
            // status true picks R.layout.toast; false, the default, picks R.layout.toast_simple.
            val view = inflater.inflate(if (status) R.layout.toast else R.layout.toast_simple, null)
            val contentTV = view.findViewById<TextView>(R.id.contentTV)
            contentTV.text = content
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.view = view
            toast.show()
        }
    }
}
