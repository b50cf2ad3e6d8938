/*
 * Keeps at most one ProgressDialog on screen at a time, held in a shared nullable field. Any error
 * from showing or dismissing is printed and not passed on.
 */
package galretor.core.widget

import androidx.fragment.app.FragmentActivity

object SimpleHUD {

    private var dialog: ProgressDialog? = null

    fun show(activity: FragmentActivity) {
        try {
            // Dismisses a dialog already shown before the field is replaced, so no earlier dialog
            // is left open.
            dismiss()
            dialog = ProgressDialog()
            dialog?.show(activity.supportFragmentManager)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    fun dismiss() {
        try {
            // Lets dismissal go ahead even after the activity has saved its state.
            dialog?.dismissAllowingStateLoss()
            dialog = null
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

}
