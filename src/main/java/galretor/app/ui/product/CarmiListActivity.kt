/*
 * Shows one page at a time of the card items fetched for the id extra, with previous and next
 * buttons. Each page change goes through loadData, which requests that page and, only on success,
 * replaces the adapter's list and records page and lastPage. It then calls inflatePage, which
 * redraws the page label and enables and colours the two buttons.
 */
package galretor.app.ui.product

import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager

import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import galretor.app.R
import galretor.app.model.CardItem
import galretor.app.model.Product
import galretor.app.net.Net
import galretor.app.ui.BaseActivity
import galretor.core.extensions.bindExtra
import galretor.core.extensions.resDrawable
import galretor.core.extensions.subscribeNext
import galretor.core.extensions.toVisibilityReverse
import galretor.core.extensions.with

import kotlinx.android.synthetic.main.activity_carmi_list.*

import net.idik.lib.slimadapter.SlimAdapter

import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.onClick

class CarmiListActivity : BaseActivity() {
    val id: String by bindExtra("id")

    lateinit var product: Product
    var page: Int = 0
    var lastPage: Int = 0

    /**
     * Built on first use, which is the first successful load, so contentRV already exists from
     * setContentView. valueTV is hidden when an item's text is null or empty, and is marked
     * selected when isWin is true.
     */
    private val adapter: SlimAdapter by lazy {
        SlimAdapter.create()
                .register<CardItem>(R.layout.item_order_carmi) { item, injector ->
                    injector.text(R.id.nameTV, item.name)
                            .text(R.id.valueTV, item.text)
                            .selected(R.id.valueTV, item.isWin)
                            .visibility(R.id.valueTV, (item.text.isNullOrEmpty()).toVisibilityReverse())
                }
                .attachTo(contentRV.apply  {
                    itemAnimator = null
                    layoutManager = LinearLayoutManager(context)
                })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_carmi_list)
        setup()
        loadData(1)
    }

    private fun setup() {
        backIV.onClick { finish() }
        titleTV.text = "卡密列表"

        // Bounds are not checked here, because inflatePage disables each button whenever its
        // target page is out of range.
        previousTV.onClick { loadData(page - 1) }
        nextTV.onClick { loadData(page + 1) }
    }

    private fun loadData(toPage: Int) {
        Net.getCarmiList(id, toPage)
                .with(stateL) { loadData(toPage) }
                .bindToLifecycle(this)
                .subscribeNext {
                    // A missing meta falls back to 0, which disables next and shows a label such
                    // as 1/0.
                    lastPage = it.data?.meta?.lastPage ?: 0
                    val list = it.data?.data ?: arrayListOf<CardItem>()
                    adapter.updateData(list)
                    // Set only after a successful response, so a failed request for page + 1
                    // leaves page and both buttons at the page still shown.
                    page = toPage
                    inflatePage()
                }
    }

    private fun inflatePage() {        
        pageNumTV.text = "$page/$lastPage"
        // Example: page 1 of lastPage 3 disables previous and enables next, and page 3 of 3 does
        // the reverse.
        previousTV.isEnabled = page > 1
        previousTV.backgroundDrawable = if (previousTV.isEnabled) resDrawable(R.drawable.accent_4) else resDrawable(R.drawable.order_cancel_bg)

        nextTV.isEnabled = page < lastPage
        nextTV.backgroundDrawable = if (nextTV.isEnabled) resDrawable(R.drawable.accent_4) else resDrawable(R.drawable.order_cancel_bg)
    }
}
