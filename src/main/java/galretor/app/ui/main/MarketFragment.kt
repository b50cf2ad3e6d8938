/*
 * Shows a screen of one list that holds a banner row, a two-level tab row and a paged product
 * list, all drawn by one SlimAdapter from the shared `data` list. loadData fetches banners and tab
 * sections together, rebuilds `data` as Banners then Tabs, and then sets currentTab. Setting
 * currentTab resets `page` and calls loadProducts, which fetches the next page for that tab's
 * filters and appends the products. Bus events can select a tab by name and filters, or scroll to
 * the top and refresh.
 */
package galretor.app.ui.main

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.tabs.TabLayout
import com.trello.rxlifecycle3.android.FragmentEvent
import com.trello.rxlifecycle3.kotlin.bindUntilEvent

import galretor.app.R
import galretor.app.bus.MainTabReselectEvent
import galretor.app.bus.MarketTabEvent
import galretor.app.extension.registerBanner
import galretor.app.extension.registerProduct
import galretor.app.extension.registerTabs
import galretor.app.model.Banner
import galretor.app.model.Banners
import galretor.app.model.Product
import galretor.app.model.Tab
import galretor.app.model.TabSections
import galretor.app.model.Tabs
import galretor.app.net.Net
import galretor.app.net.result.PageResult
import galretor.app.ui.product.SearchActivity
import galretor.core.extensions.gone
import galretor.core.extensions.isNotNull
import galretor.core.extensions.onRXEvent
import galretor.core.extensions.registerEmpty
import galretor.core.extensions.subscribeNext
import galretor.core.extensions.with
import galretor.core.net.result.NetResult
import galretor.core.ui.BaseFragment
import galretor.core.wrapper.EmptyWrapper

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction

import kotlinx.android.synthetic.main.fragment_market.*

import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity

import net.idik.lib.slimadapter.SlimAdapter

/**
 * 商城
 */
class MarketFragment : BaseFragment() {
    companion object {
        fun newInstance() = MarketFragment()
    }

    /**
     * Filled by the zip in loadData; being lateinit, it holds nothing until the first reply
     * arrives.
     */
    lateinit var tabs: List<TabSections>
    lateinit var banners: List<Banner>
    /**
     * Handed back by registerTabs; selectTab treats entry 0 as the parent row and entry 1 as the
     * child row.
     */
    var tabLayouts: Array<TabLayout>? = null
    /**
     * Read by registerTabs through a lambda; selectTab keeps it true between picking a parent and
     * picking its child.
     */
    var ignoreTab: Boolean = false
    /**
     * Mixed rows (Banners, Tabs, Product, EmptyWrapper); each update passes a copy, so the adapter
     * never holds the list being changed.
     */
    var data = ArrayList<Any>()
    /**
     * Number of pages already loaded; requests ask for page + 1, so a fresh tab first asks for
     * page 1.
     */
    var page = 0
    /**
     * The products request in flight. A new one disposes it, so a late reply cannot land on another
     * tab or page.
     */
    private var productsRequest: Disposable? = null
    var currentTab: Tab? = null
        set(value) {
            // Any non-null assignment reloads from the first page, even when the same tab is
            // assigned again; null is stored without loading.
            field = value
            if (value.isNotNull) {
                page = 0
                loadProducts()
            }
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_market, null, false)
    }

    /**
     * Lazy, so it is built on the first updateData call, after contentRV exists.
     */
    private val adapter: SlimAdapter by lazy {
        SlimAdapter.create()
            .enableDiff()
            .registerEmpty()
            .registerTabs(context, true, {
                this@MarketFragment.tabLayouts = it
            }, {
                this@MarketFragment.ignoreTab
            }, null, onSelect = {
                this@MarketFragment.currentTab = it
            })
            .registerBanner(context)
            .registerProduct(context)
            .attachTo(contentRV.apply {
                itemAnimator = null
                layoutManager = LinearLayoutManager(this.context)
            })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setup()
    }

    private fun setup() {

        backIV.gone()
        titleTV.text = "拼团"
        actionDivider.gone()

        refreshL.setOnRefreshListener {
            // Also reloads products: loadData assigns currentTab to itself, which runs the setter
            // and resets page to 0.
            loadData()
        }

        refreshL.setOnLoadMoreListener {
            // Leaves page unchanged, so this fetches the page after the last one loaded.
            loadProducts()
        }

        searchContainerFL.onClick {
            context?.startActivity<SearchActivity>("type" to "teamup")
        }

        loadData()

        onRXEvent<MarketTabEvent> {
            selectTab(it.tab)
        }

        onRXEvent<MainTabReselectEvent> {
            // Only index 2 scrolls and refreshes; the safe call skips this when contentRV is null.
            if (it.index == 2) {
                contentRV?.also {
                    it.scrollToPosition(0)
                    refreshL.autoRefresh()
                }
            }
        }
    }

    private fun selectTab(tab: Tab) {
        var childTab: Tab? = null

        // The parent is the first section holding a child with the same name and filters; the
        // match is kept in childTab.
        val parent = tabs.firstOrNull {
            it.sections?.firstOrNull {
                it.name == tab.name && it.filters == tab.filters
            }?.also { childTab = it } != null
        }

        val parentIndex = tabs.indexOf(parent)

        // -1 when no parent matched, so hasChild is then false and neither row changes.
        val childIndex = parent?.sections?.indexOf(childTab) ?: -1

        val hasChild = childIndex >= 0

        // Example: a match at child 2 of parent 1 selects parent tab 1 with ignoreTab true, then
        // child tab 2 after 100 ms.
        if (parentIndex >= 0) {
            tabLayouts?.get(0)?.also {
                ignoreTab = hasChild
                it.getTabAt(parentIndex)?.select()
            }
        }

        // Select the child tab once the parent tab has rebuilt the child tab row
        Handler().postDelayed({
            if (hasChild) {
                ignoreTab = false
                tabLayouts?.get(1)?.also {
                    it.getTabAt(childIndex)?.select()
                }
            }
        }, 100)
    }

    private fun loadData() {
        // Waits for both replies; the lambda given to with runs loadData again.
        Observable.zip(
            Net.getBanners("app.market"),
            Net.getTeamupTabs(),
            BiFunction { banner: NetResult<List<Banner>>,
                         tabs: NetResult<List<TabSections>> ->

                banners = banner.data ?: listOf()
                this.tabs = tabs.data ?: listOf()

                true
            }
        )
            .with(stateL, refreshL) {
                loadData()
            }
            .bindUntilEvent(this@MarketFragment, FragmentEvent.DESTROY)
            .subscribeNext {
                data.apply {
                    clear()

                    add(Banners(banners))
                    add(Tabs(tabs))
                }
                adapter.updateData(data.toMutableList())

                // Keeps the chosen tab across refreshes; only the first load falls back to the
                // first child of the first section.
                currentTab = currentTab ?: tabs.firstOrNull()?.sections?.firstOrNull()
            }
    }

    private fun loadProducts() {
        // Without filters no request is made, so the !! calls below see non-null values.
        if (currentTab?.filters == null) return

        productsRequest?.dispose()
        productsRequest = Net.getTeamupIndex(currentTab!!.filters!!, page + 1)
            .with(null, refreshL) {
                loadProducts()
            }
            .bindUntilEvent(this@MarketFragment, FragmentEvent.DESTROY)
            .subscribeNext { it: NetResult<PageResult<Product>> ->
                refreshL.setNoMoreData(it.data?.hasMore == false)

                // Only the first page replaces earlier products and the empty row; banners and
                // tabs stay.
                if (page == 0) data.removeAll {
                    it is Product || it is EmptyWrapper
                }
                data.addAll(it.data?.data ?: listOf())

                // The empty row is added only for an empty first page, never after later pages.
                if (page == 0 && it.data?.data.isNullOrEmpty()) {
                    data.add(EmptyWrapper("暂无相关产品", 300))
                }
                adapter.updateData(data.toMutableList())

                // Counts only pages that arrived, so a failed request is asked for again with the
                // same number.
                page++
            }
    }
}
