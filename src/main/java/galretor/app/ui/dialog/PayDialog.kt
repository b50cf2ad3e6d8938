/*
 * Bottom payment sheet: show() stores the amount and a callback, and setup(), run 100 ms after the
 * view is created, fills in the total and wires a two-way choice between WeChat and Alipay. Paying
 * closes the sheet and passes "app-wechat" or "app-alipay" to the callback.
 */
package galretor.app.ui.dialog

import android.os.Bundle
import android.view.View

import androidx.fragment.app.FragmentManager

import galretor.app.R
import galretor.core.ui.BaseBottomDialogFragment

import kotlinx.android.synthetic.main.dialog_pay.*

import org.jetbrains.anko.onClick

class PayDialog : BaseBottomDialogFragment() {
    lateinit var total: String

    lateinit var action: (String) -> Unit

    override val layoutRes: Int
        get() = R.layout.dialog_pay

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        closeIV.postDelayed({
            setup()
        }, 100)
    }

    private fun setup() {
        closeIV.onClick { dismiss() }
        totalTV.text = total

        wechatTV.onClick {
            wechatTV.isSelected = true
            aliTV.isSelected = false
        }
        aliTV.onClick {
            aliTV.isSelected = true
            wechatTV.isSelected = false
        }
        // Simulating a tap selects WeChat by default, so exactly one method is selected before pay
        // is pressed.
        wechatTV.callOnClick()

        payTV.onClick {
            dismiss()
            action.invoke(if (wechatTV.isSelected) "app-wechat" else "app-alipay")
        }
    }

    fun show(
        manager: FragmentManager,
        total: String,
        action: (String) -> Unit
    ) {
        super.show(manager)
        this.total = total
        this.action = action
    }
}
