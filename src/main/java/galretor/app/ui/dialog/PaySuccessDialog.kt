package galretor.app.ui.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.view.View

import androidx.fragment.app.FragmentManager

import galretor.app.R
import galretor.core.ui.BaseDialogFragment

import kotlinx.android.synthetic.main.dialog_pay_success.*

import org.jetbrains.anko.onClick

class PaySuccessDialog : BaseDialogFragment() {
    var action: (() -> Unit)? = null

    override val layoutRes: Int
        get() = R.layout.dialog_pay_success

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        closeIV.onClick {
            dismiss()
        }
    }

    /**
     * action runs on every dismissal, from the close button or any other path. An instance the
     * system re-creates (after a rotation, say) has none, since show() never ran there.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        action?.invoke()
    }

    fun show(
        manager: FragmentManager,
        action: () -> Unit
    ) {
        super.show(manager)
        this.action = action
    }
}
