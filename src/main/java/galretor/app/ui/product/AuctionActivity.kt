/*
 * Shows a refreshable, pageable list whose rows are a banner block, a tab block, and then the
 * products of the selected tab section. loadData fetches banners and tab sections together,
 * rebuilds data with those two header rows, and picks the first section, whose setter resets page
 * and calls loadProducts. loadProducts appends one page of products for that section's filters.
 * Pull-to-refresh reruns loadData, and load-more reruns loadProducts. Both paths share data and
 * page, and each pushes a fresh copy of data to the adapter.
 */
package galretor.app.ui.product

import android.os.Bundle

import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import galretor.app.R
import galretor.app.model.Banner
import galretor.app.model.Banners
import galretor.app.model.Product
import galretor.app.model.Tab
import galretor.app.model.TabSections
import galretor.app.model.Tabs
import galretor.app.net.Net
import galretor.app.ui.BaseActivity
import galretor.app.extension.registerBanner
import galretor.app.extension.registerProduct
import galretor.app.extension.registerTabs
import galretor.core.extensions.gone
import galretor.core.extensions.isNotNull
import galretor.core.extensions.registerEmpty
import galretor.core.extensions.subscribeNext
import galretor.core.extensions.with
import galretor.core.net.result.NetResult
import galretor.core.wrapper.EmptyWrapper

import io.reactivex.Observable
import io.reactivex.functions.BiFunction

import androidx.recyclerview.widget.LinearLayoutManager

import kotlinx.android.synthetic.main.activity_market.*

import net.idik.lib.slimadapter.SlimAdapter

import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity

class AuctionActivity : BaseActivity() {

    lateinit var tabs: List<TabSections>
    lateinit var banners: List<Banner>
    /**
     * Counts the pages already shown, since the request asks for page + 1: 0 means the next
     * request is page 1.
     */
    var page = 0
    /**
     * Rows in display order: Banners, then Tabs, then products or a single EmptyWrapper.
     */
    var data = ArrayList<Any>()
    // Selecting a tab reloads its products from the first page
    var currentTab: Tab? = null
        set(tab) {
            field = tab
            // A null tab is stored but loads nothing.
            if (tab.isNotNull()) {
                page = 0
                loadProducts()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_market)
        setup()
    }

    private fun setup() {
        backIV.onClick { finish() }
        titleTV.text = "拍卖"
        actionDivider.gone()

        refreshL.setOnRefreshListener { loadData() }
        refreshL.setOnLoadMoreListener { loadProducts() }

        searchContainerFL.onClick {
            startActivity<SearchActivity>("type" to "teamup")
        }

        loadData()
    }

    private fun loadData() {
        // zip waits for both requests; the BiFunction only fills the fields, and the subscriber
        // then reads them.
        Observable
                .zip(
                        Net.getBanners("auction.top"),
                        Net.getTeamupTabs(),
                        BiFunction<NetResult<List<Banner>>, NetResult<List<TabSections>>, Boolean> { bannerResult, tabResult ->
                            banners = bannerResult.data ?: emptyList()
                            tabs = tabResult.data ?: emptyList()
                            true
                        })
                .with(stateL, refreshL) { loadData() }
                .bindToLifecycle(this)
                .subscribeNext {
                    data.apply {
                        clear()
                        add(Banners(banners))
                        add(Tabs(tabs))
                    }
                    // A copy, as for the products below: the adapter keeps the list it is given and
                    // diffs the next one against it, so later edits to data must not reach it.
                    adapter.updateData(data.toMutableList())
                    // Null when there are no tabs or the first tab has no sections, so no products
                    // load and only the header rows remain.
                    currentTab = tabs.firstOrNull()?.sections?.firstOrNull()
                }
    }

    /**
     * Lazy, so it is built on first use, after setContentView has created contentRV; tab clicks go
     * through the currentTab setter.
     */
    private val adapter by lazy {
        SlimAdapter.create()
                .enableDiff()
                .registerEmpty()
                .registerTabs(this, true) { currentTab = it }
                .registerBanner(this)
                .registerProduct(this)
                .attachTo(contentRV.apply {
                    itemAnimator = null
                    layoutManager = LinearLayoutManager(context)
                })
    }

    private fun loadProducts() {
        // The !! below depends on this check.
        if (currentTab?.filters == null) return
        Net
                .getTeamupIndex(currentTab!!.filters!!, page + 1)
                .with(null, refreshL) { loadProducts() }
                .bindToLifecycle(this)
                .subscribeNext {
                    // Only an explicit false stops load-more; a missing body or flag leaves it
                    // enabled.
                    refreshL.setNoMoreData(it.data?.hasMore == false)
                    // On the first page, old products and the empty row are dropped but the
                    // headers stay: [Banners, Tabs, P1, P2] becomes [Banners, Tabs].
                    if (page == 0) data.removeAll { it is Product || it is EmptyWrapper }
                    data.apply {
                        addAll(it.data?.data ?: emptyList())
                        // The empty row is added only for an empty first page; an empty later page
                        // adds nothing.
                        if (page == 0 && it.data?.data.isNullOrEmpty()) {
                            add(EmptyWrapper("暂无相关产品", 300))
                        }
                    }
                    adapter.updateData(data.toMutableList())
                    // Advances only on success, so after the first page page is 1 and the next
                    // load-more asks for page 2.
                    page++
                }
    }
}
