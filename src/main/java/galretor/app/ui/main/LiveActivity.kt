/*
 * Shows a screen with a banner header, status tabs and a two-column paged grid of live items,
 * refreshed by pull and extended by load-more. loadData fetches banners, rebuilds the header rows
 * in data, then sets currentTab, whose setter resets page to 0 and calls loadLives. loadLives
 * requests page + 1 for the selected tab's status, replaces Live and EmptyWrapper rows on the
 * first page and appends on later ones, then advances page. data is the shared row list; the
 * adapter gets a copy on each update, and both the span lookup and the divider decoration read the
 * adapter's items to lay out Live rows in pairs.
 */
package galretor.app.ui.main

import android.os.Bundle
import androidx.recyclerview.widget.GridLayoutManager
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import com.yanyusong.y_divideritemdecoration.Y_Divider
import com.yanyusong.y_divideritemdecoration.Y_DividerBuilder
import com.yanyusong.y_divideritemdecoration.Y_DividerItemDecoration
import galretor.app.R
import galretor.app.Router
import galretor.app.extension.registerBanner
import galretor.app.extension.registerTabs
import galretor.app.model.Banner
import galretor.app.model.Banners
import galretor.app.model.Live
import galretor.app.model.LiveStatus
import galretor.app.model.Tab
import galretor.app.model.TabSections
import galretor.app.model.Tabs
import galretor.app.net.Net
import galretor.core.extensions.asDp
import galretor.core.extensions.imageRadius
import galretor.core.extensions.isNotNull
import galretor.core.extensions.registerEmpty
import galretor.core.extensions.registerExtraSpace
import galretor.core.extensions.subscribeNext
import galretor.core.extensions.toVisibility
import galretor.core.extensions.with
import galretor.core.ui.BaseActivity
import galretor.core.wrapper.EmptyWrapper
import galretor.core.wrapper.ExtraSpace
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_live.*
import net.idik.lib.slimadapter.SlimAdapter
import org.jetbrains.anko.onClick

class LiveActivity : BaseActivity() {
    var currentTab: Tab? = null
        set(value) {
            field = value
            // Setting null leaves page and rows as they are; any non-null value, even the tab
            // already selected, restarts paging from 0 and reloads.
            if (value.isNotNull) {
                page = 0
                loadLives()
            }
        }
    /**
     * Counts pages already applied; requests ask for page + 1, so the first request after a reset
     * is page 1.
     */
    var page = 0
    /**
     * The lives request in flight. A new one disposes it, so a late reply cannot land on another
     * tab or page.
     */
    private var livesRequest: Disposable? = null
    lateinit var banners: List<Banner>
    /**
     * One tab per LiveStatus value in declaration order; the first is the default selection in
     * loadData.
     */
    val tabs: List<TabSections> = LiveStatus.values().map{ it.tab }.map{ TabSections(it, null) }
    var data = ArrayList<Any>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live)
        setup()
    }

    private fun setup() {
        backIV.onClick { finish() }
        titleTV.text = "直播"
        refreshL.setOnRefreshListener { loadData() }
        refreshL.setOnLoadMoreListener { loadLives() }
        loadData()
    }

    private fun loadData() {
        Net.getBanners("app.live")
            .with(stateL, refreshL) { loadData() }
            .bindToLifecycle(this)
            .subscribeNext {
                banners = it.data ?: listOf()
                data.run {
                    // Clearing also drops the Live rows, which come back when the currentTab
                    // assignment below reloads them.
                    clear()
                    add(Banners(banners))
                    add(Tabs(tabs))
                    add(ExtraSpace(18.asDp()))
                    adapter.updateData(toMutableList())
                }
                // Keeps the chosen tab across a refresh, but the assignment still runs the setter,
                // so the live list reloads from page 0 under the rebuilt header.
                currentTab = currentTab ?: tabs.firstOrNull()?.tab
            }
    }

    private fun loadLives() {
        // Does nothing when there is no tab or the tab has no filters; a null status is sent as an
        // empty string.
        currentTab?.filters?.run {
            livesRequest?.dispose()
            livesRequest = Net.getLiveIndex(status ?: "", page + 1)
                .with(null, refreshL) { loadLives() }
                .bindToLifecycle(this@LiveActivity)
                .subscribeNext {
                    // Only an explicit false hasMore ends load-more; a null reply leaves it
                    // enabled.
                    refreshL.setNoMoreData(it.data?.hasMore == false)
                    // On the first page the previous tab's rows are removed while the banner, tabs
                    // and spacer stay on top.
                    if (page == 0) data.removeAll { it is Live || it is EmptyWrapper }
                    data.addAll(it.data?.data ?: listOf())
                    // Example: a first page with no items leaves only the three header rows, so
                    // one 300 dp empty row is added below them.
                    if (page == 0 && it.data?.data.isNullOrEmpty()) data.add(EmptyWrapper(heightDp = 300))
                    adapter.updateData(data.toMutableList())
                    // Advanced only after a reply is applied, so a failed or disposed request
                    // leaves page unchanged and the next load asks for the same page again.
                    page++
                }
        }
    }

    internal val adapter: SlimAdapter by lazy {
        SlimAdapter.create()
                .enableDiff()
                .registerExtraSpace()
                .registerEmpty()
                .registerTabs(this, onSelect = { currentTab = it })
                .registerBanner(this)
                .register<Live>(R.layout.item_live) { data, injector ->
                    injector
                            .imageRadius(R.id.imageIV, data.feedsImage ?: "", radiusDP = 4, placeHolderResource = R.drawable.holder_4)
                            .visibility(R.id.ongoingIV, (data.localLiveStatus == LiveStatus.Live).toVisibility())
                            .visibility(R.id.durationTV, (data.localLiveStatus == LiveStatus.Pending).toVisibility())
                            .visibility(R.id.keepTV, (data.localLiveStatus == LiveStatus.Finished).toVisibility())
                            .text(R.id.durationTV, "即将开始")
                            .text(R.id.dateTV, data.startAt)
                            .text(R.id.merchantTV, data.merchant?.name)
                            .text(R.id.contentTV, data.name)
                            .clicked(R.id.loveIV) { Router.gotoLive(this, data.roomid ?: "") }
                }
                .attachTo(contentRV.apply {
                    // Item animations are turned off for this list.
                    itemAnimator = null
                    addItemDecoration(itemDecoration)
                    layoutManager = GridLayoutManager(this@LiveActivity, 2).apply {
                        spanSizeLookup = object: GridLayoutManager.SpanSizeLookup() {
                            override fun getSpanSize(position: Int): Int {
                                // Live items take one of the two spans; every other row fills the
                                // full width.
                                if (this@LiveActivity.adapter.getItem(position) is Live) return 1
                                return 2
                            }
                        }
                    }
                })
    }

    internal val itemDecoration: Y_DividerItemDecoration by lazy{
        object : Y_DividerItemDecoration(this) {
            override fun getDivider(itemPosition: Int): Y_Divider {
                val builder = Y_DividerBuilder()
                if (adapter.getItem(itemPosition) is Live) {
                    // With the three header rows at positions 0 to 2, the first Live at 3 gets a
                    // 12 left-side line and the next at 4 a 12 right-side line; rows that are not
                    // Live get none.
                    if (itemPosition % 2 == 1) {
                        builder.setLeftSideLine(true, 0, 12f, 0f, 0f)
                    } else {
                        builder.setRightSideLine(true, 0, 12f, 0f, 0f)
                    }
                }
                return builder.create()
            }
        }
    }
}
