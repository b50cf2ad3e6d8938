/*
 * Binds several model types to list item layouts on a SlimAdapter and supplies click helpers that
 * check for a login session first. Each register call ties one model class to one layout and fills
 * that layout's views through the injector chain. Clicks either open ProductDetailActivity with
 * the item's id and type or post events on RxBus. The tab and banner bindings store the bound data
 * in a view tag, so binding an equal object again skips the rebuild and keeps the current UI
 * state. The session helpers run the action only when a session exists; otherwise they start
 * authentication.
 */
package galretor.app.extension

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.tabs.TabLayout
import com.youth.banner.Banner
import com.youth.banner.adapter.BannerImageAdapter
import com.youth.banner.holder.BannerImageHolder
import com.youth.banner.indicator.CircleIndicator

import galretor.app.R
import galretor.app.bus.MainTabEvent
import galretor.app.bus.MarketTabEvent
import galretor.app.bus.StartAuthEvent
import galretor.app.helper.AuthHelper
import galretor.app.model.Banners
import galretor.app.model.Product
import galretor.app.model.ProductBid
import galretor.app.model.ProductLarge
import galretor.app.model.SectionWrapper
import galretor.app.model.Tab
import galretor.app.model.TabSections
import galretor.app.model.Tabs
import galretor.app.model.Tag
import galretor.app.ui.BaseActivity
import galretor.app.ui.product.ProductDetailActivity
import galretor.core.Core
import galretor.core.bus.RxBus
import galretor.core.extensions.asDp
import galretor.core.extensions.blanks
import galretor.core.extensions.gone
import galretor.core.extensions.image
import galretor.core.extensions.isNotNull
import galretor.core.extensions.to2DecimalsString
import galretor.core.extensions.toVisibility
import galretor.core.extensions.toVisibilityReverse
import galretor.core.model.User
import galretor.core.store.getSession
import galretor.core.ui.RxActivity

import io.alterac.blurkit.RoundedImageView

import net.idik.lib.slimadapter.SlimAdapter
import net.idik.lib.slimadapter.viewinjector.IViewInjector

import org.jetbrains.anko.imageResource
import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity

/**
 * Binds Product to item_home_product: a cover image, an optional type label, the title, the price,
 * stock text and a weighted stock bar, with a tap that opens the detail screen.
 */
fun SlimAdapter.registerProduct(context: Context?) =
    register<Product>(R.layout.item_home_product) { data, injector ->
        // 把活动类型塞进标题
        val text = data.productTypeText ?: ""
        // The padding string is built on every bind but only used when there is a type label; it
        // reserves room at the start of the title so the label shown in productTypeTV has space.
        val typeBlank = blanks(39.asDp, 14)
        val title = if (text.isNotBlank()) {
            "" + typeBlank + data.productTitle
        } else {
            data.productTitle
        }

        // Only a "teamup" product with stock left shows stockStatusTagIV; in every other case
        // productStockTextTV is shown instead, so exactly one of the two is visible.
        val isTeam = data.productType == "teamup" && data.availableStock > 0

        injector
            .image(R.id.productCoverIV, data.coverImage?.thumbM ?: "", placeHolderResource = R.drawable.holder_4)
            .text(R.id.productTypeTV, data.productTypeText)
            .visibility(R.id.productTypeTV, text.isNotBlank().toVisibility())
            .text(R.id.productTitleTV, title)
            .text(R.id.productPriceTV, "¥" + data.price?.toFloatOrNull()?.to2DecimalsString())
            .text(R.id.productStockTextTV, data.stockText)
            .text(R.id.topProductStockTV, data.stockText)
            .with<View>(R.id.priceWrapperLL) {
                // The weight is the sold fraction. For example, 30 available out of 120 total
                // gives 1 - 0.25 = 0.75. Clamping the total to at least 1 avoids dividing by zero,
                // so a total of 0 with 0 available gives a weight of 1.
                val toWrap = 1 - data.availableStock.toFloat() / data.totalStock.coerceAtLeast(1) // 占比
                val layoutParams = it.layoutParams as LinearLayout.LayoutParams
                layoutParams.weight = toWrap
                // Assigning the same params object back makes the view request a new layout, so
                // the changed weight takes effect on recycled views.
                it.layoutParams = it.layoutParams
            }
            .visibility(R.id.stockStatusTagIV, isTeam.toVisibility())
            .visibility(R.id.productStockTextTV, isTeam.toVisibilityReverse())
            .clicked(R.id.touchOutView) {
                // A null context makes the tap do nothing; the extras "id" and "type" are what the
                // detail screen receives.
                context?.startActivity<ProductDetailActivity>("id" to data.id, "type" to data.productType)
            }
    }

// 把活动类型塞进标题
fun SlimAdapter.registerProductLarge(context: Context?) =
    register<ProductLarge>(R.layout.item_home_product_large) { it, injector ->
        val background = it.background
        // ProductLarge wraps a product in data and adds a background that is drawn on
        // touchOutView. Unlike registerProduct, it hides productStockTextTV and puts the stock
        // text in productStockTV.
        val data = it.data
        val text = data.productTypeText ?: ""
        val typeBlank = blanks(39.asDp, 14)
        val title = if (text.isNotBlank()) {
            "" + typeBlank + data.productTitle
        } else {
            data.productTitle
        }

        val isTeam = data.productType == "teamup" && data.availableStock > 0

        injector
            .image(R.id.productCoverIV, data.coverImage?.thumbM ?: "", placeHolderResource = R.drawable.holder_4)
            .text(R.id.productTypeTV, data.productTypeText)
            .visibility(R.id.productTypeTV, text.isNotBlank().toVisibility())
            .background(R.id.touchOutView, background)
            .text(R.id.productTitleTV, title)
            .text(R.id.productPriceTV, "¥" + data.price?.toFloatOrNull()?.to2DecimalsString())
            .gone(R.id.productStockTextTV)
            .text(R.id.productStockTV, data.stockText)
            .with<View>(R.id.priceWrapperLL) {
                // The same sold-fraction weight as in registerProduct, with the total clamped to
                // at least 1.
                val toWrap = 1 - data.availableStock.toFloat() / data.totalStock.coerceAtLeast(1) // 占比

                val layoutParams = it.layoutParams as LinearLayout.LayoutParams
                layoutParams.weight = toWrap
                it.layoutParams = it.layoutParams
            }
            .clicked(R.id.touchOutView) {
                context?.startActivity<ProductDetailActivity>("id" to data.id, "type" to data.productType)
            }

    }

/**
 * Binds ProductBid to item_product_bid. The price is split into an integer part and a cents
 * suffix, and it also shows the bid count, a status tag and the list of tag chips.
 */
fun SlimAdapter.registerBidProduct(context: Context?) =
    register<ProductBid>(R.layout.item_product_bid) { it, injector ->
        val background = it.background
        val data = it.data
        // A null or non-numeric price shows as ¥0.00.
        val price = data.price?.toFloatOrNull() ?: 0f
        val intPrice = price.toInt()
        // Cents are rounded from the fractional part. For example, 12.5 gives intPrice 12 and
        // cents 50, shown as "¥12" and ".50"; 12.05 gives cents 5, which the next check pads to
        // ".05".
        val cents = Math.round((price - intPrice) * 100)

        injector
            .image(R.id.productCoverIV, data.coverImage?.thumbM ?: "", placeHolderResource = R.drawable.holder_4)
            .background(R.id.touchOutView, background)
            .text(R.id.productTitleTV, data.productTitle)
            .text(R.id.productPriceTV, "¥" + intPrice)
            .text(R.id.priceSuffixTV, if (cents < 10) ".0" + cents else ".$cents")
            .text(R.id.bidCountTV, data.bidCountText)
            .visibility(R.id.bidCountTV, (Integer.parseInt(data.bidCount ?: "0") > 0).toVisibility())
            .with<ImageView>(R.id.statusTagIV) {
                // Only "fail" gets the fail image, and every other status gets the sold image. The
                // tag is visible only for "fail" or "sellout", so the sold image shows only for
                // "sellout".
                it.imageResource = if (data.status == "fail") R.drawable.bid_status_fail else R.drawable.bid_status_sold
                it.visibility = (data.status == "fail" || data.status == "sellout").toVisibility()
            }
            .with<LinearLayout>(R.id.tagLL) {
                // Recycled rows keep their old chips, so they are cleared before the current tags
                // are added; otherwise chips would pile up across binds.
                it.removeAllViews()
                data.tags?.forEach { v: Tag ->
                    val textView = LayoutInflater.from(context).inflate(R.layout.item_tag, it, false) as TextView
                    // mutate() gives this chip its own drawable state, so tinting it does not
                    // recolour other chips inflated from the same background.
                    textView.background.mutate().setTint(v.localColorInt)
                    textView.text = v.name
                    it.addView(textView)
                }
            }
            .clicked(R.id.touchOutView) {
                context?.startActivity<ProductDetailActivity>("id" to data.id, "type" to data.productType)
            }
    }

/**
 * The destructuring takes the first component of SectionWrapper as the section's tab.
 */
fun SlimAdapter.registerSection(context: Context?) =
    register<SectionWrapper>(R.layout.item_section) { (tab), injector ->
        injector
            .text(R.id.titleTV, tab.name)
            .clicked(R.id.moreTV) {
                // Posts MainTabEvent(1) before MarketTabEvent carrying this section's tab.
                RxBus.defaultBus.post(MainTabEvent(1))
                RxBus.defaultBus.post(MarketTabEvent(tab))
            }
    }

/**
 * Builds a first tab row, an optional second row fed by the selected first-level item's sections,
 * and a sort panel. Selections reach onSelect, sort choices reach onOrder, and the layouts and the
 * order view are handed back through layouts and getOrderTV.
 */
fun SlimAdapter.registerTabs(
    context: Context?,
    withSecond: Boolean = false,
    layouts: ((Array<TabLayout>) -> Unit)? = null,
    ignoreSecond: (() -> Boolean)? = null,
    onOrder: ((String?) -> Unit)? = null,
    getOrderTV: ((View) -> Unit)? = null,
    onSelect: (Tab) -> Unit
) =
    register<Tabs>(R.layout.item_tabs) { data, injector ->
        val firstTabLayout: TabLayout = injector.findViewById(R.id.firstSectionTabLayout)

        // The tag holds the last bound Tabs. Rebinding an equal object returns early, so the tabs
        // are not removed and the user's selection survives.
        if (firstTabLayout.tag == data) {
            return@register
        }

        firstTabLayout.tag = data

        val secondTabsWrapper: View = injector.findViewById(R.id.secondWrapperLL)
        val secondTabLayout: TabLayout = injector.findViewById(R.id.secondSectionTabLayout)
        // The second row is shown only when withSecond is true.
        secondTabsWrapper.visibility = withSecond.toVisibility()

        // Rebuilds the second row from a list of sections; each TabLayout.Tab's tag holds its Tab
        // model, which onSelect later receives. The listener is attached after the tabs are added,
        // so the automatic selection of the first added tab does not call onSelect.
        val inflateSecond: (List<Tab>) -> Unit = { tabs ->
            secondTabLayout.removeAllTabs()
            tabs.forEach {
                val tab = secondTabLayout.newTab().setText(it.name)
                tab.tag = it
                secondTabLayout.addTab(tab)
            }
            secondTabLayout.setOnTabSelectedListener(object : TabLayout.BaseOnTabSelectedListener<TabLayout.Tab> {
                override fun onTabReselected(tab: TabLayout.Tab) {
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {
                }

                override fun onTabSelected(tab: TabLayout.Tab) {
                    // When ignoreSecond returns true, second-row selections are not reported.
                    if (ignoreSecond?.invoke() == true) {
                        return
                    }
                    onSelect(tab.tag as Tab)
                }
            })
        }

        // 一级tab，在市场有二级tab
        firstTabLayout.removeAllTabs()
        // Each first-row tab is tagged with its TabSections item. Its position matches the index
        // into data.data, which onTabSelected relies on.
        data.data.forEach {
            val tab = firstTabLayout.newTab().setText(it.tab?.name)
            tab.tag = it
            firstTabLayout.addTab(tab)
        }
        firstTabLayout.setOnTabSelectedListener(object : TabLayout.BaseOnTabSelectedListener<TabLayout.Tab> {
            override fun onTabReselected(tab: TabLayout.Tab) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                // This relies on TabLayout's internal view tree: child 0 is the tab strip, and
                // child 1 of each tab view is its title TextView.
                val tabStrip = firstTabLayout.getChildAt(0) as ViewGroup
                val tabView = tabStrip.getChildAt(tab.position) as LinearLayout
                val titleTextView = tabView.getChildAt(1) as TextView
                titleTextView.setTypeface(null, Typeface.NORMAL)
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                val tabStrip = firstTabLayout.getChildAt(0) as ViewGroup
                val tabView = tabStrip.getChildAt(tab.position) as LinearLayout
                val titleTextView = tabView.getChildAt(1) as TextView
                // Bolds the selected title; onTabUnselected sets it back to normal.
                titleTextView.setTypeface(titleTextView.typeface, Typeface.BOLD)

                if (withSecond) {
                    // With a second row, choosing a first-level tab rebuilds that row from its
                    // sections, or from an empty list when they are null. Without one, the item's
                    // tab goes straight to onSelect, and a null tab reports nothing.
                    inflateSecond(data.data[tab.position].sections ?: listOf())
                } else {
                    (tab.tag as TabSections).tab?.let(onSelect)
                }
            }
        })

        if (withSecond) {
            // The initial second row comes from the first item, so data.data is expected to hold
            // at least one item when withSecond is true.
            inflateSecond(data.data[0].sections ?: listOf())
        }

        // 排序逻辑，各种各样
        val orderTextView = injector.findViewById<View>(R.id.orderTV)
        // The sort panel starts hidden on every rebuild, and the order trigger shows only when an
        // onOrder callback is supplied.
        val orderTabsLL = injector.findViewById<View>(R.id.orderTabsLL)
        orderTabsLL.gone()
        orderTextView.visibility = onOrder.isNotNull().toVisibility()
        orderTextView.onClick {
            // Each tap on the trigger toggles its selected state, and that state decides whether
            // the panel shows.
            orderTextView.isSelected = !orderTextView.isSelected
            orderTabsLL.visibility = orderTextView.isSelected.toVisibility()
        }

        val tabs = arrayListOf(
            orderTabsLL.findViewById<TextView>(R.id.orderDefaultTV).apply {
                // "Default" starts as the selected sort option.
                this.isSelected = true
            },
            orderTabsLL.findViewById(R.id.orderPriceTV),
            orderTabsLL.findViewById(R.id.orderTimeTV)
        )
        // Tapping an option clears the other two and selects this one. Repeated taps flip its
        // activated state, which picks the direction. For example, the first tap on price gives
        // "price_desc", the next gives "price_asc", and switching to time starts again at
        // "end_at_desc". Index 0 reports null, and the trigger is marked activated only for a
        // non-default order.
        tabs.forEachIndexed { index, textView ->
            textView.onClick {
                orderTextView.isActivated = index > 0

                tabs.forEachIndexed { i, t ->
                    if (i != index) {
                        t.isActivated = false
                        t.isSelected = false
                    }
                }
                it?.isSelected = true
                it?.isActivated = !it?.isActivated!!

                val order = when (index) {
                    1 -> {
                        if (it!!.isActivated) "price_desc" else "price_asc"
                    }
                    2 -> {
                        if (it!!.isActivated) "end_at_desc" else "end_at_asc"
                    }
                    else -> null
                }
                onOrder?.invoke(order)
            }
        }

        // These callbacks run only when the tabs were rebuilt, not on the early return for equal
        // data.
        layouts?.invoke(arrayOf(firstTabLayout, secondTabLayout))
        getOrderTV?.invoke(orderTextView)
    }

/**
 * Binds Banners to a Banner carousel with rounded image pages that navigate on tap.
 */
fun SlimAdapter.registerBanner(context: Context?) =
    register<Banners>(R.layout.item_banner) { banners, injector ->
        injector.with<Banner<galretor.app.model.Banner, BannerImageAdapter<galretor.app.model.Banner>>>(R.id.banner) {
            // An equal Banners object already shown means the adapter and indicator are kept as
            // they are.
            if (it.tag == banners) {
                return@with
            }

            // This flag is captured once per adapter, so only the first image to finish loading
            // sets the carousel height.
            var heightSet = false
            it.setBannerGalleryEffect(1, 1, 17, 1f)
            it.setAdapter(object : BannerImageAdapter<galretor.app.model.Banner>(banners.data) {
                override fun onBindView(
                    holder: BannerImageHolder,
                    data: galretor.app.model.Banner,
                    position: Int,
                    size: Int
                ) {
                    // The image is loaded as a bitmap at its original size, so onResourceReady
                    // sees the image's real pixel dimensions.
                    Glide
                        .with(holder.imageView)
                        .asBitmap()
                        .load(data.image?.thumbL)
                        .placeholder(R.drawable.holder_4)
                        .addListener(object : RequestListener<Bitmap> {
                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: Target<Bitmap>?,
                                isFirstResource: Boolean
                            ): Boolean {
                                // Returning false lets Glide go on with its normal handling and
                                // set the result on the target.
                                return false
                            }

                            override fun onResourceReady(
                                resource: Bitmap,
                                model: Any?,
                                target: Target<Bitmap>?,
                                dataSource: DataSource?,
                                isFirstResource: Boolean
                            ): Boolean {
                                if (!heightSet) {
                                    heightSet = true
                                    // 按比例计算实际高度
                                    val width = Core.instance.resources.displayMetrics.widthPixels - 32.asDp
                                    val height: Float = (resource.height * 1f / resource.width) * width
                                    // The cast requires the banner's parent to give it FrameLayout
                                    // parameters.
                                    val params = it.layoutParams as FrameLayout.LayoutParams
                                    params.height = height.toInt()
                                    it.layoutParams = params
                                }
                                return false
                            }
                        })
                        .override(Target.SIZE_ORIGINAL)
                        .into(holder.imageView)

                    holder.imageView.onClick {
                        // A tap hands the context to the banner model's navigate; a null context
                        // ignores the tap.
                        context?.let(data::navigate)
                    }
                }

                // Each page is a RoundedImageView that fills the page, stretches the image with
                // FIT_XY and has 4dp corners.
                override fun onCreateHolder(parent: ViewGroup, viewType: Int) =
                    RoundedImageView(context).apply {
                        this.cornerRadius = 4.asDp.toFloat()
                        this.layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)
                        this.scaleType = ImageView.ScaleType.FIT_XY
                    }.run(::BannerImageHolder)
            })
            // The banner gets a lifecycle observer only when hosted by a BaseActivity.
            if (context is BaseActivity) {
                it.addBannerLifecycleObserver(context)
            }

            // 添加默认指示器
            it.indicator = CircleIndicator(context)
            // The tag is set last, so a later bind with equal data skips this whole setup.
            it.tag = banners
        }
    }

/**
 * A null view does nothing. With a session the action runs at once. Without one, an RxActivity
 * context starts AuthHelper.auth, and any other context posts StartAuthEvent; in neither case does
 * the action run afterwards.
 */
fun View?.sessionAction(action: () -> Unit) {
    this ?: return
    if (context.getSession() != null) {
        action()
    } else {
        val activity = context as? RxActivity
        if (activity == null) {
            RxBus.defaultBus.post(StartAuthEvent())
        } else {
            AuthHelper.auth(activity)
        }
    }
}

/**
 * Same rule as the View variant, but it checks the context directly.
 */
fun Context?.sessionAction(action: () -> Unit) {
    this ?: return
    if (this.getSession() != null) {
        action()
    } else {
        val activity = this as? RxActivity
        if (activity == null) {
            RxBus.defaultBus.post(StartAuthEvent())
        } else {
            AuthHelper.auth(activity)
        }
    }
}

/**
 * Combines the 500ms click guard with the session check, so a repeated tap cannot open
 * authentication twice.
 */
fun View?.onClickWithSession(action: () -> Unit) {
    this ?: return
    this.onSingleClick { this.sessionAction(action) }
}

/**
 * Disables the view for 500ms after each click and re-enables it with postDelayed. The action runs
 * after the disable, so repeated taps in that window are ignored.
 */
fun View?.onSingleClick(action: () -> Unit) {
    this ?: return
    this.onClick {
        it?.isEnabled = false
        it?.postDelayed({
            it.isEnabled = true
        }, 500)
        action()
    }
}

/**
 * Falls back to the launcher icon when the user or the avatar is null; the remaining arguments are
 * passed to image unchanged.
 */
fun IViewInjector<*>.imageAvatar(id: Int,  user: User?) =
    image(id, user?.avatar ?: R.mipmap.ic_launcher, true, 0, true, R.drawable.holder_round)
