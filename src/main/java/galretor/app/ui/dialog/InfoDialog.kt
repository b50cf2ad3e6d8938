/*
 * Centered message dialog with up to two buttons: show() stores the text, optional labels and a
 * callback, and onViewCreated copies them into the layout. A button whose label is null or empty
 * is hidden, and the divider shows only when both buttons are visible, so cancel = null with
 * confirm = "OK" shows one button and no divider. Taps pass the dialog and true for confirm or
 * false for cancel.
 */
package galretor.app.ui.dialog

import android.os.Bundle
import android.view.View

import androidx.fragment.app.FragmentManager

import galretor.app.R
import galretor.core.extensions.isVisible
import galretor.core.extensions.toVisibility
import galretor.core.extensions.toVisibilityReverse
import galretor.app.extension.onSingleClick
import galretor.core.ui.BaseDialogFragment

import kotlinx.android.synthetic.main.dialog_inform.*

/**
 * 信息提示框
 *
 */
class InfoDialog : BaseDialogFragment() {

    lateinit var content: String
    var cancel: String? = null
    var confirm: String? = null
    // Gets the dialog itself, since neither button here dismisses it.
    lateinit var action: (InfoDialog, Boolean) -> Unit

    override val layoutRes: Int
        get() = R.layout.dialog_inform

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // content is lateinit, so this needs show() to have run first.
        contentTV.text = content
        cancelTV.text = cancel
        confirmTV.text = confirm
        // cancel逻辑
        cancelTV.visibility = (cancel.isNullOrEmpty()).toVisibilityReverse()
        // confirm逻辑
        confirmTV.visibility = (confirm.isNullOrEmpty()).toVisibilityReverse()
        // divider逻辑
        dividerV.visibility = (cancelTV.isVisible() && confirmTV.isVisible()).toVisibility()
        // 点击事件
        confirmTV.onSingleClick {
            action.invoke(this, true)
        }
        cancelTV.onSingleClick {
            action.invoke(this, false)
        }
    }

    fun show(
        manager: FragmentManager,
        content: String,
        cancel: String? = null,
        confirm: String? = null,
        action: (InfoDialog, Boolean) -> Unit
    ) {
        super.show(manager)
        this.content = content
        this.cancel = cancel
        this.confirm = confirm
        this.action = action
    }
}
