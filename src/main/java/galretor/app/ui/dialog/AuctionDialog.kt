/*
 * Shows the auction welcome dialog, with texts and link URLs read from the "auction" section of
 * AppShare.initInfo. The main button dismisses only once the agreement row is ticked, and the
 * rules and agreement links open WebActivity. However the dialog closes, onDismiss reports to the
 * callback passed to show() whether it closed through agreement.
 */
package galretor.app.ui.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentManager
import galretor.app.AppShare
import galretor.app.R
import galretor.app.ui.common.WebActivity
import galretor.core.ui.BaseDialogFragment
import galretor.core.widget.SimpleToast
import kotlinx.android.synthetic.main.dialog_auction.*
import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity

/**
 * 拍卖欢迎弹框
 *
 */
class AuctionDialog : BaseDialogFragment() {

    /**
     * Set only by the main button after agreement; read in onDismiss.
     */
    var fromAgree = false
    // Unset on an instance the system re-creates (after a rotation, say): show() never ran there.
    var action: ((Boolean) -> Unit)? = null

    override val layoutRes = R.layout.dialog_auction

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val ruleUrl: String
        val agreement: String
        // Missing initInfo or sections leave both URLs empty and the texts null. rules_detail_url
        // is read from "welcome", but auction_agreement from "auction" itself.
        with(AppShare.initInfo?.optJSONObject("auction")) {
            this?.optJSONObject("welcome").let {
                ruleUrl = it?.optString("rules_detail_url") ?: ""
                agreement = this?.optString("auction_agreement") ?: ""
                titleTV.text = it?.optString("title")
                descTV.text = it?.optString("desc")
                dismissTV.text = it?.optString("button")
            }
        }

        dismissTV.onClick {
            if (!protocolLL.isSelected) {
                SimpleToast.show("请先同意FansMall用户协议")
                return@onClick
            }
            fromAgree = true
            dismiss()
        }

        detailTV.onClick {
            // 短时间内禁止重复点击
            it?.isEnabled = false
            // Re-enables after 200 ms, so a quick double tap doesn't open two WebActivity screens.
            it?.postDelayed({ it.isEnabled = true }, 200)
            context?.startActivity<WebActivity>("url" to ruleUrl, "title" to titleTV.text)
        }

        protocolLL.onClick {
            protocolLL.isSelected = !protocolLL.isSelected
            inflateDismissTV()
        }

        protocolTV.onClick {
            it?.isEnabled = false
            it?.postDelayed({ it.isEnabled = true }, 200)
            context?.startActivity<WebActivity>(
                "url" to agreement,
                "title" to "FansMall用户协议"
            )
        }

        // Simulates one tap so the agreement starts ticked and the button gets its enabled
        // background.
        protocolLL.callOnClick()
    }

    override fun onStart() {
        super.onStart()
        dialog!!.setCanceledOnTouchOutside(true)
        dialog!!.setCancelable(true)
    }

    private fun inflateDismissTV() {
        dismissTV.setBackgroundResource(
            if (protocolLL.isSelected)
                R.drawable.accent_4
            else
                R.drawable.order_cancel_bg
        )
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        action?.invoke(fromAgree)
    }

    /**
     * Use this overload to receive the result; with the plain show, action stays null and the
     * result is dropped.
     */
    fun show(manager: FragmentManager, action: (Boolean) -> Unit) {
        super.show(manager)
        this.action = action
    }
}
