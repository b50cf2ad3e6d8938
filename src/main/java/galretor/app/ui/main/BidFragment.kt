/*
 * Shows an auction screen as one list: a banner row, a two-level tab row, and a two-column grid of
 * bid products, all held in the shared `data` list and drawn by one SlimAdapter. loadData waits
 * for both the banner and tab requests, rebuilds the header items and picks a starting tab.
 * Setting currentTab or order resets page to zero and calls loadProducts, which replaces the
 * product items on page zero and appends them on later pages. The tabs row reports tab, order and
 * order-view choices back through callbacks, so user choices reach loading through those setters.
 * A flag in the init info decides whether anything loads at all.
 */
package galretor.app.ui.main

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.GridLayoutManager

import com.google.android.material.tabs.TabLayout
import com.trello.rxlifecycle3.android.FragmentEvent
import com.trello.rxlifecycle3.kotlin.bindUntilEvent
import com.yanyusong.y_divideritemdecoration.Y_Divider
import com.yanyusong.y_divideritemdecoration.Y_DividerBuilder
import com.yanyusong.y_divideritemdecoration.Y_DividerItemDecoration

import galretor.app.AppShare
import galretor.app.R
import galretor.app.bus.MainTabReselectEvent
import galretor.app.extension.registerBanner
import galretor.app.extension.registerBidProduct
import galretor.app.extension.registerTabs
import galretor.app.model.Banner
import galretor.app.model.Banners
import galretor.app.model.ProductBid
import galretor.app.model.Tab
import galretor.app.model.TabData
import galretor.app.model.TabSections
import galretor.app.model.Tabs
import galretor.app.net.Net
import galretor.app.ui.product.SearchActivity
import galretor.core.extensions.asDp
import galretor.core.extensions.gone
import galretor.core.extensions.isNotNull
import galretor.core.extensions.onRXEvent
import galretor.core.extensions.registerEmpty
import galretor.core.extensions.registerExtraSpace
import galretor.core.extensions.subscribeNext
import galretor.core.extensions.with
import galretor.core.net.result.NetResult
import galretor.core.ui.BaseFragment
import galretor.core.wrapper.EmptyWrapper
import galretor.core.wrapper.ExtraSpace

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction

import kotlinx.android.synthetic.main.fragment_bid.*

import net.idik.lib.slimadapter.SlimAdapter

import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity

class BidFragment : BaseFragment() {

    var orderTV: View? = null
    /**
     * Setting the same order again does nothing; a new value restarts paging and reloads products
     * for the current tab.
     */
    var order: String? = null
        set(value) {
            if (field == value) {
                return
            }
            field = value
            page = 0
            loadProducts()
        }
    /**
     * Count of pages already shown; the request asks for page + 1, so 0 means the next reply
     * replaces the product list.
     */
    var page = 0
    /**
     * The products request in flight. A new one disposes it, so a late reply cannot land on another
     * tab or page.
     */
    private var productsRequest: Disposable? = null
    /**
     * The gate value as last read by loadData; onResume compares against it to decide whether to
     * reload.
     */
    var canPartInBid = false
    /**
     * Read by the tabs row through a callback; selectTab sets it while it moves the parent tab.
     */
    var ignoreTab = false
    /**
     * Set by the tabs row callback and by loadData; null changes nothing else, while any other
     * value, even the same tab, restarts paging and reloads.
     */
    var currentTab: Tab? = null
        set(value) {
            field = value
            if (value.isNotNull()) {
                page = 0
                loadProducts()
            }
        }
    lateinit var banners: List<Banner>
    lateinit var tabs: List<TabSections>

    /**
     * Holds banners, tabs and a spacer, then products or an empty placeholder, in that order; the
     * adapter always receives a copy.
     */
    var data = ArrayList<Any>()
    /**
     * Filled by the tabs row; selectTab uses index 0 for parent tabs and index 1 for child tabs.
     */
    var tabLayouts: Array<TabLayout>? = null

    companion object {
        fun newInstance() = BidFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_bid, null, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setup()
    }

    private fun setup() {
        backIV.gone()
        titleTV.text = "拍卖"
        actionDivider.gone()

        refreshL.setOnRefreshListener {
            loadData()
        }
        refreshL.setOnLoadMoreListener {
            loadProducts() }

        searchContainerFL.onClick {
            context?.startActivity<SearchActivity>("type" to "bid")
        }

        loadData()
        // Reselecting main tab 1 scrolls to the top, then either selects the second child of the
        // first parent or, when the reselect came from the tab bar, refreshes.
        onRXEvent(MainTabReselectEvent::class.java) {
            if (it.index == 1) {
                val fromTab = it.fromTab
                contentRV?.apply {
                    scrollToPosition(0)
                    if (!fromTab) {
                        if (tabs.isNotEmpty()) {
                            if ((tabs[0].sections?.size ?: 0) > 1) {
                                selectTab(tabs[0].sections!![1])
                            }
                        }
                    } else {
                        refreshL.autoRefresh()
                    }
                }
            }
        }
    }

    private fun loadData() {
        // Missing init info counts as closed.
        canPartInBid = AppShare.initInfo?.optBoolean("can_part_in_bid") ?: false
        if (!canPartInBid) {
            refreshL.setEnableLoadMore(false)
            // When closed, the list shows only a placeholder and load-more is turned off.
            adapter.updateData(arrayListOf(EmptyWrapper("拍卖功能加速内测中，敬请期待～")))
            refreshL.finishRefresh()
            return
        }
        refreshL.setEnableLoadMore(true)
        // The list is rebuilt only after both requests answer; the combiner just stores the
        // results, with null data becoming an empty list.
        Observable.zip(
                Net.getBanners("bid.top"),
                Net.getBidTab(),
                BiFunction<NetResult<List<Banner>>, NetResult<TabData>, Boolean>{ bannerResult, tabResult ->
                    banners = bannerResult.data ?: emptyList()
                    tabs = tabResult.data?.getLocalTabSections() ?: ArrayList<TabSections>()
                    true
                }
        )
                .with(stateL, refreshL) { loadData() }
                .bindUntilEvent(this, FragmentEvent.DESTROY)
                .subscribeNext {
                    // The header items are rebuilt from scratch, which also drops any products
                    // shown before.
                    data.clear()
                    data.add(Banners(banners))
                    data.add(Tabs(tabs))
                    data.add(ExtraSpace(10.asDp()))
                    adapter.updateData(data.toMutableList())
                    // Keeps the earlier tab across refreshes, but the assignment still runs the
                    // setter, so products reload from page zero.
                    currentTab = currentTab ?: tabs.firstOrNull()?.sections?.firstOrNull()
                }
    }

    private fun loadProducts() {
        // Nothing is requested until a tab with filters is chosen.
        val filters = currentTab?.filters ?: return
        // The order is written into the tab's own filters object, so that tab's later requests
        // carry it too.
        filters.order = order
        productsRequest?.dispose()
        productsRequest = Net.getBidProducts(filters, page+1)
                .with(null, refreshL) {
                    loadProducts()
                }
                .bindUntilEvent(this, FragmentEvent.DESTROY)
                .subscribeNext {
                    // Only an explicit hasMore of false switches to the no-more state; a null
                    // reply leaves loading more possible.
                    refreshL.setNoMoreData(it.data?.hasMore == false)
                    if (page == 0) {
                        // On the first page, old products and placeholders are removed and the
                        // header items stay.
                        data.removeAll { it is ProductBid || it is EmptyWrapper }
                    }
                    data.addAll(it.data?.data?.map(::ProductBid) ?: emptyList())
                    if (page == 0) {
                        if (it.data?.data.isNullOrEmpty()) {
                            // An empty first page shows a placeholder; an empty later page adds
                            // nothing.
                            data.add(EmptyWrapper("暂无相关产品", 300))
                        }
                    }
                    // The divider uses this to tell left from right columns; the value is -1 when
                    // no products are listed.
                    productFirstIndex = data.indexOfFirst{it is ProductBid}
                    adapter.updateData(data.toMutableList())
                    // page advances only after a reply lands, so a retry from the error handler
                    // asks for the same page again.
                    page++
                }
    }

    override fun onResume() {
        super.onResume()
        // While the order view is selected, its click handler runs again on every resume.
        if (orderTV?.isSelected == true) {
            orderTV?.callOnClick()
        }
        // On a fresh start the gate is read before the init info arrives: read it again when the
        // tab shows.
        if (!canPartInBid && AppShare.initInfo?.optBoolean("can_part_in_bid") == true) loadData()
    }

    /**
     * 选中名称和筛选条件与 [tab] 相同的父标签，稍后再选中对应的子标签
     */
    private fun selectTab(tab: Tab) {
        // Finds the first parent whose sections hold a tab with the same name and equal filters.
        var parentTab: TabSections? = null
        var childTab: Tab? = null
        for (section in tabs) {
            val found = section.sections?.firstOrNull { it.name == tab.name && it.filters == tab.filters }
            if (found != null) {
                parentTab = section
                childTab = found
                break
            }
        }
        val hasChild = childTab != null

        val parentIndex = tabs.indexOf(parentTab)
        val childIndex = parentTab?.sections?.indexOf(childTab) ?: -1

        if (parentIndex >= 0) {
            // The parent tab is selected with ignoreTab set, so the tabs row can see the switch as
            // programmatic.
            tabLayouts?.get(0)?.run {
                ignoreTab = true
                getTabAt(parentIndex)?.select()
            }
        }
        // The child is selected 100 ms later, after the parent switch; ignoreTab is cleared only
        // when a matching child was found.
        Handler().postDelayed({
            if (hasChild) {
                ignoreTab = false
                tabLayouts?.get(1)?.run {
                    getTabAt(childIndex)?.select()
                }
            }
        }, 100)
    }

    /**
     * Built on first use, which also sets up and attaches contentRV; each register call adds one
     * kind of row the list can show.
     */
    private val adapter: SlimAdapter by lazy {
        SlimAdapter.create()
                .enableDiff()
                .registerExtraSpace()
                .registerEmpty()
                .registerTabs(context, true,
                        { tabLayouts = it },
                        { ignoreTab },
                        { order = it },
                        { orderTV = it },
                        { currentTab = it })
                .registerBanner(context)
                .registerBidProduct(context)
                .attachTo(contentRV.apply {
                    itemAnimator = null
                    addItemDecoration(itemDecoration)
                    layoutManager = GridLayoutManager(context, 2).apply {
                        // 商品占一列，其余条目占满两列
                        spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                            override fun getSpanSize(position: Int): Int {
                                return if (this@BidFragment.adapter.getItem(position) is ProductBid) 1 else 2
                            }
                        }
                    }
                })
    }
    var productFirstIndex = 0
    private val itemDecoration: Y_DividerItemDecoration by lazy {
        object : Y_DividerItemDecoration(context) {
            override fun getDivider(itemPosition: Int): Y_Divider {
                val builder = Y_DividerBuilder()
                val item = adapter.getItem(itemPosition)
                if (item is ProductBid) {
                    // Example: with productFirstIndex 3, item 4 has offset 1 and sits in the right
                    // column, getting 2 on its left and 18 on its right. Item 3 has offset 0, so
                    // the left column gets 18 outside and 2 inside, and the two inner lines
                    // together make a gap of 4.
                    if ((itemPosition - productFirstIndex) % 2 == 1) {
                        builder.setLeftSideLine(true, 0, 2f, 0f, 0f)
                        builder.setRightSideLine(true, 0, 18f, 0f, 0f)
                    } else {
                        builder.setLeftSideLine(true, 0, 18f, 0f, 0f)
                        builder.setRightSideLine(true, 0, 2f, 0f, 0f)
                    }
                    builder.setBottomSideLine(true, 0, 4f, 0f, 0f)
                }
                // Rows other than products get a builder with no lines, so they have no divider.
                return builder.create()
            }
        }
    }

}
