/*
 * Shows a home screen as one two-column grid list: a fetched home payload is flattened into
 * banner, entrance, bid and team-up rows, and a paged product feed is appended below a two-option
 * tab row. loadData fetches the payload, inflateData rebuilds the fixed top rows and records where
 * each section starts, and loadProducts trims the list back to bottomStartIndex on page 0 and adds
 * one page of the selected tab's products. The span lookup and the divider decoration read those
 * start indexes and counts to tell grid cells apart. Scrolling past a set distance posts an event
 * on the bus, and reselecting tab 0 scrolls to the top and refreshes.
 */
package galretor.app.ui.main

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.trello.rxlifecycle3.android.FragmentEvent
import com.trello.rxlifecycle3.kotlin.bindUntilEvent
import com.yanyusong.y_divideritemdecoration.Y_Divider
import com.yanyusong.y_divideritemdecoration.Y_DividerBuilder
import com.yanyusong.y_divideritemdecoration.Y_DividerItemDecoration

import galretor.app.AppShare
import galretor.app.R
import galretor.app.bus.HomeFragmentScrollEvent
import galretor.app.bus.MainTabEvent
import galretor.app.bus.MainTabReselectEvent
import galretor.app.extension.registerBanner
import galretor.app.extension.registerBidProduct
import galretor.app.extension.registerProduct
import galretor.app.extension.registerProductLarge
import galretor.app.extension.registerSection
import galretor.app.model.Banner
import galretor.app.model.Banners
import galretor.app.model.Filter
import galretor.app.model.HomeResult
import galretor.app.model.ProductBid
import galretor.app.model.ProductLarge
import galretor.app.net.Net
import galretor.app.ui.common.NetworkManualActivity
import galretor.app.ui.common.WebActivity
import galretor.app.ui.product.SearchActivity
import galretor.core.Core
import galretor.core.bus.NetworkChangeEvent
import galretor.core.bus.RxBus
import galretor.core.extensions.asDp
import galretor.core.extensions.onRXEvent
import galretor.core.extensions.registerEmpty
import galretor.core.extensions.registerExtraSpace
import galretor.core.extensions.resColor
import galretor.core.extensions.subscribeNext
import galretor.core.extensions.toVisibilityReverse
import galretor.core.extensions.with
import galretor.core.ui.BaseFragment
import galretor.core.wrapper.EmptyWrapper
import galretor.core.wrapper.ExtraSpace

import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.fragment_home.*

import net.idik.lib.slimadapter.SlimAdapter

import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity

class HomeFragment : BaseFragment() {

    /**
     * Set only when a home reply arrives, and inflateData reads it, so inflateData must not run
     * before the first reply.
     */
    lateinit var homeData: HomeResult

    /**
     * Number of feed pages already appended; requests ask for page + 1, and a reset to 0 makes the
     * next reply replace the feed instead of extending it.
     */
    var page = 0
    /**
     * The products request in flight. A new one disposes it, so a late reply cannot land on another
     * tab or page.
     */
    private var productsRequest: Disposable? = null

    companion object {

        fun newInstance(): HomeFragment = HomeFragment()
    }

    /**
     * Marker row for the two-option tab; its binder reads tabPosition, not this field.
     */
    data class HomeTab(
        val data: Boolean = true
    )

    data class HomeEntrances(
        val data: List<Banner>
    )

    /**
     * Section header row; subtitleAction runs when the subtitle is tapped.
     */
    data class HomeHeader(
        val title: String,
        val subtitle: String? = null,
        val subtitleAction: (() -> Unit)? = null
    )

    /**
     * All rows in display order; the adapter always receives a copy, so edits here show only after
     * the next updateData.
     */
    var data = ArrayList<Any>()

    /**
     * Example: banners, entrances, three bid items and no team-up give rows 0 Banners, 1
     * entrances, 2 space, 3 header, 4 to 6 bids (bidStartIndex 4, bidCount 3), 7 space, 8 tab row,
     * so bottomStartIndex is 9.
     */
    private fun inflateData() {
        data.clear()
        // A section left out this time must leave no count behind for the divider.
        bidCount = 0
        teamCount = 0
        /**
         * Null lists become empty ones, so the banner and entrance rows are always rows 0 and 1.
         */
        data.add(Banners(homeData.banners ?: ArrayList()))
        data.add(HomeEntrances(homeData.entrance ?: ArrayList()))
        homeData.bidProducts?.let {
            it.items?.let {
                if (it.isNotEmpty()) {
                    data.add(ExtraSpace(asDp(8), false, R.color.background))
                    data.add(HomeHeader(title = homeData.bidProducts?.name ?: "", subtitle = homeData.bidProducts?.intro, subtitleAction = {
                        // Posted twice: the first switches to the tab, the second reaches it as a
                        // reselect not made from the tab bar.
                        RxBus.defaultBus.post(MainTabEvent(1))
                        RxBus.defaultBus.post(MainTabEvent(1))
                    }))
                    // Taken after the header is added, so it points at the first bid item, not the
                    // header.
                    bidStartIndex = data.size
                    bidCount = it.size
                    it.forEach {
                        data.add(ProductBid(it, R.drawable.background_2))
                    }
                    data.add(ExtraSpace(asDp(14), false, R.color.white))
                }
            }
        }
        homeData.teamupProducts?.let {
            it.items?.let {
                if (it.isNotEmpty()) {
                    data.add(ExtraSpace(asDp(8), false, R.color.background))
                    data.add(HomeHeader(title = homeData.teamupProducts?.name ?: "", subtitle = homeData.teamupProducts?.intro, subtitleAction = {
                        // Posted twice, as for the bid section.
                        RxBus.defaultBus.post(MainTabEvent(2))
                        RxBus.defaultBus.post(MainTabEvent(2))
                    }))
                    teamStartIndex = data.size
                    teamCount = it.size
                    it.forEach {
                        data.add(ProductLarge(it, R.drawable.background_2))
                    }
                    data.add(ExtraSpace(asDp(14), false, R.color.white))
                }
            }
        }
        /**
         * The tab row is always the last fixed row; the feed starts at the index right after it.
         */
        data.add(HomeTab())
        bottomStartIndex = data.size
        adapter.updateData(data.toMutableList())
    }

    /**
     * bid start index
     */
    var bidStartIndex: Int = 0

    /**
     * bid count
     */
    var bidCount: Int = 0

    /**
     * team up start index
     */
    var teamStartIndex: Int = 0

    /**
     * team up count
     */
    var teamCount: Int = 0

    /**
     * bottom start index
     */
    var bottomStartIndex: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        return inflater.inflate(R.layout.fragment_home, null, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // setup
        setup()
    }

    /**
     * Pull-to-refresh reloads the whole page, while load-more only appends the next feed page.
     */
    private fun setup() {

        refreshL.setOnRefreshListener {
            loadData()
        }
        refreshL.setOnLoadMoreListener {
            loadProducts()
        }

        searchContainerFL.onClick {
            context?.startActivity<SearchActivity>("type" to "teamup")
        }
        headerLiveIV.onClick {
            context?.startActivity<LiveActivity>()
        }
        // optString returns an empty string for a missing key, so the fallback text shows only
        // when initInfo itself is null.
        searchTV.text = AppShare.initInfo?.optString("default_search_keyword") ?: "搜索"
        header0TV.onClick {
            AppShare.initInfo?.optJSONObject("bid")?.optString("service_ensure_url")?.let {
                context?.startActivity<WebActivity>("url" to it)
            }
        }
        // Both header texts open the same service page through header0TV's handler.
        header1TV.onClick {
            header0TV.callOnClick()
        }

        loadData()

        // Visibility follows the connected flag through toVisibilityReverse; the click handler is
        // set again on every event.
        onRXEvent(NetworkChangeEvent::class.java) {
            netStatusTV.visibility = it.connected.toVisibilityReverse()
            netStatusTV.onClick {
                context?.startActivity<NetworkManualActivity>()
            }
        }

        // Only index 0, this screen's tab, reacts; the null check covers a view that is already
        // gone.
        onRXEvent(MainTabReselectEvent::class.java) {
            if (it.index == 0) {
                contentRV?.let {
                    it.scrollToPosition(0)
                    refreshL.autoRefresh()
                }
            }
        }
    }

    /**
     * The same value is ignored; a new one resets page and loads the first page of the other feed.
     */
    var tabPosition: Int = 0
        set(value) {
            if (field == value) return
            field = value
            page = 0
            loadProducts()
        }

    /**
     * The lambda given to with calls loadData again, so whatever with does with it repeats the
     * same request; bindUntilEvent ends the stream when the fragment is destroyed.
     */
    private fun loadData() {

        Net.getHomePage().with(stateL, refreshL) {
            loadData()
        }.bindUntilEvent(this, FragmentEvent.DESTROY).subscribeNext {
            // Throws if the reply carries no data.
            homeData = it.data!!
            inflateData()
            page = 0
            // fromHome true allows the fallback to the team-up tab when the bid feed is empty.
            loadProducts(true)
        }
    }

    private fun loadProducts(fromHome: Boolean = false) {
        // Captured so the reply is handled for the tab it was requested for, even if tabPosition
        // changes before it arrives.
        val tPosition = tabPosition
        val rq = if (tPosition == 0) {
            Net.getBidProducts(
                Filter("all", "onsale"),
                page + 1
            )
        } else {
            Net.getTeamupIndex(
                Filter("all", "onsale"),
                page + 1
            )
        }
        // The previous request is disposed before the new one is stored, so only the latest reply
        // is applied.
        productsRequest?.dispose()
        productsRequest = rq.with(null, refreshL) {
            loadProducts(fromHome)
        }.bindUntilEvent(this, FragmentEvent.DESTROY).subscribeNext {
            // A missing hasMore counts as false, so setNoMoreData gets false and loading more
            // stays enabled.
            refreshL.setNoMoreData(it.data?.hasMore?.not() ?: false)

            if (page == 0) {
                // Drops any earlier feed and keeps only the fixed rows; copying into a new
                // ArrayList avoids keeping a subList view of the old list.
                data = ArrayList(data.subList(0, bottomStartIndex))
            }

            // Bid items are wrapped in ProductBid, which the span lookup gives one column; team-up
            // items are added as returned.
            if (tPosition == 0) {
                data.addAll(it.data?.data?.map {
                    ProductBid(it)
                } ?: emptyList())
            } else {
                data.addAll(it.data?.data ?: emptyList())
            }
            if (page == 0) {
                // True both for a null list and for an empty one.
                if ((it.data?.data?.isEmpty() != false)) {
                    // Example: first load, bid feed empty: setting tabPosition to 1 starts a
                    // team-up request with page still 0, and the return skips updateData and
                    // page++, so that reply trims and fills the list again.
                    if (fromHome && tPosition == 0) {
                        tabPosition = 1
                        return@subscribeNext
                    } else {
                        // Otherwise a 300dp placeholder stands in for the empty feed.
                        data.add(EmptyWrapper(
                            content = "暂无相关产品",
                            heightDp = 300
                        ))
                    }
                }
            }
            adapter.updateData(data.toMutableList())
            // Advanced only after a reply is applied, so a failed request asks for the same page
            // again.
            page++
        }
    }

    /**
     * Built on first use, which is the first updateData from inflateData, so the list gets its
     * scroll listener, decoration and grid layout only then.
     */
    private val adapter: SlimAdapter by lazy {
        SlimAdapter.create()
            .registerEmpty()
            .registerBanner(context)
            .registerProduct(context)
            .registerProductLarge(context)
            .registerBidProduct(context)
            .registerSection(context)
            .registerExtraSpace()
            .register<HomeTab>(R.layout.item_home_tab) { data, injector ->
                injector.selected(R.id.leftLL, tabPosition == 0)
                    .selected(R.id.rightLL, tabPosition == 1)
                    .clicked(R.id.leftLL) {
                        // Goes through the tabPosition setter, so tapping the selected option does
                        // nothing.
                        tabPosition = 0
                    }
                    .clicked(R.id.rightLL) {
                        tabPosition = 1
                    }
            }
            .register<HomeEntrances>(R.layout.item_home_entrances) { data, injector ->
                injector.with<ViewGroup>(R.id.containerLL) { container ->
                    container.removeAllViews()
                    // Views are removed first so a rebound row does not stack items; each entrance
                    // is a quarter of the screen width, e.g. 1080px gives 270px.
                    val itemWidth = Core.instance.resources.displayMetrics.widthPixels / 4
                    data.data.forEach { banner ->
                        val item = layoutInflater.inflate(R.layout.item_home_entrance, null, false)
                        Glide.with(this@HomeFragment)
                            .load(banner.image?.thumbSquare)
                            .into(item.findViewById<ImageView>(R.id.coverIV))
                        item.findViewById<TextView>(R.id.nameTV).text = banner.name
                        item.onClick {
                            // Throws if the fragment is detached when tapped.
                            banner.navigate(context!!)
                        }
                        container.addView(item, LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT))
                    }
                }
            }.register<HomeHeader>(R.layout.item_home_header) { data, injector ->
                injector.text(R.id.titleTV, data.title)
                    .text(R.id.subtitleTV, data.subtitle)
                    .clicked(R.id.subtitleTV) {
                        data.subtitleAction?.invoke()
                    }
            }
            .attachTo(contentRV.also {
                // y is the scroll offset summed from dy values; distance is the 700dp threshold.
                var y = 0
                val distance = asDp(700)
                it.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)
                        Log.d("HomeScroll", "$dy:${y}")
                        // Clamped at 0 so overscroll or rounding cannot push it negative.
                        y = Math.max(0, y + dy)
                        if (enableScrollListener) {
                            // Each crossing posts one event; topTriggered stops repeats, e.g. y
                            // going 690 to 710 posts true once and back to 699 posts false once.
                            if (y >= distance && topTriggered.not()) {
                                topTriggered = true
                                RxBus.defaultBus.post(HomeFragmentScrollEvent(true))
                            }
                            if (y < distance && topTriggered) {
                                topTriggered = false
                                RxBus.defaultBus.post(HomeFragmentScrollEvent(false))
                            }
                        }
                    }
                })
                // With no animator, updateData redraws rows without change animations.
                it.itemAnimator = null
                it.addItemDecoration(itemDecoration)
                it.layoutManager = GridLayoutManager(it.context, 2).also {
                    it.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                        override fun getSpanSize(position: Int): Int {
                            // Bid cells take one of two columns; every other row spans the full
                            // width.
                            return if (adapter.getItem(position) is ProductBid) {
                                1
                            } else {
                                2
                            }
                        }
                    }
                }
            })
    }

    /**
     * When false no events are posted, though y keeps being tracked.
     */
    var enableScrollListener = true

    /**
     * Whether the last posted scroll event was true.
     */
    var topTriggered = false

    private val itemDecoration: Y_DividerItemDecoration by lazy {
        object : Y_DividerItemDecoration(context) {
            override fun getDivider(itemPosition: Int): Y_Divider {
                val builder = Y_DividerBuilder()
                // The count check keeps a start index from an absent section from matching;
                // inflateData resets the counts each time.
                if (bidCount > 0 && itemPosition >= bidStartIndex && itemPosition < bidStartIndex + bidCount) {
                    // Offset parity picks the column: even offsets are left cells with 18 outside
                    // and 2 inside, odd offsets the mirror.
                    if ((itemPosition - bidStartIndex) % 2 == 1) {
                        builder.setLeftSideLine(true, resColor(R.color.white), 2f, 0f, 0f)
                        builder.setRightSideLine(true, resColor(R.color.white), 18f, 0f, 0f)
                    } else {
                        builder.setLeftSideLine(true, resColor(R.color.white), 18f, 0f, 0f)
                        builder.setRightSideLine(true, resColor(R.color.white), 2f, 0f, 0f)
                    }
                    // The bottom line is skipped only for a lone last item, e.g. bidCount 3 from
                    // index 4: rows 4 and 5 get it, row 6 does not.
                    if (bidCount % 2 != 1 || itemPosition != bidStartIndex + bidCount - 1) {
                        builder.setBottomSideLine(true, resColor(R.color.white), 2f, 0f, 0f)
                    }
                } else if (teamCount > 0 && itemPosition >= teamStartIndex && itemPosition < teamStartIndex + teamCount) {
                    // Team-up cells span full width, so both sides get the same 18 margin.
                    builder.setLeftSideLine(true, resColor(R.color.white), 18f, 0f, 0f)
                    builder.setRightSideLine(true, resColor(R.color.white), 18f, 0f, 0f)
                    builder.setBottomSideLine(true, resColor(R.color.white), 4f, 0f, 0f)
                } else if (adapter.getItem(itemPosition) is ProductBid) {

                    if ((itemPosition - bottomStartIndex) % 2 == 1) {
                        builder.setLeftSideLine(true, resColor(R.color.background), 2f, 0f, 0f)
                        builder.setRightSideLine(true, resColor(R.color.background), 18f, 0f, 0f)
                    } else {
                        builder.setLeftSideLine(true, resColor(R.color.background), 18f, 0f, 0f)
                        builder.setRightSideLine(true, resColor(R.color.background), 2f, 0f, 0f)
                    }

                    builder.setBottomSideLine(true, resColor(R.color.background), 4f, 0f, 0f)
                }

                return builder.create()
            }
        }
    }
}
