/*
 * Bottom-sheet dialog for bidding on a Product: the caller passes the product and a result
 * callback through show, and the controls are wired up shortly after the view exists. Typing in
 * the price field toggles the submit button. A repeating timer polls the server for current
 * prices, writes them back into the same product object and redraws the two price labels. A
 * successful submission dismisses the dialog and reports true; onDestroy cancels the timer.
 */
package galretor.app.ui.dialog

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.FragmentManager

import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import galretor.app.AppShare
import galretor.app.R
import galretor.app.extension.onSingleClick
import galretor.app.model.Product
import galretor.app.net.Net
import galretor.app.ui.common.WebActivity
import galretor.core.extensions.subscribeNext
import galretor.core.extensions.toastOnError
import galretor.core.extensions.withLoading
import galretor.core.ui.BaseBottomDialogFragment
import galretor.core.widget.SimpleToast

import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity

class BidDialog : BaseBottomDialogFragment() {
    /**
     * Created in setup and kept here so onDestroy can cancel it and stop further price requests.
     */
    var timer: CountDownTimer?=null

    override val layoutRes: Int
        get() = R.layout.dialog_bid

    /**
     * Assigned by show and read by inflatePrice, commitBargain and fetchPrice, so it has to be set
     * before setup runs.
     */
    lateinit var product:Product

    /**
     * Invoked with true only after the server accepts a bid; nothing is reported on failure or
     * when the dialog is simply closed.
     */
    lateinit var action:(callback:Boolean)->Unit

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Setup is posted on the close icon with a 100 ms delay, so listeners, the first price
        // display and polling start only after that delay.
        requireView().findViewById<ImageView>(R.id.closeIV).postDelayed({
            setup()
        },100)
    }

    @SuppressLint("SetTextI18n", "ObsoleteSdkInt", "CheckResult")
    private fun setup() {
        requireView().findViewById<ImageView>(R.id.closeIV).onClick {
            dismiss()
        }

        requireView().findViewById<EditText>(R.id.priceET).addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                updateCommitButton()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        requireView().findViewById<TextView>(R.id.commitTV).onSingleClick {
            //提交
            commitBargain()
        }

        requireView().findViewById<LinearLayout>(R.id.ruleLL).onSingleClick {
            AppShare.initInfo?.optJSONObject("bid")?.optString("bid_rule_url")?.let {
                context?.startActivity<WebActivity>("url" to it)
            }
        }

        // Run once here so the button starts disabled while the field is still empty.
        updateCommitButton()

        inflatePrice()

        // Refresh the bid prices every 5 seconds while the dialog is shown
        timer = object : CountDownTimer(Long.MAX_VALUE,1000 * 5){
            override fun onFinish() {
                // Uses the state-loss variant so dismissing does not throw if the fragment state
                // has already been saved.
                dismissAllowingStateLoss()
            }

            override fun onTick(millisUntilFinished: Long) {
                fetchPrice()
            }
        }.start()
    }

    private fun updateCommitButton() {
        // Any text at all enables the button; the minimum-price check is left to commitBargain.
        requireView().findViewById<TextView>(R.id.commitTV).isEnabled = requireView().findViewById<EditText>(R.id.priceET).text.isNotEmpty()
        // The background follows the enabled flag just set, so the two always match.
        requireView().findViewById<TextView>(R.id.commitTV).backgroundResource = if (requireView().findViewById<TextView>(R.id.commitTV).isEnabled){
            R.drawable.accent_4
        }else{
            R.drawable.order_cancel_bg
        }
    }

    private fun inflatePrice() {
        requireView().findViewById<TextView>(R.id.nextPriceTV).text = product.nextPrice
        requireView().findViewById<TextView>(R.id.highestPriceTV).text = product.myHighBid
    }

    private fun commitBargain() {
        // Empty or non-numeric input becomes 0, and so does a missing or non-numeric minPrice;
        // e.g. input "5" against minPrice "10" shows the toast and sends nothing.
        val price = requireView().findViewById<EditText>(R.id.priceET).text.toString().toFloatOrNull() ?: 0f
        if (price < (product.minPrice?.toFloatOrNull() ?: 0f)){
            SimpleToast.show("当前最低出价为：¥${product.minPrice}")
            return
        }
        // The raw field text is sent, not the parsed float; on error the message is toasted and
        // the dialog stays open.
        Net.commitBidPrice(product.id,requireView().findViewById<EditText>(R.id.priceET).text.toString())
            .bindToLifecycle(this)
            .withLoading(activity!!)
            .toastOnError()
            .subscribeNext {
                // On success the dialog closes first, then the caller receives true.
                dismissAllowingStateLoss()
                action(true)
            }
    }

    private fun fetchPrice(){
        Net.checkBidPrice(product.id)
            .bindToLifecycle(this)
            .subscribeNext {
                // A response without data sets all three fields to null, and the labels then show
                // nothing.
                product.myHighBid = it.data?.myHighBid
                product.minPrice = it.data?.minPrice
                product.nextPrice = it.data?.nextPrice
                inflatePrice()

            }
    }

    override fun onDestroy() {
        // Stops polling so fetchPrice is not started for a destroyed dialog.
        this.timer?.cancel()
        this.timer = null
        super.onDestroy()
    }

    fun show(manager: FragmentManager,product:Product,action:(callback:Boolean)->Unit) {
        super.show(manager)
        this.product = product
        this.action = action
    }
}
