/*
 * Shows one product's detail screen. It loads the product named by the "id" and "type" extras,
 * then fills the banner, prices, countdowns, type-specific panels, logs, merchant, rich-text
 * detail and bottom buttons from that single Product. When a session exists, loadData first
 * fetches the user's address list into addressStatus, then fetches the product and hands it to
 * inflateProduct. inflateProduct clears and rebuilds each section, so it can run again on every
 * reload. Two CountDownTimers drive the sale countdown and the auction price step. Four slide-up
 * prompt panels share one dimming cover and open or close only through their Boolean properties.
 */
package galretor.app.ui.product

import android.animation.ObjectAnimator
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StrikethroughSpan
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.target.Target
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import com.youth.banner.Banner
import com.youth.banner.adapter.BannerAdapter
import com.youth.banner.indicator.CircleIndicator
import galretor.app.AppShare
import galretor.app.R
import galretor.app.Router
import galretor.app.extension.onClickWithSession
import galretor.app.helper.ThirdHelper
import galretor.app.helper.UnicornHelper
import galretor.app.model.Image
import galretor.app.model.Merchant
import galretor.app.model.Product
import galretor.app.model.getTimeDiffs
import galretor.app.net.Net
import galretor.app.ui.BaseActivity
import galretor.app.ui.dialog.AuctionDialog
import galretor.app.ui.dialog.InfoDialog
import galretor.app.ui.order.OrderCreateActivity
import galretor.app.ui.usercenter.AddressModifyActivity
import galretor.app.ui.usercenter.ReportActivity
import galretor.core.extensions.asDp
import galretor.core.extensions.bindExtra
import galretor.core.extensions.date
import galretor.core.extensions.gone
import galretor.core.extensions.isNotNull
import galretor.core.extensions.isVisible
import galretor.core.extensions.resColor
import galretor.core.extensions.subscribeNext
import galretor.core.extensions.timeFormat
import galretor.core.extensions.to2DecimalsString
import galretor.core.extensions.toVisibility
import galretor.core.extensions.toVisibilityReverse
import galretor.core.extensions.toastOnError
import galretor.core.extensions.visible
import galretor.core.extensions.with
import galretor.core.store.Prefs
import galretor.core.store.session
import galretor.core.widget.SimpleToast
import io.reactivex.Observable
import kotlinx.android.synthetic.main.activity_product_detail.*
import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor
import retrofit2.HttpException

class ProductDetailActivity : BaseActivity() {

    val id: String by bindExtra("id")
    val type: String by bindExtra("type")

    /**
     * Assigned in loadData's success handler just before inflateProduct runs; reading it earlier
     * throws, since it is lateinit.
     */
    lateinit var product: Product

    /**
     * Drives the countdown in the limit panel; it is replaced on each inflate.
     */
    var timer: CountDownTimer? = null
    /**
     * Fires once when the current auction price period ends and then reloads the product.
     */
    var auctionTimer: CountDownTimer? = null

    /**
     * -1 means not yet known, 0 means the user has no saved address and 1 means at least one.
     * loadData and checkAddress set it, and onPause resets it to -1, so the list is fetched again
     * after the user returns, possibly having added an address.
     */
    var addressStatus: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_product_detail)
        setup()
        loadData()
    }

    private fun setup() {
        titleTV.text = "商品详情"
        backIV.onClick { finish() }
        // Tapping the dim cover closes whichever prompt is open; the setters ignore flags that are
        // already false.
        coverV.onClick {
            isPromptTeamupShow = false
            isPromptRandomShow = false
            isPromptLiveCardShow = false
            isPromptEvaluationServiceShow = false
        }
        setupPrompts()
    }

    /**
     * With no session the address check is skipped and the chain starts from a plain true.
     * Otherwise the address list is fetched first, so addressStatus is set before the buttons are
     * drawn. The lambda passed to with calls loadData again with the default refresh.
     */
    fun loadData(refresh: Boolean = true) {
        (if (session == null) Observable.just(true)
        else Net.getAddresses()
                .map {
                    addressStatus = if (it.data.isNullOrEmpty()) 0 else 1
                    true
                })
                .flatMap { Net.getProduct(type, id) }
                .with(stateL, null, refresh) { loadData() }
                .bindToLifecycle(this)
                .doOnError { handleError(it) }
                .subscribeNext {
                    // The !! throws if the response carries no data.
                    product = it.data!!
                    inflateProduct()
                }
    }

    private fun handleError(error: Throwable) {
        // Only an HTTP 400 swaps in the empty layout, with a button that closes the screen; other
        // errors get no handling here.
        if ((error as? HttpException)?.code() == 400) {
            emptyLL.visible()
            emptyGoHomeTV.onClick { finish() }
            stateL.showContent()
        }
    }

    private fun inflateProduct() {
        productLL.visible()

        // Banner list: a video, when present, goes first as an Image carrying the video's cover
        // URL and the video object, followed by the top images; with neither, the list is empty.
        val bannerImages = ArrayList<Image>().apply {
            product.video?.let { video ->
                add(Image(null, null, null, null, video.coverUrl, null).also { it.video = video })
            }
            addAll(product.topImages.orEmpty())
        }

        // The synthetic view is typed Banner<*, *>, which takes no adapter without this cast.
        @Suppress("UNCHECKED_CAST")
        (banner as Banner<Image, ProductBannerAdapter>).setAdapter(ProductBannerAdapter(bannerImages, this))
        banner.addBannerLifecycleObserver(this)
        banner.setIndicator(CircleIndicator(this))

        // Cancel the previous countdown first, since inflateProduct runs on every reload and an
        // old timer would keep writing into the same views.
        timer?.cancel()

        // A bid product not yet on sale counts down to its start. Marking it time-limited here
        // also keeps the plain price row and the sold-out bid row hidden further down.
        val preBid = product.status == "comming_soon" && product.isTypeBid
        if (preBid) product.isTimeLimit = true
        limitLL.visibility = (product.isTimeLimit || preBid).toVisibility()
        if (limitLL.isVisible) {
            limitTimeHeaderTV.text = if (preBid) "距开售还剩" else "距结束还剩"
            // Bid products are labelled as timed auctions, everything else as timed group buys.
            limitTV.text = if (product.isTypeBid) "限时竞拍" else "限时拼团"
            limitPriceTV.text = "¥${product.price?.toFloatOrNull().to2DecimalsString()}"

            // getTimeDiffs splits the remaining milliseconds into four parts written into the day,
            // hour, minute and second views; the day view and its hint hide when the day part is
            // 0.
            val countDown: (Long) -> Unit = {
                getTimeDiffs(it).let {
                    limitDayTV.text = it[0].timeFormat
                    limitHourTV.text = it[1].timeFormat
                    limitMinuteTV.text = it[2].timeFormat
                    limitSecondTV.text = it[3].timeFormat

                    limitDayTV.visibility = (it[0] > 0).toVisibility()
                    limitDayHintTV.visibility = limitDayTV.visibility
                }
            }
            // Before sale it counts to the start time, otherwise to the end. It ticks every 100
            // ms, and onFinish writes 0 so the fields end on zeros rather than the last tick.
            val countDownTime = if (preBid) product.localStartTimeDiff else product.localEndTimeDiff
            timer = object : CountDownTimer(countDownTime, 100L) {
                override fun onTick(millisUntilFinished: Long) {
                    countDown(millisUntilFinished)
                }

                override fun onFinish() {
                    countDown(0L)
                }
            }
                .start()
        }

        // Plain price row: shown for products that are not time-limited and are either not bids or
        // bids with status "fail"; bids show no sales count and use the main text colour.
        noLimitLL.visibility = (!product.isTimeLimit && (!product.isTypeBid || product.status == "fail")).toVisibility()
        if (noLimitLL.isVisible) {
            if (product.isTypeBid) {
                noLimitPriceTV.text = "¥${product.price?.toFloatOrNull().to2DecimalsString()}"
                noLimitCountTV.text = ""

                noLimitPriceTV.textColor = resColor(R.color.text_main)
            } else {
                noLimitPriceTV.text = "¥${product.price?.toFloatOrNull().to2DecimalsString()}"
                noLimitCountTV.text = "销量：${product.buyCount}"
            }
        }

        // Equivalent to: shown when the limit panel is visible or when the plain price row is
        // hidden.
        limitS.visibility = (limitLL.isVisible || !limitLL.isVisible && !noLimitLL.isVisible).toVisibility()

        // Sold-out bid row; its price texts are set even while it is hidden.
        noLimitBidLL.visibility = (!product.isTimeLimit && product.isTypeBid && product.status == "sellout").toVisibility()
        noLimitBidPriceTV.text = "¥${product.price?.toFloatOrNull().to2DecimalsString()}"
        // strike through the price, after the "起始价：" label
        noLimitBidPriceOriginTV.text = SpannableStringBuilder("起始价：¥${product.originPrice?.toFloatOrNull().to2DecimalsString()}").apply {
            setSpan(StrikethroughSpan(), 4, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        numberTV.text = "商品编号：${product.number}"
        nameTV.text = "${product.productTitle}"
        subNameTV.text = "${product.title}"

        // Rule items are cleared and rebuilt on each inflate, one inflated item per discount rule.
        discountRulesFL.visibility = product.discountRule.isNullOrEmpty().toVisibilityReverse()
        if (discountRulesFL.isVisible) {
            discountRulesFL.removeAllViews()
            product.discountRule?.forEach {
                layoutInflater.inflate(R.layout.item_product_discount_rule, discountRulesFL, false).run {
                    findViewById<TextView>(R.id.contentTV).text = it.ruleText
                    discountRulesFL.addView(this)
                }
            }
        }

        bidTimeLL.visibility = product.isTypeBid.toVisibility()
        // The bid count appears only after sale starts and only when the address check found an
        // address; with no session addressStatus stays -1, so the count stays hidden.
        bidEndCountTV.visibility = (product.status != "comming_soon" && product.isTypeBid && addressStatus == 1).toVisibility()
        bidEndCountTV.text = product.bidCount.toString()
        bidEndCountTV.textColor = if (product.status == "onsale") Color.parseColor("#FF9B23") else resColor(R.color.text_main)
        bidEndCountTV.onClick {
            startActivity<BidActivity>(
                "id" to product.id,
                "type" to product.productType
            )
        }
        // Before sale, the time shown is the opening time in the highlight colour; afterwards it
        // is the end time, highlighted only while "onsale".
        bidEndTimeTV.text = if (product.status == "comming_soon") product.availableAtText else product.endAtText
        bidEndTimeTV.textColor = if (product.status == "comming_soon") Color.parseColor("#FF9B23")
        else if (product.status == "onsale") Color.parseColor("#FF9B23")
        else resColor(R.color.text_main)
        // The fail image is chosen for "fail" and the sold image otherwise, but the badge is
        // visible only for "fail" or "sellout".
        bidStatusIV.setImageResource(
            if (product.status == "fail") R.drawable.bid_status_fail
            else R.drawable.bid_status_sold
        )
        bidStatusIV.visibility = (product.status == "fail" || product.status == "sellout").toVisibility()

        // Each prompt's close icon sets its flag to false, and the setter runs the hide animation.
        itemPromptRandomLL.findViewById<ImageView>(R.id.promptCloseIV).onClick { isPromptRandomShow = false }
        itemPromptTeamupLL.findViewById<ImageView>(R.id.promptCloseIV).onClick { isPromptTeamupShow = false }
        itemPromptEvaluationServiceLL.findViewById<ImageView>(R.id.promptCloseIV).onClick { isPromptEvaluationServiceShow = false }
        itemPromptLiveCardLL.findViewById<ImageView>(R.id.promptCloseIV).onClick { isPromptLiveCardShow = false }

        // At most one of the four top panels below is visible, keyed on productType; each fills
        // its views only when visible.
        itemTeamupTopLL.visibility = (product.productType == "teamup").toVisibility()
        itemTeamupTopLL.run {
            if (isVisible) {
                teamupTV.text = product.teamupTypeText
                findViewById<TextView>(R.id.stockTV).text = product.stockText
                enableTV.text = product.enabledAt
                randomTV.text = product.randomTypeText
                teamupLL.onClick { isPromptTeamupShow = true }
                randomLL.onClick { isPromptRandomShow = true }
                findViewById<LinearLayout>(R.id.listLL).onClick {
                    startActivity<CardListActivity>(
                        "id" to product.id,
                        "type" to product.productType,
                        "title" to product.title.orEmpty()
                    )
                }
                successAtTV.text = product.teamupSuccAt
                // The success-time row and its divider hide together when teamupSuccAt is null or
                // empty.
                successAtLL.visibility = product.teamupSuccAt.isNullOrEmpty().toVisibilityReverse()
                successAtDivider.visibility = successAtLL.visibility
            }
        }

        itemTopEvaluationLL.visibility = (product.productType == "evaluation").toVisibility()
        itemTopEvaluationLL.run {
            if (isVisible) {
                serviceListLL.onClick { isPromptEvaluationServiceShow = true }
            }
        }

        itemMomentTopLL.visibility = (product.productType == "luckybox").toVisibility()
        itemMomentTopLL.run {
            if (isVisible) {
                findViewById<TextView>(R.id.stockTV).text = product.stockText
                findViewById<TextView>(R.id.timeTV).text = product.enabledAt
                findViewById<LinearLayout>(R.id.typeLL).onClick { isPromptLiveCardShow = true }
                findViewById<LinearLayout>(R.id.listLL).onClick {
                    startActivity<CardListActivity>(
                        "id" to product.id,
                        "type" to product.productType,
                        "title" to product.title.orEmpty()
                    )
                }
            }
        }

        itemAuctionTopLL.visibility = (product.productType == "auction").toVisibility()
        itemAuctionTopLL.run {
            if (isVisible) {
                // A visible footer means expanded, so a click shows the header and hides the
                // footer, and the reverse when collapsed; the footer reuses this handler through
                // callOnClick.
                introHeaderLL.onClick {
                    // expands or collapses the auction introduction
                    val header = findViewById<View>(R.id.introHeaderLL)
                    val footer = findViewById<View>(R.id.introFooterLL)
                    val expanded = footer.isVisible
                    header.visibility = expanded.toVisibility()
                    footer.visibility = (!expanded).toVisibility()
                }
                introFooterLL.onClick { introHeaderLL.callOnClick() }

                // Stock left means the auction is running: show the live price layer and start the
                // price-step timer. Otherwise show the closing summary with minTradePrice.
                if (product.availableStock > 0) {
                    endLL.gone()
                    onLL.visible()
                    onTimeCycleTV.text = "${product.priceReductionCycle}分钟"
                    onMaxPriceTV.text = "¥${product.maxPrice}"
                    onMinPriceTV.text = "¥${product.minPrice}"
                    resetAuctionTime()
                } else {
                    onLL.gone()
                    endLL.visible()
                    endPriceTV.text = "¥${product.minTradePrice}"
                    endMaxPriceTV.text = "¥${product.maxPrice}"
                    endMinPriceTV.text = "¥${product.minPrice}"

                    endTimeCycleTV.text = "${product.priceReductionCycle}分钟"
                }
            }
        }

        // Option rows for bid products. The list is cleared even when hidden, and the divider is
        // hidden on the first row so lines appear only between items.
        itemBidAuctionLL.visibility = (product.isTypeBid && !product.metas.isNullOrEmpty()).toVisibility()
        itemBidAuctionLL.removeAllViews()
        product.metas?.forEachIndexed { index, nameValue ->
            layoutInflater.inflate(R.layout.item_product_option, itemBidAuctionLL, false)
                .run {
                    findViewById<View>(R.id.dv).visibility = (index > 0).toVisibility()
                    findViewById<TextView>(R.id.nameTV).text = nameValue.name
                    findViewById<TextView>(R.id.valueTV).text = nameValue.value
                    itemBidAuctionLL.addView(this)
                }
        }

        // Buy-log rows are skipped for auctions; each row gets a circle-cropped avatar, the name
        // with product info, the quantity and the time.
        payLogTV.visibility = (product.productType != "auction" && !product.buyLogs.isNullOrEmpty()).toVisibility()
        payLogLL.visibility = payLogTV.visibility
        payLogLL.removeAllViews()
        product.buyLogs?.forEach {
            layoutInflater.inflate(R.layout.detail_pay_log, payLogLL, false)
                .run {
                    val avatarIV = findViewById<ImageView>(R.id.avatarIV)
                    Glide.with(avatarIV).load(it.avatar).transform(CircleCrop()).into(avatarIV)
                    findViewById<TextView>(R.id.nameTV).text = "${it.userName} ${it.productInfo}"
                    findViewById<TextView>(R.id.countTV).text = "x${it.nums}"
                    findViewById<TextView>(R.id.timeTV).text = it.dateTime

                    payLogLL.addView(this)
                }
        }

        // Local helper for the merchant header; a merchant without a level falls back to the
        // level-0 drawable.
        fun inflateMerchant(merchant: Merchant) {
            Glide.with(merchantIV).load(merchant.logo?.thumbO).transform(CircleCrop()).into(merchantIV)
            merchantNameTV.text = merchant.name
            merchantCountTV.text = "已完成组队数：${merchant.historyBuyCount}组"
            merchantLevelTV.text = merchant.level?.name
            merchantLevelIV.setImageResource(merchant.level?.localIcon ?: R.drawable.merchant_level_0)
        }

        // Hidden for auctions, but the merchant views are still filled whenever a merchant exists.
        merchantLL.visibility = (product.productType != "auction" && product.merchant.isNotNull()).toVisibility()
        product.merchant?.let {
            inflateMerchant(it)
        }

        detailLL.removeAllViews()
        // Empty paragraphs are dropped and each paragraph boundary becomes a line break. For
        // example, "<p>a</p><p></p><p>b</p>" becomes "<p>a</p><p>b</p>" and then "<p>a<br>b</p>".
        // With a null detail, detailTV keeps its previous text.
        product.detail?.replace("<p></p>", "")?.replace("</p><p>", "<br>")?.let {
            detailTV.text = Html.fromHtml(it)
        }
        // One full-width ImageView per detail image; adjustViewBounds with SIZE_ORIGINAL lets the
        // height follow each image's aspect ratio. The click handler receives the image's index.
        product.detailImages?.forEachIndexed { index, image ->
            ImageView(this).also {
                it.adjustViewBounds = true
                it.setOnClickListener(ProductImageClick(index, this))
                detailLL.addView(it, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
                Glide.with(it).load(image.thumbL).diskCacheStrategy(DiskCacheStrategy.ALL).override(Target.SIZE_ORIGINAL).into(it)
            }
        }

        val buy = product.wechatButtons?.buy
        // The !! is reached only when buy is non-null, because && short-circuits.
        buyTV.visibility = (buy.isNotNull() && buy!!.status).toVisibility()

        buyTV.run {
            if (isVisible) {
                text = buy?.text
                isEnabled = !(buy?.disabled ?: false)
                setBackgroundResource(if (isEnabled) R.drawable.accent_4 else R.drawable.order_cancel_bg)
                // Wrapped in onClickWithSession; checkAddress then runs buy() only once
                // addressStatus is 1.
                onClickWithSession { checkAddress { this@ProductDetailActivity.buy() } }
            }
        }
        // An active report button takes over buyTV, replacing its text, enabled state and click
        // listener, while the background chosen for buy stays.
        product.wechatButtons?.report?.run {
            if (status) {
                buyTV.visible()
                buyTV.isEnabled = !disabled
                buyTV.text = text
                buyTV.onClick { startActivity<ReportActivity>(
                    "id" to product.id,
                    "type" to product.productType
                ) }
            }
        }

        val bargain = product.wechatButtons?.bargainin
        // As with buy, the later bargain!! runs only when the button is visible, which requires
        // bargain to be non-null.
        barginTV.visibility = (bargain.isNotNull() && bargain!!.status).toVisibility()
        barginTV.run {
            if (isVisible) {
                text = bargain?.text
                isEnabled = !(bargain?.disabled ?: false)
                setBackgroundResource(
                    if (isEnabled) {
                        // Enabled buttons get the accent background for "bid_auction" and the
                        // bargain background otherwise.
                        if (product.productType == "bid_auction") R.drawable.accent_4 else R.drawable.bargin_4
                    } else R.drawable.order_cancel_bg
                )
                onClickWithSession(BargainButtonClick(this@ProductDetailActivity, bargain!!))
            }
        }

        likeTV.gone()
        // Bid products get the collect button; other products get service and share instead.
        collectTV.visibility = product.isTypeBid.toVisibility()
        serviceTV.visibility = (!product.isTypeBid).toVisibility()
        shareTV.visibility = (!product.isTypeBid).toVisibility()
        collectTV.isSelected = product.isCollect
        serviceTV.onClick {
            UnicornHelper.launch(this, product)
        }
        shareTV.onClick { share() }
        collectTV.onClick { toggleCollect() }

        liveFL.visibility = product.live.isNotNull().toVisibility()
        liveFL.run {
            if (isVisible) {
                Glide.with(this).load(product.live?.cover)
                    .transform(RoundedCorners(5.asDp()))
                    .into(liveCoverIV)

                onClick {
                    Router.gotoLive(this@ProductDetailActivity, product.live?.roomid.orEmpty())
                }
                // The live panel is draggable as well as clickable.
                setOnTouchListener(DraggableTouchListener(this, this@ProductDetailActivity))
            }
        }

        // Checked on every inflate, including reloads, until the dialog is agreed to.
        if (product.productType == "auction" && Prefs.showAuctionProtocol == true && product.wechatButtons?.buy?.status == true) {
            if (product.availableStock > 0) {
                AuctionDialog().show(supportFragmentManager, AuctionProtocolToggle)
            }
        }
    }

    /**
     * Redraws the price layer, then arms one timer for the time left in the current price period.
     * For example, a currentPriceEndAt 30 s ahead gives timeLeft 30000 and a reload after it. A
     * missing or past end time arms no timer, and onTick does nothing.
     */
    private fun resetAuctionTime() {
        inflateAuctionLayer()

        auctionTimer?.cancel()

        val interval = product.priceReductionCycle
        val currentTime = System.currentTimeMillis()
        val nextPriceTime = product.currentPriceEndAt.date?.time ?: currentTime
        val timeLeft = nextPriceTime - currentTime

        if (timeLeft <= 0) return
        auctionTimer = object : CountDownTimer(timeLeft, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                loadData(false)
            }
        }.start()
    }

    private fun inflateAuctionLayer() {
        // The current step is the log flagged isCurrent; the next step is the last log with a
        // positive price, found by searching from the end.
        val currentPriceLog = product.priceLogs?.firstOrNull { it.isCurrent == true }
        val nextPriceLog = product.priceLogs?.asReversed()?.firstOrNull {
            val price = it.price?.toFloatOrNull() ?: 0f
            price > 0f
        }

        onCurrentPriceTV.text = "¥${currentPriceLog?.price?.toFloatOrNull().to2DecimalsString()}"
        val maxPrice = product.maxPrice?.toFloatOrNull()
            ?: 10_000f
        val minPrice = product.minPrice?.toFloatOrNull()
            ?: 0f
        val currentEndPrice = nextPriceLog?.price?.toFloatOrNull() ?: maxPrice
        val currentStartPrice = nextPriceLog?.price?.toFloatOrNull() ?: minPrice

        val step = maxPrice / 5f

        // Weight split of the price layer: with maxPrice 100 and a next price of 40, solidRatio is
        // 0.6, so onLayerIV gets 0.6 and onLayerSolidV gets 0.4.
        val solidRatio = (maxPrice - currentStartPrice) / maxPrice
        onLayerIV.run {
            (layoutParams as LinearLayout.LayoutParams).weight = solidRatio
            postInvalidate()
        }
        onLayerSolidV.run {
            (layoutParams as LinearLayout.LayoutParams).weight = 1 - solidRatio
            postInvalidate()
        }

        // The axis labels split maxPrice into five equal steps: maxPrice 100 gives 20, 40, 60, 80
        // and 100.
        onPrice1TV.text = "¥${step.to2DecimalsString()}"
        onPrice2TV.text = "¥${(2 * step).to2DecimalsString()}"
        onPrice3TV.text = "¥${(3 * step).to2DecimalsString()}"
        onPrice4TV.text = "¥${(step * 4).to2DecimalsString()}"
        onPrice5TV.text = "¥${maxPrice.to2DecimalsString()}"

        // The progress line uses list positions. indexOf gives -1 for a missing log, and any
        // non-positive index leaves the weights at 0 and 1. For example, current at index 2 and
        // next at 5 gives 0.4 and 0.6.
        val totalCount = (product.priceLogs?.indexOf(nextPriceLog) ?: 0)
        val currentCount = (product.priceLogs?.indexOf(currentPriceLog) ?: 0)

        var leftLineWidth = 0f
        var rightLineWidth = 1f
        if (totalCount > 0 && currentCount > 0) {
            leftLineWidth = currentCount.toFloat() / totalCount
            rightLineWidth = 1f - leftLineWidth
        }

        onLineLeftS.run {
            (layoutParams as LinearLayout.LayoutParams).weight = leftLineWidth
            postInvalidate()
        }
        onLineRightS.run {
            (layoutParams as LinearLayout.LayoutParams).weight = rightLineWidth
            postInvalidate()
        }

        // The dot height follows the next price: 40 of 100 gives 0.4 × 175dp − 5dp = 65dp of
        // bottom margin.
        val bottomMargin = (currentEndPrice / maxPrice) * 175.asDp() - 5.asDp()
        onDotV.run {
            (layoutParams as FrameLayout.LayoutParams).bottomMargin = bottomMargin.toInt()
            postInvalidate()
        }
    }

    private fun share() {
        ThirdHelper.share(product)
    }

    fun buy() {
        startActivity<OrderCreateActivity>(
            "id" to product.id, "type" to product.productType
        )
    }

    override fun onDestroy() {
        // Both timers are cancelled so neither fires after destroy; the auction timer's onFinish
        // would otherwise call loadData.
        timer?.cancel()
        auctionTimer?.cancel()

        super.onDestroy()
    }

    var firstResume = true

    override fun onResume() {
        super.onResume()
        // The first resume is skipped because onCreate already loads; later resumes reload without
        // refresh, picking up changes made in screens opened from here.
        if (firstResume) firstResume = false
        else loadData(false)
    }

    override fun onPause() {
        super.onPause()

        addressStatus = -1
    }

    fun checkAddress(callback: () -> Unit) {
        // -1 fetches the list, stores 0 or 1 and calls itself again. 0 shows a dialog whose right
        // button opens address creation. 1 runs callback. A failed fetch leaves -1 and does not
        // run the callback.
        when (addressStatus) {
            -1 -> Net.getAddresses()
                .bindToLifecycle(this)
                .subscribeNext {
                    addressStatus = if (it.data.isNullOrEmpty()) 0 else 1
                    checkAddress(callback)
                }
            0 -> {
                InfoDialog().show(supportFragmentManager, "无地址可用 请添加地址", "取消", "新增地址") { dialog, isRight ->
                    dialog.dismissAllowingStateLoss()
                    if (isRight) {
                        startActivity<AddressModifyActivity>()
                    }
                }
            }
            1 -> callback()
        }
    }

    //region 商品详情说明
    var isPromptRandomShow: Boolean = false
        set(value) {
            // Animating only on a real change keeps repeated taps, or the cover's blanket reset,
            // from re-running the slide.
            if (field != value) {
                field = value
                togglePrompt(value, itemPromptRandomLL)
            }
        }
    var isPromptTeamupShow: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                togglePrompt(value, itemPromptTeamupLL)
            }
        }
    var isPromptEvaluationServiceShow: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                togglePrompt(value, itemPromptEvaluationServiceLL)
            }
        }
    var isPromptLiveCardShow: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                togglePrompt(value, itemPromptLiveCardLL)
            }
        }

    /**
     * Fills the random and team prompts from the "teamup" section of AppShare.initInfo and the
     * evaluation prompt from "evaluation". Missing JSON gives null headers and no rows, because
     * repeat then runs zero times.
     */
    private fun setupPrompts() {
        itemPromptRandomLL.run {
            val teamupJson = AppShare.initInfo?.optJSONObject("teamup")
            val title = teamupJson?.optJSONObject("random_type_info")?.optString("title")
            val items = teamupJson?.optJSONObject("random_type_info")?.optJSONArray("items")
            findViewById<TextView>(R.id.headerTV).text = title

            val infoContainer = findViewById<LinearLayout>(R.id.infoContainer)
            infoContainer.removeAllViews()
            repeat(items?.length() ?: 0) {
                val item = items?.getJSONObject(it)
                layoutInflater.inflate(R.layout.item_prompt_info, infoContainer, false).run {
                    findViewById<TextView>(R.id.nameTV).text = item?.optString("name")
                    findViewById<TextView>(R.id.descTV).text = item?.optString("desc")
                    infoContainer.addView(this)
                }
            }
        }
        itemPromptTeamupLL.run {
            val teamupJson = AppShare.initInfo?.optJSONObject("teamup")
            val title = teamupJson?.optJSONObject("team_type_info")?.optString("title")
            val items = teamupJson?.optJSONObject("team_type_info")?.optJSONArray("items")
            findViewById<TextView>(R.id.headerTV).text = title

            val infoContainer = findViewById<LinearLayout>(R.id.infoContainer)
            infoContainer.removeAllViews()
            repeat(items?.length() ?: 0) {
                val item = items?.getJSONObject(it)
                layoutInflater.inflate(R.layout.item_prompt_info, infoContainer, false).run {
                    findViewById<TextView>(R.id.nameTV).text = item?.optString("name")
                    findViewById<TextView>(R.id.descTV).text = item?.optString("desc")
                    infoContainer.addView(this)
                }
            }
        }
        itemPromptEvaluationServiceLL.run {
            val evaluation = AppShare.initInfo?.optJSONObject("evaluation")
            val title = evaluation?.optString("title")
            val imageUrl = evaluation?.optString("service_list_url")
            findViewById<TextView>(R.id.headerTV).text = title
            Glide.with(this).load(imageUrl).into(serviceDetailIV)
        }
    }

    /**
     * Slides the panel by its own height, from height to 0 when showing and from 0 to height when
     * hiding, over 200 ms while the cover fades in step.
     */
    private fun togglePrompt(show: Boolean, group: View) {
        group.visible()
        val height = group.height.toFloat()
        ObjectAnimator.ofFloat(group, "translationY", if (show) height else 0f, if (show) 0f else height).apply {
            setDuration(200L)
            interpolator = DecelerateInterpolator()
            start()
        }

        // Shown at once; hidden only after the 200 ms fade below, so the fade-out is seen.
        if (show) coverV.visible()
        coverV.postDelayed({ coverV.visibility = show.toVisibility() }, 200L)
        ObjectAnimator.ofFloat(coverV, "alpha", if (show) 0f else 1f, if (show) 1f else 0f).apply {
            setDuration(200L)
            interpolator = DecelerateInterpolator()
            start()
        }
    }
    //endregion

    private fun toggleCollect() {
        // Disabled during the request and re-enabled on termination, so repeated taps cannot send
        // a second toggle. On success the local flag flips instead of reading server state, and a
        // toast appears only after collecting.
        collectTV.isEnabled = false
        Net.toggleProductCollect(product.id)
                .bindToLifecycle(this@ProductDetailActivity)
                .doAfterTerminate {
                    collectTV.isEnabled = true
                }
                .toastOnError()
                .subscribeNext {
                    product.isCollect = !product.isCollect
                    collectTV.isSelected = product.isCollect
                    if (product.isCollect) {
                        SimpleToast.show("收藏成功\n可在我的-收藏查看", true)
                    }
                }
    }

}
