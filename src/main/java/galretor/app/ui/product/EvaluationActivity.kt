/*
 * Shows a banner row followed by a paged product list, with pull to refresh and load more driven
 * by refreshL. loadData first fetches banners when starting from page 0, then fetches the next
 * product page, and accumulates everything in data. After each page a copy of data goes to the
 * diffing adapter. page counts the pages already loaded, so each request is for page + 1.
 */
package galretor.app.ui.product

import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager

import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import galretor.app.R
import galretor.app.extension.registerBanner
import galretor.app.extension.registerProduct
import galretor.app.model.Banner
import galretor.app.model.Banners
import galretor.app.model.Product
import galretor.app.net.Net
import galretor.app.ui.BaseActivity
import galretor.core.extensions.registerEmpty
import galretor.core.extensions.subscribeNext
import galretor.core.extensions.with
import galretor.core.wrapper.EmptyWrapper

import io.reactivex.Observable

import kotlinx.android.synthetic.main.activity_evaluaction.*

import net.idik.lib.slimadapter.SlimAdapter

import org.jetbrains.anko.onClick

class EvaluationActivity : BaseActivity() {

    var page = 0
    var data = ArrayList<Any>()
    private val adapter by lazy {
        SlimAdapter.create()
                .enableDiff()
                .registerEmpty()
                .registerBanner(this)
                .registerProduct(this)
                .attachTo(contentRV.apply {
                    itemAnimator = null
                     layoutManager = LinearLayoutManager(context)
                })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_evaluaction)
        setup()
    }

    private fun setup() {
        backIV.onClick { finish() }
        titleTV.text = "送评抢购"
        // Refresh restarts from page 0, while load more keeps page and appends the next one.
        refreshL.setOnRefreshListener { loadData(true) }
        refreshL.setOnLoadMoreListener { loadData() }
        loadData(true)
    }

    lateinit var banners: List<Banner>
    private fun loadData(refresh: Boolean = false) {
        if (refresh) page = 0

        // Banners are requested only from page 0, which every refresh passes through, so banners
        // is assigned before the refresh branch below reads it. Later pages go straight to the
        // products.
        val bannerObserver = if (page == 0) {
            Net.getBanners("app.evaluation")
                    .map {
                        banners = it.data ?: emptyList()
                        true
                    }
        } else Observable.just(true)

        bannerObserver
                .flatMap {
                    Net.getEvaluation(page + 1)
                }.with(stateL , refreshL) { loadData(refresh) }
                .bindToLifecycle(this)
                .subscribeNext {
                    // Only an explicit false ends load more, and a missing hasMore leaves it
                    // enabled.
                    refreshL.setNoMoreData(it.data?.hasMore == false)

                    data.apply {
                        if (refresh) {
                            clear()
                            add(Banners(banners))
                        }
                        val products = it.data?.data ?: emptyList<Product>()
                        addAll(products)
                        // The empty placeholder is added only on a refresh that returns no
                        // products, so an empty later page adds nothing.
                        if (refresh && (it.data?.data.isNullOrEmpty())) {
                            add(EmptyWrapper())
                        }
                    }
                    // A copy: the adapter keeps the list it is given and diffs the next one
                    // against it, so the next page's edits to data must not reach it.
                    adapter.updateData(data.toMutableList())
                    // Example: a refresh sets page to 0, requests page 1 and leaves page at 1, so
                    // the next load more requests page 2.
                    page++
                }
    }
}
