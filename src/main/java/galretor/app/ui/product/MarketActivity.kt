/*
 * Shows banners, grouped tabs and a paged product list in one RecyclerView. setup wires the
 * refresh and load-more listeners, then calls loadData. loadData zips the banner and tab requests,
 * rebuilds data with Banners and Tabs rows, and picks a tab. Setting currentTab resets page and
 * calls loadProducts, which appends products to the shared data list and pushes a copy to the
 * adapter.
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
import galretor.core.extensions.isNotNull
import galretor.core.extensions.with
import galretor.core.extensions.subscribeNext
import galretor.core.extensions.gone
import galretor.core.extensions.registerEmpty
import galretor.core.net.result.NetResult
import galretor.core.wrapper.EmptyWrapper

import io.reactivex.Observable
import io.reactivex.functions.BiFunction

import androidx.recyclerview.widget.LinearLayoutManager

import kotlinx.android.synthetic.main.activity_market.*

import net.idik.lib.slimadapter.SlimAdapter

import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity

class MarketActivity : BaseActivity() {

    /**
     * banners and tabs are assigned inside the zip function before subscribeNext reads them, so
     * reading either earlier throws.
     */
    lateinit var banners: List<Banner>
    lateinit var tabs: List<TabSections>
    var data: ArrayList<Any> = ArrayList()
    var page = 0
    /**
     * Any non-null assignment, even the same tab again on refresh, restarts paging from the first
     * page; null only clears the field.
     */
    var currentTab: Tab? = null
        set(value) {
            field = value
            if (value.isNotNull()) {
                page = 0
                loadProducts()
            }
        }

    /**
     * Lazy, so contentRV is looked up only after setContentView. Tapping a tab assigns currentTab,
     * which reloads products.
     */
    private val adapter: SlimAdapter by lazy {
        SlimAdapter.create().enableDiff()
            .registerEmpty()
            .registerTabs(this, true) { tab -> currentTab = tab }
            .registerBanner(this)
            .registerProduct(this)
            .attachTo(contentRV.apply {
                itemAnimator = null
                layoutManager = LinearLayoutManager(context)
            })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_market)
        setup()
    }

    private fun setup() {
        backIV.onClick {
            finish()
        }
        titleTV.text = "拼团"
        actionDivider.gone()
        refreshL.setOnRefreshListener { loadData() }
        refreshL.setOnLoadMoreListener { loadProducts() }
        searchContainerFL.onClick { startActivity<SearchActivity>("type" to "teamup") }
        loadData()
    }

    private fun loadData() {
        Observable.zip(
            Net.getBanners("app.market"),
            Net.getTeamupTabs(),
            BiFunction { bannerResult: NetResult<List<Banner>>, tabResult: NetResult<List<TabSections>> ->
                banners = bannerResult.data ?: emptyList()
                tabs = tabResult.data ?: emptyList()
                true
            }
        ).with(stateL, refreshL) { loadData() }
            .bindToLifecycle(this)
            .subscribeNext {
                // Clearing also drops products; they return because currentTab is reassigned
                // below.
                data.run {
                    clear()
                    add(Banners(banners))
                    add(Tabs(tabs))
                }
                // A copy is passed so the diffing adapter's list is untouched by later changes to
                // data.
                adapter.updateData(data.toMutableList())
                // Keeps the chosen tab across refreshes, falling back to the first section of the
                // first group; the setter still fires and reloads page one.
                currentTab = currentTab ?: tabs.firstOrNull()?.sections?.firstOrNull()
            }
    }

    private fun loadProducts() {
        if (currentTab?.filters == null) return

        // page counts loaded pages from 0, so the request is one-based: page 0 asks for page 1.
        Net.getTeamupIndex(currentTab!!.filters!!, page + 1)
            .with(null, refreshL) {
                loadProducts()
            }
            .bindToLifecycle(this)
            .subscribeNext { result ->
                refreshL.setNoMoreData(result.data?.hasMore == false)
                data.apply {
                    if (page == 0) {
                        // On the first page, old products and the empty row are replaced while the
                        // banner and tab rows stay.
                        removeAll { it is Product || it is EmptyWrapper }
                    }
                    addAll(result.data?.data ?: emptyList())
                    if (page == 0 && result.data?.data.isNullOrEmpty()) {
                        add(EmptyWrapper("暂无相关产品", 300))
                    }
                }
                adapter.updateData(data.toMutableList())
                // Advanced only when a result arrives, so a failed load leaves page unchanged.
                page++
            }
    }
}
