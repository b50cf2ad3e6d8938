/*
 * Shows one order loaded by the `id` extra and drives its cancel, pay, buy-again and report
 * actions. onCreate runs setup and then loadData, whose success stores `order` and calls inflate;
 * inflate binds every view and wires click handlers that read `order`, so none of them can fire
 * before the first load. An unpaid order with time left gets a CountDownTimer that reopens this
 * screen at the deadline, and onDestroy cancels it. pay asks for a payment method when the order
 * has none, requests payment parameters, hands them to PayHelper for WeChat or Alipay, then
 * reopens the screen. Writing isPromptShow slides a purchase-info sheet and fades a cover view
 * through togglePrompt.
 */
package galretor.app.ui.order

import android.animation.ObjectAnimator
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StrikethroughSpan
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.Target
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import com.tencent.mm.opensdk.modelpay.PayReq

import galretor.app.R
import galretor.app.Router
import galretor.app.helper.PayHelper
import galretor.app.helper.UnicornHelper
import galretor.app.model.Order
import galretor.app.net.Net
import galretor.app.ui.BaseActivity
import galretor.app.ui.dialog.InfoDialog
import galretor.app.ui.dialog.PayDialog
import galretor.app.ui.dialog.PaySuccessDialog
import galretor.app.ui.product.CardListActivity
import galretor.app.ui.product.CarmiListActivity
import galretor.app.ui.product.ProductDetailActivity
import galretor.app.ui.usercenter.ReportActivity
import galretor.core.extensions.*
import galretor.core.utils.ClipBoardUtils
import galretor.core.widget.SimpleHUD
import galretor.core.widget.SimpleToast

import kotlinx.android.synthetic.main.activity_order_detail.*
import kotlinx.android.synthetic.main.activity_order_detail.view.*
import kotlinx.android.synthetic.main.item_home_product.view.countFL
import kotlinx.android.synthetic.main.item_home_product.view.countProgressV
import kotlinx.android.synthetic.main.item_home_product.view.countTV
import kotlinx.android.synthetic.main.item_home_product.view.item
import kotlinx.android.synthetic.main.item_home_product.view.soldCountTV
import kotlinx.android.synthetic.main.item_order_discount.view.valueTV

import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity

class OrderDetailActivity : BaseActivity() {

    /**
     * Order id from the intent extra "id"; the load, cancel and pay requests all use it, while
     * rebuilt screens pass `order.id`.
     */
    val id: String by bindExtra("id")

    /**
     * The setter returns early when the value does not change, so togglePrompt runs only on a real
     * change and never replays the slide animation.
     */
    var isPromptShow: Boolean = false
        set(value) {
            if (field == value) return
            field = value

            togglePrompt()
        }

    /**
     * Set only in the loadData success callback; inflate and every click handler it wires read it.
     */
    lateinit var order: Order

    /**
     * Kept so onDestroy can cancel it; otherwise onFinish could still close this screen and open a
     * new one after it is gone.
     */
    var timer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_order_detail)

        // setup runs before loadData so the back button works while the order is still loading.
        setup()
        loadData()
    }

    private fun setup() {
        backIV.onClick { finish() }
    }

    private fun loadData() {
        // The lambda given to with(stateL) calls this same request again, and bindToLifecycle ties
        // the subscription to this activity's lifecycle.
        Net.getOrder(id)
                .with(stateL) { loadData() }
                .bindToLifecycle(this)
                .subscribeNext {
                    // A response with no data throws here, and inflate is not reached.
                    order = it.data!!

                    inflate()
                }
    }

    private fun inflate() {
        // Status "unpaid" picks the title, the countdown header, the hidden order-info block and
        // the paid-only buttons.
        val unpaid = order.status == "unpaid"

        titleTV.text = if (unpaid) "订单支付" else "订单详情"

        itemOrderProduct.apply {
            val product = order.product
            var productTitle = product?.productTitle
            val productTypeText = product?.productTypeText
            // A blank type text counts as no type, the same as null.
            val isHaveProductType = !productTypeText.isNullOrBlank()
            // leading blanks keep the title clear of the product type label
            if (isHaveProductType) productTitle = 39.asDp().blanks(14) + productTitle
            Glide.with(this).load(product?.coverImage?.thumbM).placeholder(R.drawable.holder_4).into(coverIV)
            typeTV.text = product?.productTypeText
            typeTV.visibility = isHaveProductType.toVisibility()

            nameTV.text = productTitle
            idTV.visible()
            idTV.text = "商品编号：${product?.number}"
            priceTV.text = "¥${product?.price?.toFloatOrNull()?.to2DecimalsString()}"

            val origin = "¥${product?.originPrice?.toFloatOrNull()?.to2DecimalsString()}"
            val ss = SpannableStringBuilder(origin)
            ss.setSpan(StrikethroughSpan(), 0, ss.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            priceOriginTV.text = ss
            // Prices are compared as strings, and the struck-through original price appears only
            // when it exists and differs from the price.
            priceOriginTV.visibility = (product?.originPrice.isNotNull() && product?.price != product?.originPrice).toVisibility()

            countLL.gone()
            countTextTV.text = "数量${order.quantity}"
            countTextTV.visible()

            statusTV.text = order.statusText

            headerRightS.visibility = unpaid.toVisibilityReverse()
            if (unpaid) {
                // localCountDown is in milliseconds; zero or less means no timer and no time
                // header.
                if (order.localCountDown > 0) {
                    headerTimeTV.visible()

                    // counts down to the payment deadline, then reopens this order
                    timer = object : CountDownTimer(order.localCountDown + 1000, 100) {
                        override fun onTick(millisUntilFinished: Long) {
                            // Example: 90061 s gives day 1, hour 1, minute 1, second 1.
                            val s = millisUntilFinished / 1000
                            val day = s / (24 * 60 * 60)
                            val hour = s % (24 * 60 * 60) / (60 * 60)
                            val minute = s % (60 * 60) / 60
                            val second = s % 60

                            with(itemOrderProduct.headerTimeTV) {
                                // Only a product whose isTypeBid is false shows mm:ss, so 3700 s
                                // reads "01:40" with the hour dropped. A null product takes the
                                // hh:mm:ss branch.
                                if (order.product?.isTypeBid == false) {
                                    text = minute.getTimeFormat() + ":" + second.getTimeFormat()
                                } else {
                                    text = hour.getTimeFormat() + ":" + minute.getTimeFormat() + ":" + second.getTimeFormat()
                                    if (day > 0) text = day.getTimeFormat() + "天" + text
                                }
                            }
                        }

                        override fun onFinish() {
                            // Reopens this screen with the same id, so the reload shows the status
                            // after the deadline.
                            finish()
                            startActivity<OrderDetailActivity>("id" to order.id)
                        }
                    }.start()
                }
            }

            // Tapping anywhere on the product card opens its product detail.
            onClick {
                order.product?.also { startActivity<ProductDetailActivity>("id" to it.id, "type" to it.productType) }
            }

            // The live button and the express button share actionTV; when both apply, express runs
            // later and its text and click win.
            order.live?.also { live ->
                with(itemOrderProduct.actionTV) {
                    visible()
                    text = order.wechatButtons?.live?.text
                    onClick {
                        // A missing room id is passed as an empty string.
                        Router.gotoLive(this@OrderDetailActivity, live.roomid ?: "")
                    }
                }
            }

            order.wechatButtons?.express?.takeIf { it.status }?.also {
                with(itemOrderProduct.actionTV) {
                    visible()
                    text = it.text
                    onClick {
                        startActivity<ExpressActivity>("id" to order.id)
                    }
                }
            }
        }

        inflateAddress()

        // The carmi divider follows the team-up block's visibility.
        teamupInfoLL.visibility = order.showTeamupInfo.toVisibility()
        carmiDividerV.visibility = teamupInfoLL.visibility
        if (teamupInfoLL.isVisible) {
            listLL.onClick {
                order.product?.also { startActivity<CardListActivity>("id" to it.id, "type" to it.productType, "title" to (it.title ?: "")) }
            }
            progressTV.text = order.product?.stockText

            // The card row appears for "available" and "wait_assign", but only "available" gets
            // the arrow, the click and the card list.
            carmiLL.visibility = (order.cardmiStatus == "available" || order.cardmiStatus == "wait_assign").toVisibility()
            cmTV.text = if (order.cardmiStatus == "wait_assign") "等待随机分配" else "查看更多"
            if (order.cardmiStatus == "available") {
                cmTV.setCompoundDrawablesWithIntrinsicBounds(null, null, resDrawable(R.drawable.section_arrow), null)
                carmiLL.onClick {
                    startActivity<CarmiListActivity>("id" to order.id)
                }

                // Cleared first so each pass of inflate does not pile up duplicate rows.
                carmiListLL.removeAllViews()
                order.cardmiList?.forEach {
                    val view = layoutInflater.inflate(R.layout.item_order_carmi, carmiListLL, false)
                    view.nameTV.text = it.name
                    view.statusTV.apply {
                        text = it.text
                        isSelected = it.isWin
                        visibility = it.text.isNullOrEmpty().toVisibilityReverse()
                    }

                    carmiListLL.addView(view)
                }
            }
        }

        orderInfoLL.visibility = (order.status != "unpaid").toVisibility()

        contactMerchantTV.onClick {
            UnicornHelper.launch(this, order)
        }

        // The discount rows show only when the order has at least one discount entry.
        discountLL.visibility = order.discountValue.isNullOrEmpty().toVisibilityReverse()
        if (discountLL.isVisible) {
            discountContainerLL.removeAllViews()
            order.discountValue?.forEach {
                val view = layoutInflater.inflate(R.layout.item_order_discount, discountContainerLL, false)
                view.nameTV.text = it.name
                view.valueTV.text = it.value

                discountContainerLL.addView(view)
            }
        }

        // The selected state is the toggle: selected shows the full info block and offers "收起".
        expandTV.onClick {
            expandTV.isSelected = !expandTV.isSelected
            expandTV.text = if (!expandTV.isSelected) "展示完整信息" else "收起"
            orderInfoDetailLL.visibility = expandTV.isSelected.toVisibility()
        }

        tradNOTV.text = order.tradeNo

        tradNOCopyTV.onClick {
            ClipBoardUtils.putTextIntoClip(this, order.tradeNo)
            SimpleToast.show("订单编号已复制到剪贴板", true)
        }

        createTimeTV.text = order.createdAt
        timeTV.text = order.paidAt
        paymentTV.text = order.paymentMethodText

        // The section is shown only for non-unpaid orders with recommendations, but the rows below
        // are added whenever the list exists.
        recommendLL.visibility = (order.status != "unpaid" && order.recommendProducts?.isNotEmpty() == true).toVisibility()
        order.recommendProducts?.forEach { product ->
            val productTitle = product.productTitle
            val productTypeText = product.productTypeText
            val isHaveProductType = !productTypeText.isNullOrBlank()
            // Same leading padding as the main title, so the type label does not cover the text.
            val title = if (isHaveProductType) 39.asDp().blanks(14) + productTitle else productTitle
            val v = layoutInflater.inflate(R.layout.item_home_product, null, false)

            with(v) {
                soldCountTV.text = product.stockText

                // The sold share becomes the bar weight, e.g. 30 available of 120 gives 0.25, so
                // the weight is 0.75. A total of 0 is raised to 1 to avoid dividing by zero.
                val weightTotal = Math.max(1, product.totalStock)
                val weightAvailable = product.availableStock.toFloat() / weightTotal
                val lp = countProgressV.layoutParams as LinearLayout.LayoutParams
                lp.weight = 1 - weightAvailable
                countProgressV.layoutParams = lp

                countFL.visibility = false.toVisibility()

                soldCountTV.visibility = false.toVisibilityReverse()

                // The height is fixed at 68 dp and the width keeps the original size.
                Glide.with(this).load(product.coverImage?.thumbS).override(Target.SIZE_ORIGINAL, 68.asDp()).into(coverIV)
                with(typeTV) {
                    text = product.productTypeText
                    visibility = isHaveProductType.toVisibility()
                }

                nameTV.text = title
                priceTV.text = "¥${product.price?.toFloatOrNull()?.to2DecimalsString()}"
                countTV.text = product.stockText

                item.onClick {
                    startActivity<ProductDetailActivity>("id" to product.id, "type" to product.productType)
                }
            }

            recommendLL.addView(v)
        }

        // The bottom bar shows only when the pay button is active; the info strip and the divider
        // copy that visibility.
        bottomLL.visibility = (order.wechatButtons?.pay?.status == true).toVisibility()

        with(cancelTV) {
            text = order.wechatButtons?.cancel?.text
        }

        with(buyTV) {
            text = order.wechatButtons?.pay?.text
        }

        infoLL.visibility = bottomLL.visibility
        infoCloseIV.onClick { infoLL.gone() }

        // Tapping the info strip opens the prompt sheet through the isPromptShow setter.
        infoLL.onClick { isPromptShow = true }
        promptCloseIV.onClick { isPromptShow = false }

        bottomDividerV.visibility = bottomLL.visibility

        cancelTV.onClick { cancel() }

        buyTV.onClick { pay() }

        serviceTV.onClick { UnicornHelper.launch(this, order) }

        // For orders that are not unpaid, buy-again and report both reuse buyTV and hide cancel.
        // Report runs second, so its text and click win when both are active.
        if (!unpaid) {
            order.wechatButtons?.buyAgain?.takeIf { it.status }?.also {
                bottomLL.visible()
                cancelTV.gone()

                buyTV.text = order.wechatButtons?.buyAgain?.text
                buyTV.onClick {
                    order.product?.also { startActivity<OrderCreateActivity>("id" to it.id, "type" to it.productType) }
                }
            }

            order.wechatButtons?.report?.takeIf { it.status }?.also {
                bottomLL.visible()
                cancelTV.gone()

                buyTV.text = order.wechatButtons?.report?.text
                buyTV.onClick {
                    order.product?.also { startActivity<ReportActivity>("id" to it.id, "type" to it.productType) }
                }
            }
        }

        // Runs last, so a bid product never shows cancel, whatever branch ran above.
        if (order.product?.isTypeBid == true) cancelTV.gone()
    }

    private fun inflateAddress() {
        // The shared address layout is read-only here, so its edit, delete, check and default
        // controls are hidden. Fields keep their layout defaults when the order has no address.
        addressEmptyTV.gone()
        itemAddressFL.apply {
            checkIV.gone()
            editIV.gone()
            deleteTV.gone()
            defaultIV.gone()

            order.address?.also {
                addressTV.text = it.province + it.city + it.district
                detailTV.text = it.detail
                contactTV.text = it.contact + " " + it.localMobile
            }
        }
    }

    /**
     * Slides itemPromptBuyInfoLL by its own height and fades coverV, both over 200 ms.
     */
    private fun togglePrompt() {
        with(itemPromptBuyInfoLL) {
            visible()
            val h = height
            // Showing moves the sheet from one height below (h) up to 0; hiding does the reverse.
            val startY = if (isPromptShow) h else 0
            val endY = if (isPromptShow) 0 else h
            ObjectAnimator.ofFloat(this, "translationY", startY.toFloat(), endY.toFloat()).apply {
                duration = 200
                interpolator = DecelerateInterpolator()
                start()
            }
        }

        with(coverV) {
            // Shown at once; hidden only after the 200 ms animation, so the fade-out is seen. The
            // delayed set uses whatever state is current then, so a toggle during the animation
            // still ends with the matching visibility.
            if (isPromptShow) visible()
            postDelayed({ visibility = isPromptShow.toVisibility() }, 200)

            // Tapping the dimmed cover closes the sheet.
            onClick { isPromptShow = false }
        }

        val startAlpha = if (isPromptShow) 0f else 1f
        val endAlpha = if (isPromptShow) 1f else 0f
        ObjectAnimator.ofFloat(coverV, "alpha", startAlpha, endAlpha).apply {
            duration = 200
            interpolator = DecelerateInterpolator()
            start()
        }
    }

    private fun cancel() {
        // The left button ("再看看") only dismisses the dialog; the right one confirms the cancel.
        InfoDialog().show(supportFragmentManager, "确定取消该订单？", "再看看", "确认取消") { alert, isLeftClick ->
            alert.dismiss()

            if (!isLeftClick) return@show

            // On success it shows a toast and closes the screen; errors are shown as a toast by
            // toastOnError.
            Net.cancelOrder(id)
                    .bindToLifecycle(this)
                    .withLoading(this)
                    .toastOnError()
                    .subscribeNext {
                        SimpleToast.show("订单已取消", true)
                        finish()
                    }
        }
    }

    override fun onResume() {
        super.onResume()

        // Dismisses any SimpleHUD still showing whenever this screen comes back to the foreground.
        SimpleHUD.dismiss()
    }

    override fun onDestroy() {
        // Cancels the timer before teardown so onFinish cannot fire after the screen is destroyed.
        timer?.cancel()
        super.onDestroy()
    }

    private fun pay() {
        // Opens a fresh copy of this screen and then closes this one, so the reload shows the
        // status after payment.
        val toDetail = {
            startActivity<OrderDetailActivity>("id" to order.id)
            finish()
        }

        // Only the exact status "支付成功" shows the success dialog first; any other status goes
        // straight back to the detail screen.
        val payCallback = { status: String, message: String ->
            if (status == "支付成功") {
                PaySuccessDialog()
                        .show(supportFragmentManager) {
                            toDetail()
                        }
            } else {
                toDetail()
            }
        }

        // `type` is the payment method code sent with the pay request.
        val startPay = { type: String ->
            Net.payOrder(id, type)
                    .bindToLifecycle(this)
                    .withLoading(this)
                    .toastOnError()
                    .subscribeNext {
                        // "app-wechat" goes to WeChat with the response's PayReq, or an empty
                        // PayReq when it is missing; every other method goes to Alipay with the
                        // params as a string.
                        if (it.data?.payment?.method == "app-wechat") {
                            PayHelper.payThroughWechat(this, it.data?.payment?.localWeChatPayData?.payReq ?: PayReq(), payCallback)
                        } else {
                            PayHelper.payThroughAlipay(this, it.data?.payment?.params.toString(), payCallback)
                        }
                    }
        }

        // no payment method chosen yet: let the user pick one first
        if (order.paymentMethod.isNullOrEmpty()) {
            PayDialog()
                    .show(supportFragmentManager, order.totalAmount ?: "") {
                        startPay.invoke(it)
                    }
        } else {
            // The check above ensures paymentMethod is not null or empty here.
            startPay.invoke(order.paymentMethod!!)
        }
    }
}
