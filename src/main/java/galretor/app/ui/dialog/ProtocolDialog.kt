/*
 * Shows an agreement dialog that cannot be cancelled. Its text view holds two clickable links, and
 * each opens WebActivity with Config.info.protocolUrl and its own title. onViewCreated styles the
 * links over fixed character ranges and wires the two buttons. Both buttons dismiss the dialog
 * before reporting the choice through onAction. show assigns onAction right after super.show, so a
 * caller passes the callback there or sets the property directly.
 */
package galretor.app.ui.dialog

import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import androidx.fragment.app.FragmentManager
import galretor.app.R
import galretor.app.config.Config
import galretor.app.ui.common.WebActivity
import galretor.core.extensions.resColor
import galretor.core.ui.BaseDialogFragment
import kotlinx.android.synthetic.main.dialog_protocol.view.*
import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity

open class ProtocolDialog : BaseDialogFragment() {

    override val layoutRes = R.layout.dialog_protocol

    override fun onStart() {
        super.onStart()
        // Together these calls stop dismissal by an outside touch or the back key, so the user
        // leaves through one of the buttons.
        dialog!!.setCanceledOnTouchOutside(false)
        dialog!!.setCancelable(false)
    }

    /**
     * Receives 0 for cancel and 1 for agree; while it is null, the choice is dropped.
     */
    var onAction: ((index: Int) -> Unit)? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without LinkMovementMethod the ClickableSpans below never receive clicks, and the
        // transparent highlight hides the tint shown while a link is pressed.
        requireView().protocolTV.movementMethod = LinkMovementMethod.getInstance()
        requireView().protocolTV.highlightColor = Color.TRANSPARENT
        // The two links cover fixed character ranges of the protocol text
        requireView().protocolTV.text = SpannableStringBuilder(requireView().protocolTV.text).apply {
            // The end index is exclusive, so this span covers characters 12 through 17, which is
            // six characters. The layout's text must be at least 25 characters long, or setSpan
            // throws.
            setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    context?.startActivity<WebActivity>("url" to Config.info.protocolUrl, "title" to "用户协议")
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    // Links draw in the accent color without underline or shadow; the second span
                    // repeats this styling.
                    ds.color = resColor(R.color.text_accent)
                    ds.isUnderlineText = false
                    ds.clearShadowLayer()
                }
            }, 12, 18, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    context?.startActivity<WebActivity>("url" to Config.info.protocolUrl, "title" to "隐私政策")
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = resColor(R.color.text_accent)
                    ds.isUnderlineText = false
                    ds.clearShadowLayer()
                }
            }, 19, 25, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        requireView().cancelTV.onClick {
            dismiss()
            onAction?.invoke(0)
        }
        requireView().agreeTV.onClick {
            dismiss()
            onAction?.invoke(1)
        }
    }

    fun show(manager: FragmentManager?, onAction: ((index: Int) -> Unit)? = null) {
        super.show(manager)
        this.onAction = onAction
    }
}
