/*
 * Shows a paged, pull-to-refresh list of orders for the status passed in the fragment arguments.
 * After the view is created, setup wires refresh and load-more to loadData. loadData calls
 * Net.getOrders, merges the rows into the shared data list, pushes that list to the lazily built
 * adapter and advances page. Tapping an order opens its detail and sets toDetail, so onResume
 * reloads from page 1 on return. The adapter reads view when first touched, so it must not be used
 * before onCreateView.
 */
package galretor.app.ui.order

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.trello.rxlifecycle3.android.FragmentEvent
import com.trello.rxlifecycle3.kotlin.bindUntilEvent

import galretor.app.R
import galretor.app.Router
import galretor.app.model.Filter
import galretor.app.model.Order
import galretor.app.net.Net
import galretor.app.net.result.PageResult
import galretor.core.extensions.asDp
import galretor.core.extensions.blanks
import galretor.core.extensions.bindArgument
import galretor.core.extensions.image
import galretor.core.extensions.registerEmpty
import galretor.core.extensions.registerExtraSpace
import galretor.core.extensions.subscribeNext
import galretor.core.extensions.toVisibility
import galretor.core.extensions.with
import galretor.core.net.result.NetResult
import galretor.core.ui.BaseFragment
import galretor.core.wrapper.EmptyWrapper

import net.idik.lib.slimadapter.SlimAdapter

import org.jetbrains.anko.startActivity

class OrderListFragment : BaseFragment() {
    companion object {
        /**
         * The argument is stored under "status", the same key the bindArgument delegate for status
         * reads back.
         */
        fun newInstance(status: String): OrderListFragment {
            val fragment = OrderListFragment()
            val bundle = Bundle()
            bundle.putString("status", status)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Number of pages loaded so far: 0 before the first success, and each load-more asks for page
     * + 1.
     */
    var page = 0

    val status: String by bindArgument("status")
    /**
     * Holds Order rows and, after an empty refresh, one EmptyWrapper, so the adapter picks each
     * row's layout by its class.
     */
    val data = ArrayList<Any>()

    /**
     * The first access reads view!!, which happens inside loadData through adapter.data, so it
     * runs only once the view exists.
     */
    private val adapter: SlimAdapter by lazy {
        val adapter = SlimAdapter.create()
                .registerExtraSpace()
                .registerEmpty()
                .register<Order>(R.layout.item_order_list) { data, injector ->
                    val product = data.product
                    var productTitle = product?.productTitle
                    // apply returns the Boolean itself, so showType is true only when
                    // productTypeText is non-blank.
                    val showType = (!product?.productTypeText.isNullOrBlank()).apply {
                        if (this) {
                            // The prefix is added only when the type label is visible, keeping the
                            // title in step with productTypeTV's visibility.
                            productTitle = asDp(39).blanks(14) + productTitle
                        }
                    }

                    // With these defaults the button stays hidden, because an empty actionText
                    // makes orderActionTV invisible.
                    var actionText = ""
                    var action = {}
                    data.wechatButtons?.live?.apply {
                        if (status) {
                            actionText = text ?: ""
                            action = {
                                Router.gotoLive(context!!, data.live?.roomid ?: "")
                            }
                        }
                    }

                    // This check runs after the live one, so when both buttons are enabled the
                    // express text and action win.
                    data.wechatButtons?.express?.apply {
                        if (status) {
                            actionText = text ?: ""
                            action = {
                                context?.startActivity<ExpressActivity>("id" to data.id)
                            }
                        }
                    }

                    injector.image(R.id.coverIV, product?.coverImage?.thumbM ?: "", false, 0, false, R.drawable.holder_4)
                            .text(R.id.statusTV, data.statusText)

                            .text(R.id.titleTV, productTitle)
                            .text(R.id.productTypeTV, product?.productTypeText)
                            .visibility(R.id.productTypeTV, showType.toVisibility())
                            .text(R.id.dateTV, data.createdAt)
                            .text(R.id.quantityTV, "数量：${data.quantity}")
                            .text(R.id.priceTV, "¥${data.totalAmount}")
                            .text(R.id.orderNumberTV, "订单号：${data.tradeNo}")
                            .text(R.id.orderActionTV, actionText)
                            .clicked(R.id.orderActionTV) { action.invoke() }
                            .visibility(R.id.orderActionTV, actionText.isNotEmpty().toVisibility())
                            .clicked(R.id.contentV) {
                                // Makes onResume refresh the list when the user comes back from
                                // the detail screen.
                                toDetail = true
                                context?.startActivity<OrderDetailActivity>("id" to (data.id ?: ""))
                            }

                }
        val recyclerView = view!!.findViewById<RecyclerView>(R.id.contentRV).apply {
            itemAnimator = null
            layoutManager = LinearLayoutManager(context)
        }
        adapter.attachTo(recyclerView)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_order_list, null, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setup()
    }

    private fun setup() {
        // A pull refresh asks for page 1, and a load-more asks for the page after the ones already
        // shown.
        view!!.findViewById<SmartRefreshLayout>(R.id.refreshL).setOnRefreshListener {
            loadData(true)
        }
        view!!.findViewById<SmartRefreshLayout>(R.id.refreshL).setOnLoadMoreListener {
            loadData(false)
        }

        loadData(true)
    }

    private fun loadData(refresh: Boolean = false) {
        // A refresh asks for page 1 but resets page only once it succeeds, so after a failed one
        // loading more still asks for the page after those shown.
        // The trailing block reruns the same request with the same refresh flag.
        Net.getOrders(Filter(null, status), if (refresh) 1 else page + 1).with(view?.findViewById(R.id.stateL)!!, view?.findViewById(R.id.refreshL)!!, adapter.data.isNullOrEmpty()) {
            loadData(refresh)
        }.bindUntilEvent(this, FragmentEvent.DESTROY)
                .subscribeNext { result ->
                    view!!.findViewById<SmartRefreshLayout>(R.id.refreshL).setNoMoreData(result.data?.hasMore == false)
                    // The list is cleared only on a successful refresh, so a failed refresh keeps
                    // the old rows on screen.
                    if (refresh) {
                        data.clear()
                        page = 0
                    }

                    val list = result.data?.data ?: arrayListOf()
                    data.addAll(list)

                    // The empty placeholder is added only on a refresh, so a load-more that
                    // returns nothing leaves the list unchanged.
                    if (refresh && data.isEmpty()) {
                        data.add(EmptyWrapper())
                    }

                    adapter.updateData(data)
                    // A refresh sets page to 0 and this step makes it 1, matching the page it
                    // fetched. After three loads page is 3, so the next load-more asks for 4.
                    page += 1
                }

    }

    var toDetail = false

    override fun onResume() {
        super.onResume()
        // The flag is cleared before reloading so a later resume without an item tap doesn't
        // reload again.
        if (toDetail) {
            toDetail = false
            loadData(true)
        }
    }
}
