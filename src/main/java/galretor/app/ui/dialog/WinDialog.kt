package galretor.app.ui.dialog

import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentManager
import galretor.app.R
import galretor.core.ui.BaseDialogFragment
import kotlinx.android.synthetic.main.dialog_win.view.*
import org.jetbrains.anko.onClick

/**
 * Shows a dialog whose close icon only dismisses it and whose checkout button dismisses it and
 * then runs action. Unlike the other dialogs, it does not change cancelability.
 */
class WinDialog : BaseDialogFragment() {

    override val layoutRes = R.layout.dialog_win

    lateinit var action: () -> Unit

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().closeIV.onClick {
            dismiss()
        }

        requireView().checkoutTV.onClick {
            dismiss()
            action()
        }
    }

    /**
     * action must be set before checkout is tapped, because reading the unset lateinit throws.
     */
    fun show(manager: FragmentManager, action: () -> Unit) {
        super.show(manager)
        this.action = action
    }
}
