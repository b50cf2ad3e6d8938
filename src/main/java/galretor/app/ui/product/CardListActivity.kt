/*
 * Shows a paged, searchable table of card rows for one product, fetched with Net.getCheckList,
 * where the server chooses which columns appear. onCreate calls setup to wire the back, paging,
 * keyboard and search handlers, then loads page 1. Each successful response may update the column
 * list, re-applies header visibility, replaces the adapter rows and refreshes the pager. page,
 * lastPage, columns and keyword are shared by the row binder, the header and every request.
 */
package galretor.app.ui.product

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager

import com.jakewharton.rxbinding2.widget.RxTextView
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import galretor.app.R
import galretor.app.model.CardItem
import galretor.app.model.Product
import galretor.app.net.Net
import galretor.app.ui.BaseActivity
import galretor.core.extensions.asNet
import galretor.core.extensions.bindExtra
import galretor.core.extensions.isVisible
import galretor.core.extensions.registerEmpty
import galretor.core.extensions.resDrawable
import galretor.core.extensions.subscribeNext
import galretor.core.extensions.toVisibility
import galretor.core.extensions.with
import galretor.core.wrapper.EmptyWrapper

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_card_list.*

import net.idik.lib.slimadapter.SlimAdapter
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener

import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.onClick

class CardListActivity : BaseActivity() {

    /**
     * id and type are sent with every request, and title is shown in nameTV; all three come from
     * intent extras.
     */
    val id: String by bindExtra("id")
    val type: String by bindExtra("type")
    val title: String by bindExtra("title")

    lateinit var product: Product
    /**
     * page changes only after a load succeeds, so a failed request leaves the current page and
     * pager as they were.
     */
    var page: Int = 0
    var lastPage: Int = 0
    /**
     * columns is set only from page-1 responses; while it is null or empty, every column is shown.
     */
    var columns: List<String>? = null
    var columnsNames: List<String>? = null
    val columnWeights = listOf(75, 75, 75, 42, 42, 64)
    /**
     * keyword is sent with every request; a non-empty value also keeps bottomLL hidden.
     */
    var keyword: String = ""

    /**
     * The adapter attaches itself to contentRV on first access, so it must not be touched before
     * setContentView; the first access is in loadData's success callback.
     */
    private val adapter: SlimAdapter by lazy {
        SlimAdapter.create()
            .registerEmpty()
            .register<CardItem>(R.layout.item_check) { data, injector ->
                // alternate row background colors
                val bgColor = if (adapter.data.indexOf(data) % 2 == 0) Color.parseColor("#FFF3F4F6") else Color.parseColor("#FFF9FAF9")
                // Row colors alternate by the item's index in the adapter data, so rows 0 and 2
                // get the darker color and row 1 the lighter one. Null fields show "/". The
                // visibility rules match inflateHeader so the cells line up with the header.
                injector.background(R.id.mainClL, ColorDrawable(bgColor))
                    .text(R.id.teamCnTV, data.teamCn ?: "/")
                    .text(R.id.teamTV, data.team ?: "/")
                    .text(R.id.playerCnTV, data.playerCn ?: "/")
                    .text(R.id.playerTV, data.player ?: "/")
                    .text(R.id.seqTV, data.seq ?: "/")
                    .text(R.id.cardSetTV, data.cardSet ?: "/")
                    .text(R.id.cardSetNumberTV, data.carSetNumber ?: "/")
                    .visibility(R.id.teamCnTV, isColumnVisible("team_cn").toVisibility())
                    .visibility(R.id.teamTV, isColumnVisible("team").toVisibility())
                    .visibility(R.id.dividerV, (isColumnVisible("team") && isColumnVisible("team_cn")).toVisibility())
                    .visibility(R.id.playerCnTV, isColumnVisible("player_cn").toVisibility())
                    .visibility(R.id.divider0V, isColumnVisible("player_cn").toVisibility())
                    .visibility(R.id.playerTV, isColumnVisible("player").toVisibility())
                    .visibility(R.id.divider1V, isColumnVisible("player").toVisibility())
                    .visibility(R.id.seqTV, isColumnVisible("seq").toVisibility())
                    .visibility(R.id.divider2V, isColumnVisible("seq").toVisibility())
                    .visibility(R.id.cardSetTV, isColumnVisible("card_set").toVisibility())
                    .visibility(R.id.divider3V, isColumnVisible("card_set").toVisibility())
                    .visibility(R.id.cardSetNumberTV, isColumnVisible("car_set_number").toVisibility())
                    .visibility(R.id.divider4V, isColumnVisible("car_set_number").toVisibility())
            }
            .attachTo(contentRV.apply {
                // Without an item animator, rows replaced by updateData are redrawn without change
                // animations.
                itemAnimator = null
                layoutManager = LinearLayoutManager(context)
            })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_card_list)

        setup()
        loadData(1)
    }

    private fun setup() {
        backIV.onClick { finish() }
        titleTV.text = "卡片列表"
        nameTV.text = title

        // inflatePage enables previous only when page > 1 and next only when page < lastPage, so
        // these calls stay inside 1..lastPage.
        previousTV.onClick { loadData(page - 1) }
        nextTV.onClick { loadData(page + 1) }

        KeyboardVisibilityEvent.registerEventListener(this, object : KeyboardVisibilityEventListener {
            override fun onVisibilityChanged(isOpen: Boolean) {
                // The bottom bar is shown only when the keyword is empty and the keyboard is
                // closed.
                bottomLL.setVisibility((keyword.isEmpty() && !isOpen).toVisibility())
            }
        })

        // throttleWithTimeout emits only after the text has stopped changing for 500 ms, so typing
        // "abc" quickly sends one search.
        RxTextView.afterTextChangeEvents(searchET)
            .throttleWithTimeout(500, TimeUnit.MILLISECONDS)
            .bindToLifecycle(this)
            .asNet()
            .subscribeNext {
                // Unchanged text, for example after re-entering the same word, does not trigger a
                // reload.
                if (keyword == it.editable().toString()) return@subscribeNext
                keyword = it.editable().toString()
                // A new keyword always restarts at page 1, which also reloads the column list.
                page = 0
                loadData(page + 1)
            }
    }

    private fun inflateHeader() {
        teamCNTV.setVisibility(isColumnVisible("team_cn").toVisibility())
        teamTV.setVisibility(isColumnVisible("team").toVisibility())
        playerCNTV.setVisibility(isColumnVisible("player_cn").toVisibility())
        playerTV.setVisibility(isColumnVisible("player").toVisibility())
        seqTV.setVisibility(isColumnVisible("seq").toVisibility())
        cardSetTV.setVisibility(isColumnVisible("card_set").toVisibility())
        carSetNumberTV.setVisibility(isColumnVisible("car_set_number").toVisibility())
        // dividerV needs both team columns visible; every other divider follows the visibility of
        // its own column.
        dividerV.setVisibility((teamTV.isVisible() && teamCNTV.isVisible()).toVisibility())
        divider0V.setVisibility(playerCNTV.getVisibility())
        divider1V.setVisibility(playerTV.getVisibility())
        divider2V.setVisibility(seqTV.getVisibility())
        divider3V.setVisibility(cardSetTV.getVisibility())
        divider4V.setVisibility(carSetNumberTV.getVisibility())
    }

    private fun loadData(toPage: Int) {
        // with gets stateL and a lambda that requests the same page again.
        Net.getCheckList(id, type, keyword, toPage).with(stateL) { loadData(toPage) }
            .bindToLifecycle(this)
            .subscribeNext {
                // Only page 1 updates the columns, so later pages keep the page-1 layout.
                if (toPage == 1) {
                    columns = it.data?.meta?.columns
                    columnsNames = it.data?.meta?.columnsText
                }
                inflateHeader()
                lastPage = it.data?.meta?.lastPage ?: 0
                adapter.updateData(mutableListOf<Any>().apply {
                    addAll(it.data?.data ?: emptyList())
                    // The placeholder is added only for an empty first page; an empty later page
                    // shows a blank list.
                    if (toPage == 1 && isEmpty()) add(EmptyWrapper("暂无数据"))
                })
                contentRV.scrollToPosition(0)
                page = toPage
                inflatePage()
            }
    }

    // no column list means every column is shown
    private fun isColumnVisible(column: String): Boolean {
        // With columns ["team", "seq"], "team" gives true and "player" gives false; with null or
        // an empty list, both give true.
        return columns.isNullOrEmpty() || columns?.contains(column)?:false
    }

    private fun inflatePage() {
        // For page 2 of 5 this shows "2/5" with both buttons enabled; on page 5 of 5 the next
        // button is disabled and gets the cancel background.
        pageNumTV.text = "$page/$lastPage"
        previousTV.isEnabled = page > 1
        previousTV.backgroundDrawable = if (previousTV.isEnabled) resDrawable(R.drawable.accent_4)
        else resDrawable(R.drawable.order_cancel_bg)
        nextTV.isEnabled = page < lastPage
        nextTV.backgroundDrawable = if (nextTV.isEnabled) resDrawable(R.drawable.accent_4)
        else resDrawable(R.drawable.order_cancel_bg)
    }
}
