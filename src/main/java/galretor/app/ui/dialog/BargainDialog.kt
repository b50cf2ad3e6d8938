/*
 * A bottom-sheet dialog for placing a bargain bid on a product. On view creation it wires the
 * close, input and commit controls, then loads the current bid state with Net.checkBidPrice,
 * copies it into product and rebuilds the sections and history row. Committing posts the typed
 * price, dismisses, calls action(true) and may show a notice. product and action are lateinit and
 * read from onViewCreated onward, so they are assigned through show.
 */
package galretor.app.ui.dialog

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout

import androidx.fragment.app.FragmentManager

import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import galretor.app.R
import galretor.app.model.Product
import galretor.app.net.Net
import galretor.core.extensions.asDp
import galretor.core.extensions.isVisible
import galretor.core.extensions.subscribeNext
import galretor.core.extensions.toVisibility
import galretor.core.extensions.toVisibilityReverse
import galretor.core.extensions.toastOnError
import galretor.core.extensions.with
import galretor.core.extensions.withLoading
import galretor.core.ui.BaseBottomDialogFragment

import kotlinx.android.synthetic.main.dialog_bargain.*
import kotlinx.android.synthetic.main.item_bargain_history.view.*

import org.jetbrains.anko.onClick

class BargainDialog : BaseBottomDialogFragment() {

    /**
     * checkPrice overwrites availableChance, availableChanceText and history on this object, so
     * the caller's Product reflects the latest server state.
     */
    lateinit var product: Product
    /**
     * Invoked with true after a successful commit; the shown code never passes false.
     */
    lateinit var action: (Boolean) -> Unit


    override val layoutRes = R.layout.dialog_bargain


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setup()
        checkPrice()
    }


    private fun setup() {
        closeIV.onClick { dismiss() }

        priceET.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateCommitButton()
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        commitTV.onClick { commitBargain() }

        // Runs once at setup so the button starts in the state that matches the field's current
        // text.
        updateCommitButton()
    }


    private fun inflateContent() {
        // Zero or negative chances hide both the price input and the price info line.
        val hasAvailable = product.availableChance > 0
        availableTV.text = product.availableChanceText
        inputLL.visibility = hasAvailable.toVisibility()
        priceInfoTV.visibility = inputLL.visibility

        historyLL.visibility = (product.history.isNullOrEmpty()).toVisibilityReverse()
        historyTopS.visibility = historyLL.visibility

        // Spacer heights are in dp: 20 when bids remain, otherwise 14; the bottom spacer is 24
        // with history shown and 32 without.
        historyTopS.layoutParams.height = (if (hasAvailable) {
            20
        } else {
            14
        }).asDp()
        historyBottomS.layoutParams.height = (if (historyLL.isVisible()) {
            24
        } else {
            32
        }).asDp()

        // Clearing first stops rows from piling up when inflateContent runs again after a retried
        // check.
        historyLL.removeAllViews()

        if (historyLL.isVisible()) {
            product.history?.forEachIndexed { index, history ->
                val view = layoutInflater.inflate(R.layout.item_bargain_history, historyLL, false)
                view.priceTV.text = "¥${history.price}"
                view.timeTV.text = history.time
                (view.layoutParams as LinearLayout.LayoutParams).leftMargin = if (index > 0) {
                    26.asDp()
                } else {
                    0
                }
                historyLL.addView(view)
            }
        }
    }

    private fun updateCommitButton() {
        // Any non-empty text enables the button; the value itself is not checked here.
        commitTV.isEnabled = priceET.text.isNotEmpty()
        commitTV.setBackgroundResource(if (commitTV.isEnabled) {
            R.drawable.accent_4
        } else {
            R.drawable.order_cancel_bg
        })
    }


    private fun checkPrice() {
        // The lambda given to with calls checkPrice again, so a retry repeats the same request.
        Net.checkBidPrice(product.id)
                .with(stateL) { checkPrice() }
                .bindToLifecycle(this)
                .subscribeNext {
                    // Missing data counts as zero chances, which hides the input.
                    product.availableChance = it.data?.availableChance ?: 0
                    product.availableChanceText = it.data?.availableChanceText
                    product.history = it.data?.history
                    inflateContent()
                }
    }


    private fun commitBargain() {
        Net.commitBidPrice(product.id, priceET.text.toString())
                .bindToLifecycle(this)
                .withLoading(activity!!)
                .toastOnError()
                .subscribeNext {
                    val text = it.data?.bargaininNotice
                    // The response can arrive after the fragment detaches; the state-loss variant
                    // lets dismissal proceed even after state is saved.
                    if (activity != null) {
                        dismissAllowingStateLoss()
                        action(true)

                        if (!text.isNullOrEmpty())
                        // The notice appears only for non-empty text, and its button just closes
                        // it.
                        InfoDialog().show(activity!!.supportFragmentManager, text, null, "确定") { dialog, _ ->
                            dialog.dismissAllowingStateLoss()
                        }
                    }
                }
    }


    fun show(manager: FragmentManager, product: Product, action: (Boolean) -> Unit) {
        // Fragment transactions run asynchronously, so both fields are assigned before
        // onViewCreated runs.
        super.show(manager)
        this.product = product
        this.action = action
    }

}
