/*
 * Shows a searchable, paged list of external card listings, filtered by trade type, sport, sort
 * order and a price range, and keeps a keyword history in Prefs. onCreate runs setup, which wires
 * the search box, history tags, filter tabs and load-more, and then prepareOptions, which fetches
 * the filter choices into options and builds the price slider. Every search path ends in load,
 * which pages through Net.getExternalCard with the keyword and the selected filter values and
 * appends the results to data for the adapter. The filter tabs share optionIndex: toggleOption
 * opens or closes one drop-down panel, and choosing a value or confirming a price calls
 * onOptionChange to reload from the first page.
 */
package galretor.app.ui.product

import android.animation.ObjectAnimator
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.StrikethroughSpan
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.animation.DecelerateInterpolator
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.jakewharton.rxbinding2.widget.RxTextView
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import galretor.app.R
import galretor.app.image.ContentImagePreviewActivity
import galretor.app.model.CardOption
import galretor.app.model.ExternalCard
import galretor.app.net.Net
import galretor.app.ui.BaseActivity
import galretor.core.annotation.AutoHideKeyboard
import galretor.core.extensions.asDp
import galretor.core.extensions.asNet
import galretor.core.extensions.gone
import galretor.core.extensions.image
import galretor.core.extensions.isNotNull
import galretor.core.extensions.isNull
import galretor.core.extensions.registerEmpty
import galretor.core.extensions.registerExtraSpace
import galretor.core.extensions.subscribeNext
import galretor.core.extensions.toVisibility
import galretor.core.extensions.toVisibilityReverse
import galretor.core.extensions.visible
import galretor.core.extensions.with
import galretor.core.store.Prefs

import io.reactivex.Observable

import java.util.concurrent.TimeUnit

import kotlin.math.max
import kotlin.math.min

import kotlinx.android.synthetic.main.activity_external_card.*
import kotlinx.android.synthetic.main.activity_external_card.view.*
import kotlinx.android.synthetic.main.item_card_option.view.*

import net.idik.lib.slimadapter.SlimAdapter
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener

import org.jetbrains.anko.onClick

@AutoHideKeyboard
class ExternalCardActivity: BaseActivity() {
    /**
     * Number of pages already loaded. Refresh resets it to 0, and each request asks for page + 1,
     * so the first request is for page 1.
     */
    var page: Int = 0
    /**
     * Last keyword searched. The watcher compares the box text against it so that an unchanged
     * value does not trigger a reload.
     */
    var keyword: String = ""
    /**
     * Filter choices from the server, null until prepareOptions succeeds. Selected entries carry
     * localSelected and the chosen price range sits in localMin/localMax; load reads the filters
     * from here.
     */
    var options: CardOption? = null
    /**
     * All listings loaded so far across pages. A refresh clears it, and it is handed to the
     * adapter after each page.
     */
    val data: ArrayList<Any> = arrayListOf()

    /**
     * Index of the expanded filter panel: 0 trade type, 1 sport, 2 sort, 3 price, or -1 when none
     * is open. inflateOption reads it to highlight and enable the tabs.
     */
    var optionIndex: Int = -1
    private val adapter: SlimAdapter by lazy {
        // Binds each ExternalCard row. Of the price views, only those matching tradeType are
        // shown: buy_it_now, auction or offers. Offers also shows the struck-out origin price.
        SlimAdapter.create()
            .registerEmpty()
            .registerExtraSpace()
            .register<ExternalCard>(R.layout.item_external_card) { data, injector ->
                injector.image(R.id.coverIV, data.coverImage?.thumbM ?: "", false, 0, false, R.drawable.holder_4)
                    .text(R.id.tradeTypeTV, data.tradeTypeText)
                    .visibility(R.id.tradeTypeTV, data.tradeTypeText.isNullOrEmpty().toVisibilityReverse())
                    .text(R.id.nameTV, data.name)
                    .text(R.id.dealAtTV, "成交时间：" + data.dealAt)
                    .text(R.id.bidCountTV, "出价次数：" + data.bidCount)
                    .visibility(R.id.bidCountTV, (data.bidCount > 0).toVisibility())
                    .text(R.id.buyItNowPriceTV, "售价：$" + data.finalPrice)
                    .visibility(R.id.buyItNowPriceTV, (data.tradeType == "buy_it_now").toVisibility())
                    .text(R.id.auctionPriceTV, "成交价：$" + data.finalPrice)
                    .visibility(R.id.auctionPriceTV, (data.tradeType == "auction").toVisibility())
                    .with<TextView>(R.id.offerOriginPriceTV) {
                        val text = SpannableStringBuilder("售价：$" + data.originPrice).apply {
                            // Index 4 is the length of the four-character prefix, so only the
                            // amount is struck through. With originPrice 120 the text has length 7
                            // and the span covers 4 to 7.
                            setSpan(StrikethroughSpan(), 4, this.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                        it.text = text
                    }
                    .clicked(R.id.coverIV) {
                        // The preview opens only when the full-size image is present; otherwise
                        // the tap does nothing.
                        data.coverImage?.thumbO?.let {
                            ContentImagePreviewActivity.start(this@ExternalCardActivity, arrayListOf(it), 0)
                        }
                    }
                    .visibility(R.id.offerOriginPriceTV, (data.tradeType == "offers").toVisibility())
                    .text(R.id.offerFinalPriceTV, "最优报价：$" + data.finalPrice)
                    .visibility(R.id.offerFinalPriceTV, (data.tradeType == "offers").toVisibility())
            }
            .attachTo(contentRV.apply { layoutManager = LinearLayoutManager(context) })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_external_card)
        // prepareOptions starts only after setup returns, so the load(true) at the end of setup
        // runs with options still null and keyword empty, and shows the history.
        setup()
        prepareOptions()
    }

    private fun setup() {
        backIV.onClick { finish() }
        titleTV.text = "查卡价"
        actionDivider.gone()

        // Emits only after 500 ms without typing, and reloads from page 1 only when the text
        // differs from keyword, so an identical emission costs no request.
        RxTextView.afterTextChangeEvents(searchET).throttleWithTimeout(500, TimeUnit.MILLISECONDS).bindToLifecycle(this).asNet().subscribeNext {
            if (keyword != it.editable().toString()) {
                keyword = it.editable().toString()
                load(true)
            }
        }
        searchET.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                // The hint shows only while the box is empty.
                searchHintTV.visibility = (editable.toString().isEmpty()).toVisibility()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
        // Enter or search stores the current keyword in history and consumes the key. The search
        // itself is left to the throttled watcher above.
        searchET.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_SEARCH) {
                if (keyword.isNotBlank()) {
                    addHistoryToFirst(keyword)
                }
                true
            } else {
                false
            }
        }
        // Dropping focus when the keyboard hides stops the cursor from staying in the box.
        KeyboardVisibilityEvent.registerEventListener(this, object: KeyboardVisibilityEventListener {
            override fun onVisibilityChanged(isOpen: Boolean) {
                if (!isOpen) {
                    searchET.clearFocus()
                }
            }
        })
        // Clearing the stored history and reloading it hides the tag list and the delete button.
        historyDeleteIV.onClick {
            Prefs.queryHistory = arrayListOf()
            loadHistory()
        }
        // Pull-to-refresh is off and only load-more is wired; load-more fetches the next page
        // without clearing data.
        refreshL.setEnableRefresh(false)
        refreshL.setOnLoadMoreListener { load(false) }
        historyTag.setOnTagClickListener {
            // Setting the text fires the throttled watcher, which runs the search. The tag is also
            // moved to the front of the history.
            searchET.setText(it)
            searchET.setSelection(searchET.text.length)
            addHistoryToFirst(it)
        }
        // Each tab opens its own panel when none is open, and otherwise closes whichever panel is
        // open.
        typeFL.onClick { toggleOption(if (optionIndex == -1) 0 else -1) }
        sportFL.onClick { toggleOption(if (optionIndex == -1) 1 else -1) }
        sortFL.onClick { toggleOption(if (optionIndex == -1) 2 else -1) }
        priceFL.onClick { toggleOption(if (optionIndex == -1) 3 else -1) }
        priceCancelTV.onClick { toggleOption(-1) }
        // The panel closes before the new range is stored, so onOptionChange then re-reads the
        // values and reloads. A prompt that is not a number becomes 0.
        priceConfirmTV.onClick {
            toggleOption(-1)
            options?.price?.localMin = pricePromptLeftTV.text.toString().toIntOrNull() ?: 0
            options?.price?.localMax = pricePromptRightTV.text.toString().toIntOrNull() ?: 0
            onOptionChange()
        }
        // Tapping the dimmed cover closes the open panel.
        coverV.onClick { toggleOption(-1) }
        load(true)
    }

    private fun loadHistory() {
        // emptyTV shows when there is no history and the history block shows when there is.
        // historyEmptyTV shows only when the list is empty after options have loaded.
        val history = Prefs.queryHistory
        emptyTV.visibility = history.isEmpty().toVisibility()
        historyLL.visibility = history.isNotEmpty().toVisibility()
        historyEmptyTV.visibility = (adapter.data.isNullOrEmpty() && options.isNotNull()).toVisibility()
        historyTag.setTags(Prefs.queryHistory)
        historyDeleteIV.visibility = Prefs.queryHistory.isNotEmpty().toVisibility()
    }

    private fun addHistoryToFirst(history: String) {
        // Any earlier copy is removed before inserting at index 0, so a term appears once and
        // moves to the front: history [a, b] with b added becomes [b, a].
        val arr = Prefs.queryHistory
        arr.removeAll { it == history }
        arr.add(0, history)
        Prefs.queryHistory = arr
        loadHistory()
    }

    private fun load(refresh: Boolean) {
        if (refresh) {
            page = 0
        }
        // With no keyword and no options loaded there is nothing to query, so the list area is
        // hidden and the history is shown.
        if (keyword.isEmpty() && options.isNull()) {
            stateL.gone()
            loadHistory()
            return
        }
        stateL.visible()
        // The with step below receives the state and refresh layouts, whether the list is still
        // empty, and a block that repeats this load with the same refresh flag.
        Observable.just(true)
            .flatMap {
                // Each filter sends the value of its first selected entry, or null when none is
                // selected. The keyword is sent only when it is non-empty.
                Net.getExternalCard(tradeType = options?.tradeTypes?.firstOrNull {  it.localSelected }?.value,
                    sport = options?.sports?.firstOrNull { it.localSelected }?.value,
                    orderBy = options?.orderbys?.firstOrNull { it.localSelected }?.value,
                    minPrice = options?.price?.localMin,
                    maxPrice = options?.price?.localMax,
                    keyword = if (keyword.isNotEmpty()) keyword else null,
                    page = page + 1)
            }
            .bindToLifecycle(this)
            .with(stateL, refreshL, adapter.data.isNullOrEmpty()) { load(refresh) }
            .subscribeNext {
                // Load-more stops when hasMore is false or missing.
                refreshL.setNoMoreData(!(it.data?.hasMore ?: false))
                if (refresh) {
                    data.clear()
                }
                data.addAll(it.data?.data ?: listOf())
                adapter.updateData(data)
                // Counts the page shown, so the next load-more asks for the one after it.
                page++
                if (refresh && data.isEmpty()) {
                    // An empty first page falls back to the history view.
                    stateL.gone()
                    loadHistory()
                }
                if (refresh) {
                    contentRV.scrollToPosition(0)
                }
                // The filter bar is hidden while there are no results.
                optionLL.visibility = data.isEmpty().toVisibilityReverse()
            }
    }

    private fun inflatePrice() {
        // Each filter tab shows only when the server sent choices for it; the price tab also needs
        // a positive max.
        typeFL.visibility = options?.tradeTypes.isNullOrEmpty().toVisibilityReverse()
        sportFL.visibility = options?.sports.isNullOrEmpty().toVisibilityReverse()
        sortFL.visibility = options?.orderbys.isNullOrEmpty().toVisibilityReverse()
        priceFL.visibility = ((options?.price?.max ?: 0) > 0).toVisibility()
        pricePromptLeftTV.text = options?.price?.min.toString()
        pricePromptRightTV.text = options?.price?.max.toString()
        priceStartTV.text = "$ " + options?.price?.min
        priceEndTV.text = "$ " + options?.price?.max
        val priceStart = options?.price?.min ?: 0
        val priceEnd = options?.price?.max ?: 0
        // The span of prices covered by the full width of priceBarBGV.
        val priceAll = priceEnd - priceStart
        // Raw screen X of the previous event, so each move shifts the thumb by the change since
        // then.
        var leftLastX = 0
        priceSlideLeft.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    leftLastX = event.rawX.toInt()
                }

                MotionEvent.ACTION_MOVE -> {
                    if (event.pointerCount == 1) {
                        val rawX = event.rawX.toInt()
                        val diff = rawX - leftLastX
                        leftLastX = rawX
                        // The left thumb stays between 8 dp left of the origin and 30 dp left of
                        // the right thumb. The bar starts 23 dp right of it and reaches to the
                        // right thumb.
                        priceSlideLeft.x = min(priceSlideRight.x - asDp(30), max(-asDp(8).toFloat(), priceSlideLeft.x + diff))
                        priceBarV.x = priceSlideLeft.x + asDp(23)
                        priceBarV.layoutParams.width = (priceSlideRight.x - priceSlideLeft.x).toInt()
                        priceBarV.layoutParams = priceBarV.layoutParams
                        // 按滑块在背景条上的位置换算价格
                        val price = ((priceStart.toFloat() + (priceBarV.x - priceBarBGV.x) * priceAll / priceBarBGV.width)).toInt()
                        pricePromptLeftTV.text = price.toString()
                        // The prompt hides when the thumb is back at the lowest price.
                        pricePromptLeftTV.visibility = (price > priceStart).toVisibility()
                        // Repositioning waits 10 ms so that the width used to center the prompt
                        // over the bar's start reflects the text just set.
                        pricePromptLeftTV.postDelayed({
                            pricePromptLeftTV.x = priceBarV.x - pricePromptLeftTV.width / 2
                        }, 10)
                    }
                }
            }
            // Every event is consumed, so the thumb keeps receiving the move sequence after the
            // down event.
            true
        }
        var rightLastX = 0
        priceSlideRight.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    rightLastX = event.rawX.toInt()
                }

                MotionEvent.ACTION_MOVE -> {
                    if (event.pointerCount == 1) {
                        val rawX = event.rawX.toInt()
                        val diff = rawX - rightLastX
                        rightLastX = rawX
                        // The right thumb stays at least 30 dp right of the left thumb and no
                        // closer than 23 dp to the background's right edge. The bar keeps its x,
                        // and only its width changes.
                        priceSlideRight.x = max(priceSlideLeft.x + asDp(30), min(priceSlideRight.x + diff, priceBarBGV.right - asDp(23).toFloat()))
                        priceBarV.layoutParams.width = (priceSlideRight.x - priceSlideLeft.x).toInt()
                        priceBarV.layoutParams = priceBarV.layoutParams
                        // This uses the bar's right edge: with the numbers above and a bar ending
                        // at x 550, the price is 0 + 450 × 1000 / 500 = 900.
                        val price = ((priceStart.toFloat() + (priceBarV.x + priceBarV.width - priceBarBGV.x) * priceAll / priceBarBGV.width)).toInt()
                        pricePromptRightTV.text = price.toString()
                        // The prompt hides once the price reaches the top of the range.
                        pricePromptRightTV.visibility = (price < priceEnd).toVisibility()
                        pricePromptRightTV.postDelayed({
                            pricePromptRightTV.x = priceBarV.x + priceBarV.width - pricePromptRightTV.width / 2
                        }, 10)
                    }
                }
            }
            true
        }
    }

    fun onOptionChange() {
        inflateOption()
        load(true)
    }
    private fun inflateOption() {
        // A tab is highlighted while its panel is open, and otherwise when it holds a selection.
        // Price counts as set once localMin is non-null.
        typeFL.isSelected = if (optionIndex != 0) options?.tradeTypes?.any { it.localSelected } == true else true
        sportFL.isSelected = if (optionIndex != 1) options?.sports?.any { it.localSelected } == true else true
        sortFL.isSelected = if (optionIndex != 2) options?.orderbys?.any { it.localSelected } == true else true
        priceFL.isSelected = if (optionIndex != 3) options?.price?.localMin.isNotNull() else true
        // Labels show the chosen entry's key, or a default title when nothing is chosen.
        typeFL.typeTV.text = options?.tradeTypes?.firstOrNull { it.localSelected }?.key ?: "类型"
        sportTV.text = options?.sports?.firstOrNull { it.localSelected }?.key ?: "运动"
        sortTV.text = options?.orderbys?.firstOrNull { it.localSelected }?.key ?: "排序"
        priceTV.text = if (options?.price?.localMin.isNotNull()) "$" + options?.price?.localMin + "-$" + options?.price?.localMax else "价格"
        // All tabs and the search box are disabled while a panel is open, which leaves the cover
        // and the price buttons to close it.
        val enable = optionIndex == -1
        typeFL.isEnabled = enable
        sportFL.isEnabled = enable
        sortFL.isEnabled = enable
        priceFL.isEnabled = enable
        searchET.isEnabled = enable
    }
    // 切换展开状态
    // 如果参数为 -1，则收起当前所有列表
    fun toggleOption(index: Int) {
        val optionExpand = index != -1

        // 记下之前展开的选项
        val collapseIndex = optionIndex
        optionIndex = index

        // 更新选中状态
        inflateOption()

        // The price panel has its own layout and slides by its measured height. The other panels
        // share generalOptionLL.
        if (index == 3 || collapseIndex == 3) {
            priceOptionLL.visible()
            val y1 = if (optionExpand) -priceOptionLL.height else 0
            val y2 = if (optionExpand) 0 else -priceOptionLL.height

            ObjectAnimator.ofFloat(priceOptionLL, "translationY", y1.toFloat(), y2.toFloat()).apply {
                duration = 200
                interpolator = DecelerateInterpolator()
            }.start()
        } else {
            // When closing, the list comes from the previously open index, so the slide height
            // matches the rows on screen.
            val listIndex = if (optionExpand) optionIndex else collapseIndex
            val collapseOptions = when (listIndex) {
                0 -> options?.tradeTypes
                1 -> options?.sports
                2 -> options?.orderbys
                else -> null
            }
            val collapseOptionSize = collapseOptions?.size ?: 0
            // Each row is 44 dp and n−1 pixels are added. For 3 rows where 44 dp is 88 px, that is
            // 88 × 3 + 2 = 266 px, the distance the panel slides.
            val collapseHeight = asDp(44) * collapseOptionSize + collapseOptionSize - 1
            if (optionExpand) {
                // Rows are rebuilt only on expand; a collapse slides out the rows already there.
                generalOptionLL.removeAllViews()
                collapseOptions?.forEachIndexed { collapseOptionIndex, kv ->
                    val view = layoutInflater.inflate(R.layout.item_card_option, generalOptionLL, false)
                    view.contentTV.text = kv.key
                    // The divider is hidden on the last row.
                    view.contentDividerV.visibility = (collapseOptionIndex < collapseOptionSize - 1).toVisibility()
                    view.isSelected = kv.localSelected
                    view.onClick {
                        // Each list allows one choice: every entry is cleared before the tapped
                        // one is marked. The panel then closes and the list reloads from page 1.
                        collapseOptions.forEach { it.localSelected = false }
                        kv.localSelected = true
                        toggleOption(-1)
                        onOptionChange()
                    }
                    generalOptionLL.addView(view)
                }
            }
            val y1 = if (optionExpand) -collapseHeight else 0
            val y2 = if (optionExpand) 0 else -collapseHeight

            generalOptionLL.visible()
            ObjectAnimator.ofFloat(generalOptionLL, "translationY", y1.toFloat(), y2.toFloat()).apply {
                duration = 200
                interpolator = DecelerateInterpolator()
            }.start()
        }

        // Shown at once; hidden only once the 200 ms fade has finished, so the fade-out is seen.
        if (optionExpand) coverV.visible()
        coverV.postDelayed({
            coverV.visibility = optionExpand.toVisibility()
        }, 200)
        // The cover fades in when a panel opens and out when it closes, over the same 200 ms as
        // the slide.
        val overlayFrom = if (optionExpand) 0f else 1f
        val overlayTo = if (optionExpand) 1f else 0f
        ObjectAnimator.ofFloat(coverV, "alpha", overlayFrom, overlayTo).apply {
            duration = 200
            interpolator = DecelerateInterpolator()
        }.start()
    }

    private fun prepareOptions() {
        // When the choices arrive they are stored, and the filter bar and slider are set up. No
        // reload starts here.
        Net.getExternalCardOptions()
            .bindToLifecycle(this)
            .subscribeNext {
                options = it.data
                inflatePrice()
            }
    }
}
