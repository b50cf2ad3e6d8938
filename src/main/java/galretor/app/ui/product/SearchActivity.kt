/*
 * Runs a product search screen that reloads results as the user types and appends further pages on
 * load-more. Text changes on the search field, debounced to 500 ms, call load(true), which resets
 * the page counter and replaces the list; the load-more listener calls load(false), which appends.
 * Results build up in data and go to a SlimAdapter on a two-column grid, where bid items take one
 * column and all other items the full row. Setting the word extra into the field at the end of
 * setup sends the first search through the same debounced path.
 */
package galretor.app.ui.product

import android.os.Bundle

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.jakewharton.rxbinding2.widget.RxTextView
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import com.yanyusong.y_divideritemdecoration.Y_Divider
import com.yanyusong.y_divideritemdecoration.Y_DividerBuilder
import com.yanyusong.y_divideritemdecoration.Y_DividerItemDecoration

import galretor.app.R
import galretor.app.extension.registerBidProduct
import galretor.app.extension.registerProduct
import galretor.app.model.ProductBid
import galretor.app.net.Net
import galretor.app.ui.BaseActivity
import galretor.core.annotation.AutoHideKeyboard
import galretor.core.extensions.asNet
import galretor.core.extensions.bindExtra
import galretor.core.extensions.gone
import galretor.core.extensions.registerEmpty
import galretor.core.extensions.registerExtraSpace
import galretor.core.extensions.subscribeNext
import galretor.core.extensions.with
import galretor.core.wrapper.EmptyWrapper

import kotlinx.android.synthetic.main.activity_search.*

import net.idik.lib.slimadapter.SlimAdapter

import org.jetbrains.anko.onClick

import java.util.concurrent.TimeUnit

@AutoHideKeyboard
class SearchActivity : BaseActivity() {

    val word: String by bindExtra("word")
    val type: String by bindExtra("type")

    /**
     * Number of pages loaded so far; requests ask for page + 1, so 0 means nothing loaded yet.
     */
    var page: Int = 0
    /**
     * Accumulates items across pages: raw result items, ProductBid wrappers, or a single
     * EmptyWrapper placeholder.
     */
    val data = ArrayList<Any>()

    val keyword: String
        get() = searchET.text.toString()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        setup()
    }

    private fun setup() {
        backIV.onClick {
            finish()
        }
        titleTV.text = "搜索"
        actionDivider.gone()

        // throttleWithTimeout emits only after 500 ms with no further change, so a burst of typing
        // causes one refresh.
        RxTextView.afterTextChangeEvents(searchET)
                .throttleWithTimeout(500, TimeUnit.MILLISECONDS)
                .bindToLifecycle(this)
                .asNet()
                .subscribeNext { load(true) }

        // Pull-to-refresh is off; a refresh comes only from text changes.
        refreshL.setEnableRefresh(false)
        refreshL.setOnLoadMoreListener {
            load(false)
        }

        searchET.setText(word)
    }

    private fun load(refresh: Boolean) {
        if (refresh) {
            page = 0
        }
        // An empty keyword clears the list without making a request.
        if (keyword.isEmpty()) {
            adapter.updateData(mutableListOf())
            return
        }
        // The flag is true while the adapter shows nothing, and the lambda repeats this same load.
        Net.searchProduct(type, keyword, page + 1)
                .bindToLifecycle(this)
                .with(stateL, refreshL, adapter.data?.isNullOrEmpty() ?: true) { load(refresh) }
                .subscribeNext { result ->
                    refreshL.setNoMoreData(!(result.data?.hasMore ?: false))
                    // Clearing only when the response arrives keeps the old results visible while
                    // the new ones load.
                    if (refresh) {
                        data.clear()
                    }

                    // Wrapping bid results in ProductBid is what the span lookup and divider key
                    // on.
                    if (type == "bid") {
                        data.addAll((result.data?.data ?: emptyList()).map { ProductBid(it) })
                    } else {
                        data.addAll(result.data?.data ?: emptyList())
                    }
                    // Incremented only on success: after the first refresh page is 1, so the next
                    // load-more asks for page 2.
                    page++

                    if (refresh && data.isEmpty()) data += EmptyWrapper()

                    adapter.updateData(this.data)
                }
    }

    /**
     * Created lazily on the first load call, which also sets up the RecyclerView.
     */
    private val adapter: SlimAdapter by lazy {
        SlimAdapter.create()
                .registerExtraSpace()
                .registerEmpty()
                .registerProduct(this)
                .registerBidProduct(this)
                .attachTo(contentRV.apply {
                    layoutManager = LinearLayoutManager(context)
                    addItemDecoration(itemDecoration)
                    // Replaces the linear manager set just above; the decoration added before
                    // stays attached.
                    layoutManager = GridLayoutManager(context, 2).apply {
                        spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                            override fun getSpanSize(position: Int): Int {
                                // Out of the grid's 2 spans, a ProductBid takes 1, giving two per
                                // row, and every other item takes both.
                                return if (this@SearchActivity.adapter.getItem(position) is ProductBid) {
                                    1
                                } else {
                                    2
                                }
                            }
                        }
                    }
                })
    }

    private val itemDecoration by lazy {
        object : Y_DividerItemDecoration(this) {
            override fun getDivider(itemPosition: Int): Y_Divider {

                return Y_DividerBuilder().apply {
                    if (adapter.getItem(itemPosition) is ProductBid) {
                        // Position 2 gives 1 % 2 == 1, so a narrow left and a wide right line;
                        // position 3 gives 0, so wide left and narrow right.
                        if ((itemPosition - 1) % 2 == 1) {
                            setLeftSideLine(true, 0, 2F, 0F, 0F)
                            setRightSideLine(true, 0, 18F, 0F, 0F)
                        } else {
                            setLeftSideLine(true, 0, 18F, 0F, 0F)
                            setRightSideLine(true, 0, 2F, 0F, 0F)
                        }
                        // Each bid item also gets a bottom line of 4 as vertical spacing; non-bid
                        // items get an empty divider.
                        setBottomSideLine(true, 0, 4F, 0F, 0F)
                    }
                }.create()
            }
        }
    }
}
