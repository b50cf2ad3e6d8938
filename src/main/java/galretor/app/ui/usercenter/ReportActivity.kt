/*
 * Shows a paged list of report items fetched through Net.getReport for the "id" and "type" extras,
 * five per page, with a search box that filters by keyword. onCreate wires the views, the
 * previous/next buttons and the search box, then loads page 1. Each successful loadData replaces
 * the adapter contents, then sets page and lastPage, which inflatePage uses to enable or disable
 * the paging buttons. The bottom bar shows only while no keyword is set and the keyboard is
 * closed.
 */
package galretor.app.ui.usercenter

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan

import androidx.recyclerview.widget.LinearLayoutManager

import com.jakewharton.rxbinding2.widget.RxTextView
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import galretor.app.R
import galretor.app.ui.BaseActivity
import galretor.app.image.ContentImagePreviewActivity
import galretor.app.model.Product
import galretor.app.model.ReportItem
import galretor.app.net.Net
import galretor.core.extensions.bindExtra
import galretor.core.extensions.gone
import galretor.core.extensions.imageRadius
import galretor.core.extensions.registerEmpty
import galretor.core.extensions.resDrawable
import galretor.core.extensions.subscribeNext
import galretor.core.extensions.toVisibility
import galretor.core.extensions.with
import galretor.core.wrapper.EmptyWrapper

import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_report.*

import net.idik.lib.slimadapter.SlimAdapter
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener

import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.onClick

class ReportActivity:BaseActivity() {
    val id by bindExtra<String>("id")
    val type by bindExtra<String>("type")
    /**
     * Search text sent with every request; empty means no filter, and it also drives the bottom
     * bar visibility and the flag passed to with().
     */
    var keyword = ""

    /**
     * Stays 0 until the first load succeeds; lastPage comes from the response meta and falls back
     * to 0 when absent.
     */
    var page = 0
    var lastPage = 0
    private val adapter: SlimAdapter by lazy {
        SlimAdapter.create()
            .registerEmpty()
            .register<ReportItem>(R.layout.item_report) { data, injector ->
                val size = data.winPrizeImages?.size?:0
                // The bold span covers only the label, because it is set before the title is
                // appended and EXCLUSIVE_EXCLUSIVE keeps appended text from inheriting it.
                val title = SpannableStringBuilder("卡密名称：").also {
                    it.setSpan(StyleSpan(Typeface.BOLD), 0, it.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    it.append(data.title)
                }
                val drawFinishAt = SpannableStringBuilder("拆卡时间：").also {
                    it.setSpan(StyleSpan(Typeface.BOLD), 0, it.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    it.append(data.drawFinishAt)
                }
                injector
                    .imageRadius(R.id.ivThumb,data.winPrizeImages?.firstOrNull()?.thumbSquare?:"",4)
                    .text(R.id.badgeTV,"$size/$size")
                    .text(R.id.stateTv,drawFinishAt)
                    .text(R.id.titleTV,title)
                    .text(R.id.winNameTV,data.user?.name)
                    .textColor(R.id.winNameTV,Color.parseColor(if(data.isCurrentUser) "#FF991F" else "#000000"))
                    .clicked(R.id.ivThumb){
                        // Missing large URLs become empty strings instead of being dropped, and
                        // the preview opens at index 0 only when the list is non-empty.
                        val images = data.winPrizeImages?.map { it.thumbL?:"" }?: arrayListOf()
                        if(images.isNotEmpty()){
                            ContentImagePreviewActivity.start(this,images,0)
                        }
                    }
            }
            .attachTo(contentRV.also {
                it.itemAnimator = null
                it.layoutManager = LinearLayoutManager(it.context)
            })
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report)
        setup()
        loadData(1)
    }
    private fun setup() {
        backIV.onClick { finish() }
        actionDivider.gone()
        titleTV.text = "拆卡报告"
        // Both buttons only request the neighbouring page; page itself changes only after that
        // load succeeds.
        previousTV.onClick {
            loadData(page - 1)
        }
        nextTV.onClick {
            loadData(page + 1)
        }

        KeyboardVisibilityEvent.registerEventListener(this,object : KeyboardVisibilityEventListener{
            override fun onVisibilityChanged(isOpen: Boolean) {
                // For example, with keyword "abc" the bar stays hidden even after the keyboard
                // closes.
                bottomLL.visibility = (keyword.isEmpty() && !isOpen).toVisibility()
            }
        })

        // throttleWithTimeout emits only once the text has been unchanged for 500 ms, so typing
        // does not send one request per keystroke.
        RxTextView.afterTextChangeEvents(searchET)
            .throttleWithTimeout(500L,TimeUnit.MILLISECONDS)
            .bindToLifecycle(this)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeNext {
                // Skips the reload when the settled text equals the current keyword.
                if(keyword == it.editable().toString()) return@subscribeNext
                keyword = it.editable().toString()
                page = 0
                loadData(page + 1)
            }
    }

    private fun loadData(toPage:Int) {
        // Page size is 5, and the trailing lambda repeats the same request for the same page.
        Net.getReport(id, type,keyword,toPage,5)
            .with(stateL,null,keyword.isEmpty()) { loadData(toPage) }
            .bindToLifecycle(this)
            .subscribeNext {
                lastPage = it.data?.meta?.lastPage?:0
                val items = arrayListOf<Any>()
                items.addAll(it.data?.data?:listOf())
                // The empty marker appears only for an empty first page; an empty later page just
                // clears the list.
                if(toPage == 1 && items.isEmpty()) {
                    items += EmptyWrapper("暂无数据")
                }
                adapter.updateData(items)
                // Assigned after the data arrives, so a failed request leaves the previous page
                // number in place.
                page = toPage
                inflatePage()
            }
    }

    private fun inflatePage() {
        // With page 2 of 3 both buttons are enabled; on page 3 next is disabled; with lastPage 0,
        // page 1 disables both.
        pageNumTV.text = "$page/$lastPage"
        previousTV.isEnabled = page > 1
        previousTV.backgroundDrawable = if(previousTV.isEnabled) resDrawable(R.drawable.accent_4) else resDrawable(R.drawable.order_cancel_bg)
        nextTV.isEnabled = page < lastPage
        nextTV.backgroundDrawable = if(nextTV.isEnabled) resDrawable(R.drawable.accent_4) else resDrawable(R.drawable.order_cancel_bg)
    }

    lateinit var product: Product
}
