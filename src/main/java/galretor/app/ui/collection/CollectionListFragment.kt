/*
 * Shows a paged, pull-to-refresh list of collected products, filtered by a status argument and an
 * optional keyword and fetched through Net. setup wires refresh and load-more to loadData, which
 * requests page + 1, replaces or extends the shared data list and hands it to the lazily built
 * SlimAdapter on contentRV. For the "onsale" status a repeating timer redraws the rows each second
 * so their countdown text stays current, and onDestroy cancels it. Tapping a row's delete icon
 * toggles the collection on the server and drops that product from the adapter on success.
 */
package galretor.app.ui.collection

import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.trello.rxlifecycle3.android.FragmentEvent
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import com.trello.rxlifecycle3.kotlin.bindUntilEvent

import galretor.app.R
import galretor.app.model.Product
import galretor.app.model.getTimeDiffs
import galretor.app.net.Net
import galretor.app.ui.product.ProductDetailActivity
import galretor.core.extensions.asDp
import galretor.core.extensions.bindArgument
import galretor.core.extensions.blanks
import galretor.core.extensions.getTimeFormat
import galretor.core.extensions.image
import galretor.core.extensions.isVisible
import galretor.core.extensions.registerEmpty
import galretor.core.extensions.registerExtraSpace
import galretor.core.extensions.subscribeNext
import galretor.core.extensions.toVisibility
import galretor.core.extensions.toVisibilityReverse
import galretor.core.extensions.toastOnError
import galretor.core.extensions.with
import galretor.core.extensions.withLoading
import galretor.core.ui.BaseFragment
import galretor.core.wrapper.EmptyWrapper

import kotlinx.android.synthetic.main.fragment_collection_list.*

import net.idik.lib.slimadapter.SlimAdapter

import org.jetbrains.anko.startActivity

class CollectionListFragment : BaseFragment() {
    companion object {
        /**
         * Status travels in the arguments bundle, where bindArgument reads it back under the same
         * "status" key, so it survives fragment recreation.
         */
        fun newInstance(status: String): CollectionListFragment {
            val fragment = CollectionListFragment()
            val bundle = Bundle().apply {
                putString("status", status)
            }
            fragment.arguments = bundle
            return fragment
        }
    }
    
    val status by bindArgument<String>("status")
    var keyword: String? = null
    set(value) {
        // Assigning the current value is ignored; any new keyword, including null, reloads from
        // the first page.
        if (field == value) {
            return
        }
        
        field = value
        
        loadData(true)
    }
    
    /**
     * Number of pages already loaded; loadData requests page + 1 and increments only after a
     * response arrives.
     */
    var page = 0
    
    var timer: CountDownTimer? = null
    
    /**
     * Holds Product rows, or a single EmptyWrapper when a refresh returns nothing.
     */
    val data = arrayListOf<Any>()
    /**
     * The first access attaches the adapter to contentRV, so it must not be touched before the
     * view exists; setup's first loadData triggers it.
     */
    private val adapter by lazy {
        SlimAdapter.create().registerExtraSpace().registerEmpty().register<Product>(R.layout.item_product_list) { itemData, injector ->
            var title = itemData.productTitle
            var isGoods = !itemData.productTypeText.isNullOrBlank()
            // A non-blank type text marks the row as goods: the title gets leading blanks built
            // from asDp(39) and 14, and statusTV is shown.
            if (isGoods) title = blanks(asDp(39), 14) + title
            with(injector.findViewById<TextView>(R.id.remainingTimeTV)) {
                // The countdown shows only for bidding items whose localEndTimeDiff is still
                // positive.
                visibility = (itemData.isBiding && itemData.localEndTimeDiff > 0).toVisibility()
                if (this.isVisible) {
                    var times = getTimeDiffs(itemData.localEndTimeDiff)
                    // Parts 1 to 3 are joined with colons; part 0 is prefixed with 天 only when
                    // above zero, so diffs of [0, 2, 3, 4] yield no day prefix.
                    text = getTimeFormat(times[1]) + ":" + getTimeFormat(times[2]) + ":" + getTimeFormat(times[3])
                    if (times[0] > 0) {
                        text = times[0].toString() + "天" + text
                    }
                    text = "剩余：" + text
                }
            }
            // A missing cover passes an empty URL, and holder_4 is the placeholder drawable.
            injector.image(R.id.imageIV, itemData.coverImage?.thumbM ?: "", false, 0, false, R.drawable.holder_4)
                .visibility(R.id.deleteIV, (!itemData.isBiding).toVisibility())
                .clicked(R.id.deleteIV) { toggleCollect(it, itemData) }
                .text(R.id.titleTV, title)
                .visibility(R.id.bidCountTV, (itemData.isBiding && itemData.productType == "bid_auction").toVisibility())
                .text(R.id.bidCountTV, itemData.bidCount.toString())
                .text(R.id.statusTV, itemData.productTypeText)
                .visibility(R.id.statusTV, isGoods.toVisibility())
                .clicked(R.id.buyTV) {
                    // A null bidProductId is sent as an empty id.
                    context?.startActivity<ProductDetailActivity>("id" to (itemData.bidProductId ?: ""), "type" to itemData.productType)
                }
                .visibility(R.id.currentPricePrefixTV, itemData.isBiding.toVisibility())
                .visibility(R.id.priceLS, itemData.isBiding.toVisibility())
                .visibility(R.id.priceRS, itemData.isBiding.toVisibilityReverse())
                .text(R.id.currentPriceTV, "¥${itemData.price}")
        }.attachTo(contentRV.apply {
            // No item animator, so the per-second notifyDataSetChanged redraws run without change
            // animations.
            itemAnimator = null
            layoutManager = LinearLayoutManager(context)
        })
    }
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_collection_list, null, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        setup()
    }
    
    private fun setup() {
        refreshL.setOnRefreshListener { loadData(true) }
        
        refreshL.setOnLoadMoreListener { loadData() }
        
        loadData(true)
        if (status == "onsale") {
            // Cancels any earlier timer before creating another, so a recreated view never leaves
            // two timers ticking.
            timer?.cancel()
            // redraws the list every second so the remaining-time countdowns stay current
            timer = object : CountDownTimer(Long.MAX_VALUE, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    // Skips redraws while the adapter has no rows.
                    if (!adapter.data.isNullOrEmpty()) {
                        adapter.notifyDataSetChanged()
                    }
                }
                
                override fun onFinish() {
                
                }
            }.apply { start() }
        }
    }
    
    private fun loadData(refresh: Boolean = false) {
        // Resetting page makes the request ask for page 1.
        if (refresh) page = 0
        
        // The with helper gets stateL, refreshL and whether the list is empty, plus a retry that
        // repeats the same call with the same refresh flag.
        Net.getCollectList(keyword, status, page + 1)
            .with(stateL, refreshL, adapter.data.isNullOrEmpty()) { loadData(refresh) }
            .bindUntilEvent(this, FragmentEvent.DESTROY)
            .subscribeNext {
                with(refreshL) {
                    // A response without data leaves load-more enabled; otherwise no-more follows
                    // hasMore.
                    setNoMoreData(if (it.data == null) false else !it.data!!.hasMore)
                }
                
                if (refresh) {
                    data.clear()
                }
                
                data.addAll(it.data?.data ?: arrayListOf<Product>())
                // The placeholder is added only on refresh, so an empty later page leaves the list
                // unchanged.
                if (refresh && data.isNullOrEmpty()) {
                    data.add(EmptyWrapper())
                }
                adapter.updateData(data)
                page++
            }
    }
    
    fun toggleCollect(v: View, product: Product) {
        // The icon stays disabled during the request to block repeated taps; doAfterTerminate
        // re-enables it on success or error.
        v.isEnabled = false
        Net.toggleProductCollect(product.bidProductId ?: "").withLoading(activity!!).bindToLifecycle(this)
            .doAfterTerminate { v.isEnabled = true }
            .toastOnError()
            .subscribeNext {
                // Removes the product from the adapter's list only; the data field is replaced on
                // the next refresh.
                adapter.data?.remove(product)
                adapter.notifyDataSetChanged()
            }
    }
    
    override fun onDestroy() {
        // The timer runs for Long.MAX_VALUE milliseconds, so it would keep ticking past
        // destruction unless cancelled here.
        timer?.cancel()
        
        super.onDestroy()
    }
}
