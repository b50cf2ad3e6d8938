/*
 * Shows the soft keyboard for one field and hides it for a whole activity, both through the
 * system's InputMethodManager.
 */
package galretor.core.utils

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

object KeyboardUtils {

    fun showKeyboard(et: EditText) {
        et.requestFocus()
        val manager = et.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT)
    }

    fun hideKeyboard(activity: Activity) {
        // When nothing has focus, the decor view's window token still names the activity's window,
        // so the keyboard can be hidden either way.
        val view = activity.currentFocus ?: activity.window.decorView
        val manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
