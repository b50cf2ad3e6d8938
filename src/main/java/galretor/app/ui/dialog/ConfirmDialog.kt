/*
 * Bottom-sheet confirmation dialog that shows a message with two labelled buttons. show stores the
 * texts and callback, onViewCreated copies the texts into the views, and each button reports its
 * choice before dismissing.
 */
package galretor.app.ui.dialog

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.fragment.app.FragmentManager

import galretor.app.R
import galretor.core.ui.BaseBottomDialogFragment

import org.jetbrains.anko.onClick

class ConfirmDialog : BaseBottomDialogFragment() {

    override val layoutRes: Int
        get() = R.layout.dialog_confirm

    /**
     * Set by show and read in onViewCreated, so show must run before the view is created.
     */
    lateinit var content: String
    lateinit var confirm: String
    lateinit var cancel: String
    lateinit var confirmColor: String
    lateinit var cancelColor: String
    lateinit var onSelect: (Boolean)-> Unit

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.contentTV).text = content
        requireView().findViewById<TextView>(R.id.confirmTV).text = confirm
        requireView().findViewById<TextView>(R.id.cancelTV).text = cancel

        // Cancel reports false and confirm reports true, each before dismissing, so the callback
        // runs exactly once per button tap.
        requireView().findViewById<TextView>(R.id.cancelTV).onClick {
            onSelect.invoke(false)
            dismiss()
        }
        requireView().findViewById<TextView>(R.id.confirmTV).onClick {
            onSelect.invoke(true)
            dismiss()
        }
    }

    /**
     * Button labels default to the Chinese words for confirm and cancel when the caller omits
     * them.
     */
    fun show(manager: FragmentManager, content: String, confirm: String = "确认",cancel:String = "取消", onSelect: (Boolean) -> Unit) {
        super.show(manager)
        this.content = content
        this.confirm = confirm
        this.cancel = cancel
        this.onSelect = onSelect
    }
}
