package galretor.app.ui.product

import android.annotation.SuppressLint
import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager

import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import galretor.app.R
import galretor.app.extension.registerBanner
import galretor.app.extension.registerProduct
import galretor.app.model.Banner
import galretor.app.model.Banners
import galretor.app.net.Net
import galretor.app.ui.BaseActivity
import galretor.core.extensions.registerEmpty
import galretor.core.extensions.subscribeNext
import galretor.core.extensions.with
import galretor.core.wrapper.EmptyWrapper

import io.reactivex.Observable

import kotlinx.android.synthetic.main.activity_related.*

import net.idik.lib.slimadapter.SlimAdapter

import org.jetbrains.anko.onClick

/**
 * 卡具周边
 *
 * @property banners 栏目
 * @property data 数据源
 * @property page 页面
 */
class RelatedActivity :BaseActivity() {
    lateinit var banners:List<Banner>
    var data = ArrayList<Any>()
    private val adapter by lazy {
        SlimAdapter.create()
                .enableDiff()
                .registerEmpty()
                .registerBanner(this)
                .registerProduct(this)
                .attachTo(contentRV.also {
                    it.itemAnimator = null
                    it.layoutManager = LinearLayoutManager(it.context)
                })
    }

    var page = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_related)
        setup()
    }

    private fun setup() {
        backIV.onClick {
            finish()
        }
        titleTV.text = "卡具周边"
        refreshL.setOnRefreshListener {
            loadData(true)
        }
        refreshL.setOnLoadMoreListener {
            loadData()
        }


        loadData(true)
    }

    @SuppressLint("CheckResult")
    private fun loadData(refresh:Boolean=false) {
        if (refresh) page = 0
        // Banners are fetched only while page is 0, before the first product page; later loads
        // reuse the stored list.
        val bannerRequest = if (page==0) {
            Net.getBanners("app.related").map {
                banners = it.data?:emptyList()
                true
            }
        } else {
            Observable.just(true)
        }
        bannerRequest.flatMap {
            Net.getRelated(page+1)
        }.with(stateL,refreshL) { loadData(refresh) }.bindToLifecycle(this).subscribeNext {
            // Paging ends only on an explicit hasMore of false; a missing data object keeps
            // load-more enabled.
            refreshL.setNoMoreData(it.data?.hasMore == false)

            if (refresh){
                data.clear()
                data.add(Banners(banners))
            }
            data.addAll(it.data?.data?:emptyList())
            // The placeholder is added only on a refresh whose product list is empty or missing,
            // so the banner row stays above it.
            if (refresh && (it.data?.data?.isEmpty() != false)){
                data.add(EmptyWrapper("暂无相关产品"))
            }

            // A copy: the adapter keeps the list it is given and diffs the next one against it,
            // so the next page's edits to data must not reach it.
            adapter.updateData(data.toMutableList())
            // The page number advances only after a response is shown, so the next call requests
            // page + 1.
            page++
        }
    }

}
