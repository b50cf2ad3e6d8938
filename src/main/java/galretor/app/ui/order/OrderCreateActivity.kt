/*
 * Drives a checkout screen for buying one product: it checks the product out for the current
 * count, loads the user's addresses, fills the views, and then creates an order and passes its
 * payment to WeChat or Alipay. loadData chains checkoutProduct and getAddresses and then calls
 * inflate. changeCount checks out again for a new count, and setting count refreshes every view.
 * The fields count, checkoutResult, product and address are shared state read by inflate and its
 * helpers. product is lateinit and is first set in loadData's map step. buy needs the typed count
 * to match the checked-out one, an address and the ticked protocol box before the pay dialog
 * opens.
 */
package galretor.app.ui.order

import android.animation.ObjectAnimator
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.view.animation.DecelerateInterpolator
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.makeramen.roundedimageview.RoundedImageView
import com.tencent.mm.opensdk.modelpay.PayReq
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import galretor.app.AppShare
import galretor.app.R
import galretor.app.bus.AddressSelectEvent
import galretor.app.config.Config
import galretor.app.helper.PayHelper
import galretor.app.model.Address
import galretor.app.model.CheckoutResult
import galretor.app.model.OrderResult
import galretor.app.model.Product
import galretor.app.net.Net
import galretor.app.ui.BaseActivity
import galretor.app.ui.common.WebActivity
import galretor.app.ui.dialog.PayDialog
import galretor.app.ui.dialog.PaySuccessDialog
import galretor.app.ui.usercenter.AddressActivity
import galretor.core.annotation.AutoHideKeyboard
import galretor.core.extensions.bindExtra
import galretor.core.extensions.isNotNull
import galretor.core.extensions.isNull
import galretor.core.extensions.asDp
import galretor.core.extensions.blanks
import galretor.core.extensions.gone
import galretor.core.extensions.isVisible
import galretor.core.extensions.onRXEvent
import galretor.core.extensions.subscribeNext
import galretor.core.extensions.toastOnError
import galretor.core.extensions.toVisibility
import galretor.core.extensions.toVisibilityReverse
import galretor.core.extensions.to2DecimalsString
import galretor.core.extensions.visible
import galretor.core.extensions.withLoading
import galretor.core.extensions.with
import galretor.core.widget.SimpleHUD
import galretor.core.widget.SimpleToast

import kotlin.math.max
import kotlin.math.min

import kotlinx.android.synthetic.main.activity_order_create.*
import kotlinx.android.synthetic.main.item_product_discount_rule.view.*

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent

import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity

@AutoHideKeyboard
class OrderCreateActivity : BaseActivity() {

    val id: String by bindExtra("id")

    /**
     * createOrder sends this type unless the product is a bid type, which sends "bid_best_price"
     * instead.
     */
    val type: String by bindExtra("type")

    /**
     * Replaced on each checkout; changeCount keeps the previous product when the response carries
     * none.
     */
    lateinit var product: Product

    /**
     * Supplies totalAmount and discountCheckedId to inflateCountTotal and inflateDiscount; it
     * stays null until the first checkout succeeds.
     */
    var checkoutResult: CheckoutResult? = null

    /**
     * The default address, then the first one, or one picked through AddressSelectEvent; buy
     * refuses to run while this is null.
     */
    var address: Address? = null

    /**
     * Every assignment re-runs inflate, even the same value. changeCount's doOnError uses count =
     * count to re-enable the count field and redo the plus and minus states after a failed
     * checkout.
     */
    var count = 1
        set(value) {
            field = value
            inflate()
        }

    /**
     * Set from the createOrder response; pay reads its orderId and payment.
     */
    var result: OrderResult? = null

    /**
     * Equal values are ignored, so togglePrompt only animates on a real change between shown and
     * hidden.
     */
    var isPromptShow = false
        set(value) {
            if (field == value) return
            field = value
            togglePrompt()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_create)
        setup()
        loadData()
    }

    private fun setup() {
        findViewById<TextView>(R.id.titleTV).text = "订单支付"
        findViewById<ImageView>(R.id.backIV).onClick { finish() }
        // The box starts ticked; its selected state is the agreement that buy checks.
        protocolLL.isSelected = true
        // The chosen address replaces the current one, and only the address block is redrawn.
        onRXEvent(AddressSelectEvent::class.java) {
            address = it.data
            inflateAddress()
        }
        // When the keyboard hides, the typed count is parsed (1 if not a number) and clamped to
        // 1..availableStock. With stock 5, typing 0 checks out 1 and typing 9 checks out 5.
        KeyboardVisibilityEvent.registerEventListener(this) {
            if (!it) {
                findViewById<EditText>(R.id.countET).clearFocus()
                val toCount = findViewById<EditText>(R.id.countET).text.toString().toIntOrNull() ?: 1
                val newCount = min(max(1, toCount), product.availableStock)
                changeCount(newCount)
            }
        }
    }

    /**
     * The map step throws when the checkout has no product, so the error reaches with(stateL),
     * whose lambda runs loadData again. The flatMap step only sets address, so subscribeNext
     * ignores its value and just inflates.
     */
    private fun loadData() {
        Net.checkoutProduct(type, id, count)
                .map {
                    checkoutResult = it.data
                    product = it.data?.product ?: throw Exception("无此产品")
                    it
                }
                .flatMap {
                    Net.getAddresses().map {
                        val data = it.data
                        // Picks the address with isDefault == 1, else the first one, else null for
                        // an empty or missing list.
                        address = data?.firstOrNull { it.isDefault == 1 } ?: data?.firstOrNull()
                    }
                }
                .with(stateL) { loadData() }
                .bindToLifecycle(this)
                .subscribeNext {
                    inflate()
                }
    }

    /**
     * The count controls stay disabled until the request ends. On success, count = toCount runs
     * inflate, which re-enables countET and sets plus and minus from the new count and stock.
     */
    private fun changeCount(toCount: Int) {
        findViewById<ImageView>(R.id.plusIV).isEnabled = false
        findViewById<ImageView>(R.id.minusIV).isEnabled = false
        findViewById<EditText>(R.id.countET).isEnabled = false
        Net.checkoutProduct(type, id, toCount)
                .bindToLifecycle(this)
                .doOnError { count = count }
                .subscribeNext {
                    checkoutResult = it.data
                    product = it.data?.product ?: product
                    count = toCount
                }
    }

    /**
     * Redraws everything from product, count, checkoutResult and address, and attaches the click
     * listeners again on each call.
     */
    private fun inflate() {
        itemOrderProduct.run {
            val title = product.productTitle
            val hasType = product.productTypeText.isNullOrBlank().not()
            // Leading blanks leave room for the type label shown over the start of the title
            val titleText = if (hasType) "${blanks(39.asDp(), 14)}$title" else title
            Glide.with(this).load(product.coverImage?.thumbM).placeholder(R.drawable.holder_4).into(findViewById<RoundedImageView>(R.id.coverIV))
            findViewById<TextView>(R.id.typeTV).text = product.productTypeText
            findViewById<TextView>(R.id.typeTV).visibility = hasType.toVisibility()
            findViewById<TextView>(R.id.nameTV).text = titleText
            findViewById<TextView>(R.id.priceTV).text = "¥${product.price?.toFloatOrNull()?.to2DecimalsString()}"
            findViewById<TextView>(R.id.priceOriginTV).text = "¥${product.originPrice?.toFloatOrNull()?.to2DecimalsString()}".let { SpannableStringBuilder(it).apply { setSpan(StrikethroughSpan(), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) } }
            // The struck-through original price shows only when it exists and its string differs
            // from price.
            findViewById<TextView>(R.id.priceOriginTV).visibility = (product.originPrice.isNotNull() && product.price != product.originPrice).toVisibility()
            findViewById<ImageView>(R.id.minusIV).onClick { changeCount(count - 1) }
            findViewById<ImageView>(R.id.plusIV).onClick { changeCount(count + 1) }
        }
        inflateCountTotal()
        inflateDiscount()
        inflateAddress()
        addressHeaderLL.onClick { chooseAddress() }
        itemAddressFL.onClick { chooseAddress() }
        auctionPrompt.visibility = (product.productType == "auction").toVisibility()
        // The colour span covers the first five characters, which is exactly the "温馨提示：" label.
        auctionPrompt.text = "温馨提示：${product.warningText}".let { SpannableStringBuilder(it).apply { setSpan(ForegroundColorSpan(Color.parseColor("#FA5151")), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) } }
        // Each notice string from initInfo's order.notice gets its own line; the text stays empty
        // when there are none.
        val notices = AppShare.initInfo?.optJSONObject("order")?.optJSONArray("notice")
        var noticeText = ""
        for (i in 0 until (notices?.length() ?: 0)) noticeText += "${notices?.optString(i)}\n"
        // Giving the sheet a click listener makes it take the taps on it, so they do not reach
        // coverV and close it.
        itemPromptBuyInfoLL.onClick { }
        itemPromptBuyInfoLL.findViewById<TextView>(R.id.infoTV).text = noticeText
        infoCloseIV.onClick { infoLL.gone() }
        // Tapping the info bar slides the buy-info sheet in; the close icon only hides the bar.
        infoLL.onClick { isPromptShow = true }
        promptCloseIV.onClick { isPromptShow = false }
        buyTV.onClick { buy() }
        coverV.onClick { isPromptShow = false }
        protocolLL.onClick { protocolLL.isSelected = protocolLL.isSelected.not() }
        protocolTV.onClick { startActivity<WebActivity>("url" to Config.info.protocolUrl, "title" to "用户协议") }
    }

    /**
     * The discount area is hidden when the rule list is null or empty. Rules are rebuilt only
     * while discountRulesFL is visible.
     */
    private fun inflateDiscount() {
        discountLL.visibility = (product.discountRule.isNullOrEmpty()).toVisibilityReverse()
        if (discountLL.isVisible.not()) return
        discountRulesFL.run {
            if (isVisible.not()) return
            removeAllViews()
            product.discountRule?.forEach {
                val item = layoutInflater.inflate(R.layout.item_product_discount_rule, this, false)
                // A rule is marked and shows its selected tag only when its id equals the
                // checkout's discountCheckedId.
                item.contentTV.isSelected = it.id == checkoutResult?.discountCheckedId
                item.contentTV.text = it.ruleText
                item.selectedTV.visibility = item.contentTV.isSelected.toVisibility()
                addView(item)
            }
        }
    }

    private fun inflateCountTotal() {
        countET.isEnabled = true
        // Bid products swap the count editor for a plain count text.
        countLL.visibility = product.isTypeBid.not().toVisibility()
        countTextTV.visibility = product.isTypeBid.toVisibility()
        countET.setText(count.toString())
        // minus works only above 1 and plus only below availableStock; disabled buttons are tinted
        // grey.
        minusIV.isEnabled = count > 1
        minusIV.setColorFilter(Color.parseColor(if (minusIV.isEnabled) "#000000" else "#d5d5d5"))
        plusIV.isEnabled = count < product.availableStock
        plusIV.setColorFilter(Color.parseColor(if (!plusIV.isEnabled) "#d5d5d5" else "#000000"))
        // Uses the checked-out totalAmount, or 0 if it is missing or not a number.
        totalTV.text = (checkoutResult?.totalAmount?.toFloatOrNull() ?: 0F).to2DecimalsString()
        if (product.productType != "auction") return
        // For auctions the total is instead the current price log's price times count, e.g. "12.5"
        // × 2 gives 25.
        product.priceLogs?.firstOrNull { it.isCurrent }?.run {
            totalTV.text = (price?.toFloatOrNull() ?: 0F).times(count).to2DecimalsString()
        }
    }

    private fun inflateAddress() {
        // With no address, the empty hint shows and the address card is hidden.
        addressEmptyTV.text = if (address.isNull()) "请添加地址" else ""
        itemAddressFL.visibility = address.isNotNull().toVisibility()
        with(itemAddressFL) {
            // The card's check, edit, delete and default controls are hidden, so it only shows the
            // address.
            checkIV.gone()
            editIV.gone()
            findViewById<TextView>(R.id.deleteTV).gone()
            defaultIV.gone()
            address?.run {
                addressTV.text = "$province$city$district"
                detailTV.text = detail
                contactTV.text = "$contact $localMobile"
            }
        }
    }

    private fun buy() {
        // A typed count other than the one the total was checked out for is checked out first,
        // clamped as when the keyboard closes, so an order never pairs a count with another
        // count's total; the user then buys at the new total.
        val typed = findViewById<EditText>(R.id.countET).text.toString().toIntOrNull() ?: 1
        if (typed != count) return changeCount(min(max(1, typed), product.availableStock))
        if (address == null) return SimpleToast.show("请添加地址")
        if (protocolLL.isSelected.not()) return SimpleToast.show("请同意服务协议")
        // The total shown in totalTV is both shown in the dialog and sent to createOrder. Payment
        // starts only once an order result comes back.
        PayDialog().show(supportFragmentManager, totalTV.text.toString()) { payType ->
            Net.createOrder(if (product.isTypeBid) "bid_best_price" else type, product.id, totalTV.text.toString(), count, address!!.id!!, payType)
                    .withLoading(this)
                    .toastOnError()
                    .bindToLifecycle(this)
                    .subscribeNext { result = it.data; result?.apply { pay() } }
        }
    }

    /**
     * Pays with WeChat when the method is "app-wechat", using its PayReq or an empty one; any
     * other method pays with Alipay using the params string.
     */
    private fun pay() {
        fun toDetail() {
            startActivity<OrderDetailActivity>("id" to (result?.orderId ?: ""))
            finish()
        }
        fun callback(code: String, message: String) {
            // Only the code "支付成功" shows the success dialog before the order detail; any other
            // code opens the detail at once.
            if (code == "支付成功") PaySuccessDialog().show(supportFragmentManager) { toDetail() } else toDetail()
        }
        if (result?.payment?.method == "app-wechat") PayHelper.payThroughWechat(this, result?.payment?.localWeChatPayData?.payReq ?: PayReq(), ::callback)
        else PayHelper.payThroughAlipay(this, "${result?.payment?.params}", ::callback)
    }

    /**
     * SimpleHUD is dismissed on every resume, including the return from the payment or address
     * screens.
     */
    override fun onResume() {
        super.onResume()
        SimpleHUD.dismiss()
    }

    private fun chooseAddress() {
        // The current address id, or an empty one, is passed with "order" set; the choice comes
        // back through AddressSelectEvent.
        startActivity<AddressActivity>("id" to (address?.id ?: ""), "order" to true)
    }

    /**
     * When showing, the sheet slides from its own height down to 0, and hiding does the reverse;
     * the cover fades between 0 and 1 alpha at the same time.
     */
    private fun togglePrompt() {
        itemPromptBuyInfoLL.visible()
        val fromY = (if (isPromptShow) itemPromptBuyInfoLL.height else 0).toFloat()
        val toY = (if (isPromptShow) 0 else itemPromptBuyInfoLL.height).toFloat()
        val animation = ObjectAnimator.ofFloat(itemPromptBuyInfoLL, "translationY", fromY, toY)
        animation.duration = 200L
        animation.interpolator = DecelerateInterpolator()
        animation.start()
        // Shown at once; hidden only once the 200 ms animations end, so the fade-out is seen. The
        // delayed set follows isPromptShow as it is then.
        if (isPromptShow) coverV.visible()
        coverV.postDelayed({ coverV.visibility = isPromptShow.toVisibility() }, 200L)
        val fromA = if (isPromptShow) 0F else 1F
        val toA = if (isPromptShow) 1F else 0F
        val animationA = ObjectAnimator.ofFloat(coverV, "alpha", fromA, toA)
        animationA.duration = 200L
        animationA.interpolator = DecelerateInterpolator()
        animationA.start()
    }
}
