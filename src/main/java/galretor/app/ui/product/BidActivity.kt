package galretor.app.ui.product

import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import galretor.app.AppShare
import galretor.app.R
import galretor.app.extension.onSingleClick
import galretor.app.model.BidLog
import galretor.app.model.Product
import galretor.app.model.getTimeDiffs
import galretor.app.net.Net
import galretor.app.net.result.PageResult
import galretor.app.ui.BaseActivity
import galretor.app.ui.common.WebActivity
import galretor.core.extensions.bindExtra
import galretor.core.extensions.getTimeFormat
import galretor.core.extensions.imageCircle
import galretor.core.extensions.subscribeNext
import galretor.core.extensions.toVisibility
import galretor.core.extensions.toVisibilityReverse
import galretor.core.extensions.to2DecimalsString
import galretor.core.extensions.toastOnError
import galretor.core.extensions.withLoading
import galretor.core.extensions.with
import galretor.core.net.result.NetResult
import galretor.core.utils.KeyboardUtils
import galretor.core.widget.SimpleToast

import io.reactivex.Observable
import io.reactivex.functions.BiFunction

import kotlin.math.min

import kotlinx.android.synthetic.main.activity_bid.*

import net.idik.lib.slimadapter.SlimAdapter
import net.idik.lib.slimadapter.SlimInjector
import net.idik.lib.slimadapter.viewinjector.IViewInjector
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener

import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity

class BidActivity : BaseActivity() {

  /**
   * Bound from the launching intent's "id" extra and passed to every Net call here; the
   * countdown's onFinish relaunches this screen with the same value.
   */
  val id by bindExtra<String>("id")
  val type by bindExtra<String>("type")
  /**
   * Latest product snapshot, replaced by page-1 loads and by fetchPrice. It stays null until the
   * first successful response, so every read goes through safe calls.
   */
  var product: Product? = null

  /**
   * page is the page currently shown, set only after a successful load. minPage..maxPage is the
   * window of number buttons drawn by inflatePage, and lastPage comes from the response meta.
   */
  var page = 0
  var minPage = 1
  var maxPage = 5
  var lastPage = 0

  /**
   * timer polls prices and secondTimer drives the on-screen countdown; onDestroy cancels both.
   */
  var timer: CountDownTimer? = null
  var secondTimer: CountDownTimer? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_bid)
    setup()
    // Page 1 is required here because loadData copies product and price data only when loading
    // page 1.
    this.loadData(1)
  }

  private fun setup() {
    backIV.onClick {
      finish()
    }

    titleTV.text = "竞价记录"

    // The commit button depends only on the field being non-empty; the amount is checked against
    // minPrice later in commitBargain.
    priceET.addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(s: Editable?) {
        this@BidActivity.updateCommitButton()
      }

      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
      }

      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
      }
    })

    commitTV.onClick {
      this.commitBargain()
    }

    ruleLL.onSingleClick {
      // Opens the rule page only when the shared init info holds a "bid" object; otherwise the
      // click does nothing.
      AppShare.initInfo?.optJSONObject("bid")?.let { bid ->
        bid.optString("bid_rule_url")?.let { url ->
          this@BidActivity.startActivity<WebActivity>("url" to url)
        }
      }
    }

    KeyboardVisibilityEvent.registerEventListener(this, object : KeyboardVisibilityEventListener {
      override fun onVisibilityChanged(isOpen: Boolean) {
        // Hides the page-number bar while the soft keyboard is open, and shows it again when it
        // closes.
        pageContainerLL.visibility = isOpen.toVisibilityReverse()
      }
    })

    // Runs before any data arrives, so the button starts disabled and the price fields are filled
    // from a null product.
    this.updateCommitButton()
    this.inflatePrice()

    refreshL.setOnRefreshListener {
      this.loadData(1)
    }

    // Paging uses the numbered buttons, so only pull-to-refresh is enabled.
    refreshL.setEnableLoadMore(false)

    // Polls the latest price every 5 seconds while the product is on sale
    timer = object : CountDownTimer(Long.MAX_VALUE, 5000L) {

      // Ticks every 5000 ms; the status is checked on each tick, so polling happens only while the
      // last known status is "onsale".
      override fun onTick(millisUntilFinished: Long) {
        if (product?.status == "onsale") {
          this@BidActivity.fetchPrice()
        }
      }

      override fun onFinish() {
        finish()
      }
    }.start()
  }

  private fun loadData(page: Int) {
    val pageData = Net.getBidPriceHistory(id, page)
    val productData = Net.checkBidPrice(id)

    // zip waits for both requests and combines each pair. The combiner returns the history result
    // unchanged, and only for page 1 it copies myHighBid, minPrice and nextPrice from the price
    // result into the product carried in the history meta. When meta has no product, the previous
    // product is kept.
    val request = Observable.zip(pageData, productData, BiFunction<NetResult<PageResult<BidLog>>, NetResult<Product>, NetResult<PageResult<BidLog>>> { pageResult, priceResult ->
      if (page == 1) {
        val product = pageResult.data?.meta?.product
        priceResult.data?.let { data ->
          product?.myHighBid = data.myHighBid
          product?.minPrice = data.minPrice
          product?.nextPrice = data.nextPrice
        }
        this.product = product ?: this.product
      }
      return@BiFunction pageResult
    })
    // The same page number is captured in the retry lambda, so a retry repeats the failed request.
    request.with(stateL, refreshL, adapter.data?.isNullOrEmpty() ?: true, {
      this@BidActivity.loadData(page)
    }).bindToLifecycle(this).subscribeNext { data ->
      if (page == 1) {
        this@BidActivity.inflateProduct()
        this@BidActivity.inflatePrice()
      }

      // A missing lastPage becomes 0, which keeps the right arrow disabled in inflatePage.
      lastPage = data.data?.meta?.lastPage ?: 0

      val bids = data.data?.data ?: arrayListOf()
      // Rows are replaced rather than appended, because each page is shown on its own.
      adapter.updateData(bids)

      // Assigned only after success, so a failed request leaves the previous page number and
      // buttons as they were.
      this.page = page
      this.inflatePage()
    }
  }

  private fun inflateProduct() {
    product?.let { product ->
      Glide.with(this).load(product.coverImage?.thumbM)
          .placeholder(R.drawable.holder_4)
          .into(coverIV)

      nameTV.text = product.productTitle

      // The price string is parsed as a float and formatted with two decimals.
      val price = product.price?.toFloatOrNull()?.to2DecimalsString()
      priceTV.text = "¥${price}"

      val isOnSale = (product.status == "onsale")
      statusTV.isEnabled = isOnSale

      endTimeTV.visibility = isOnSale.toVisibilityReverse()
      countDownTimeTV.visibility = isOnSale.toVisibility()

      if (isOnSale) {
        // From the millisecond diff, indices 1 to 3 of getTimeDiffs are joined with colons, and
        // index 0 is prefixed with a day marker only when it is positive.
        val inflateCountDown = { diff: Long ->
          val diffs = diff.getTimeDiffs()
          countDownTimeTV.text =
              "${diffs[1].getTimeFormat()}:${diffs[2].getTimeFormat()}:${diffs[3].getTimeFormat()}"
          if (diffs[0] > 0) {
            countDownTimeTV.text = "${diffs[0]}天${countDownTimeTV.text}"
          }
          countDownTimeTV.text = "距结束还剩：${countDownTimeTV.text}"
        }
        // inflateProduct runs on every 5-second poll and every page-1 load, so the old countdown
        // is cancelled first; otherwise several timers would write to the same TextView.
        secondTimer?.cancel()
        if (product.localEndTimeDiff > 0) {
          // Counts down from localEndTimeDiff, updating the text every 100 ms.
          secondTimer = object : CountDownTimer(product.localEndTimeDiff, 100L) {
            override fun onTick(millisUntilFinished: Long) {
              inflateCountDown.invoke(millisUntilFinished)
            }

            // At zero the screen finishes and restarts itself with the same id, so the ended state
            // is loaded fresh; the "type" extra is not passed on.
            override fun onFinish() {
              this@BidActivity.finish()
              this@BidActivity.startActivity<BidActivity>("id" to this@BidActivity.id)
            }
          }.start()
        }
      }
    }

    // Evaluated even when product is null, which hides the commit bar.
    commitLL.visibility = (product?.status == "onsale").toVisibility()
  }

  private fun inflatePage() {
    // The arrows are enabled only while a neighbouring page exists within 1..lastPage.
    pageLeftIV.isEnabled = (page > 1)
    pageRightIV.isEnabled = (page < lastPage)

    // Listeners are replaced on every call; the lambdas read the page field when clicked.
    pageLeftIV.onClick {
      this@BidActivity.loadData(page = (page - 1))
    }

    pageRightIV.onClick {
      this@BidActivity.loadData(page = (page + 1))
    }

    // Shift the visible range of page numbers so that the current page stays inside it
    maxPage = min(maxPage, lastPage)
    // Example: with a window of 1..5 and lastPage 8, loading page 6 gives 6 > 5, so the window
    // shifts to 2..6; going back to page 1 shifts it to 1..5. One step per call is enough, because
    // the arrows move by one page and the buttons only reach pages inside the window.
    if (page > maxPage) {
      minPage++
      maxPage++
    }
    if (page < minPage) {
      minPage--
      maxPage--
    }

    // The buttons are rebuilt each time; each one captures its own i, and only the current page is
    // marked selected.
    pageLL.removeAllViews()
    for (i in minPage..maxPage) {
      val page = layoutInflater.inflate(R.layout.item_bid_page, pageLL, false) as TextView
      page.text = i.toString()
      page.isSelected = i == this@BidActivity.page

      page.onClick {
        this@BidActivity.loadData(page = i)
      }

      pageLL.addView(page)
    }

    // The pager is hidden when the list has no rows.
    pageContainerLL.visibility = adapter.data.isNullOrEmpty().toVisibilityReverse()
  }

  /**
   * Lazy, so contentRV is first touched in loadData, after setContentView has run.
   */
  private val adapter: SlimAdapter by lazy {
    SlimAdapter.create()
        .register<BidLog>(R.layout.item_bid_log, object : SlimInjector<BidLog> {
          override fun onInject(data: BidLog, injector: IViewInjector<out IViewInjector<*>>) {
            injector.imageCircle(R.id.avatarIV, data.avatar?.thumbS)
                .text(R.id.usernameTV, data.name)
                .text(R.id.priceTV, data.price)
                .text(R.id.timeTV, data.createdAtText)
                .visibility(R.id.hidTV, data.isBid.toVisibility(visible = false))
          }
        })
        .attachTo(contentRV.apply {
          // The item animator is disabled because updateData swaps the whole list on every page
          // change.
          itemAnimator = null
          layoutManager = LinearLayoutManager(context)
        })
  }

  private fun updateCommitButton() {
    commitTV.isEnabled = priceET.text.isNotEmpty()
    // The background follows the enabled state set on the previous line.
    commitTV.backgroundResource = if (commitTV.isEnabled) R.drawable.accent_4 else R.drawable.order_cancel_bg
  }

  private fun inflatePrice() {
    nextPriceTV.text = product?.nextPrice
    highestPriceTV.text = product?.myHighBid
  }

  private fun commitBargain() {
    // Empty or non-numeric input becomes 0, as does a missing minPrice. Example: with minPrice
    // "10.50" and input "10", 10.0 < 10.5, so the toast is shown and no request is sent.
    val currentPrice = priceET.text.toString().toFloatOrNull() ?: 0.0f
    val minPrice = product?.minPrice?.toFloatOrNull() ?: 0.0f
    if (currentPrice < minPrice) {
      SimpleToast.show("当前最低出价为：¥${product?.minPrice}")
      return
    }

    KeyboardUtils.hideKeyboard(this)
    // Sends the raw text, then re-checks the price; an error shows a toast and the subscriber is
    // not reached.
    Net.commitBidPrice(id, priceET.text.toString())
        .flatMap { Net.checkBidPrice(id) }
        .bindToLifecycle(this)
        .withLoading(this)
        .toastOnError()
        .subscribeNext { data ->
          SimpleToast.show("已提交")
          priceET.text = null
          priceET.clearFocus()
          // Reloads page 1 for fresh history. The fields below are updated right away from the
          // check response, and each keeps its old value when the response lacks it.
          this@BidActivity.loadData(1)

          product?.myHighBid = data.data?.myHighBid ?: product?.myHighBid
          product?.minPrice = data.data?.minPrice ?: product?.minPrice
          product?.nextPrice = data.data?.nextPrice ?: product?.nextPrice
          this@BidActivity.inflatePrice()
        }
  }

  private fun fetchPrice() {
    // Only one history entry is requested, because only the product in the meta is needed.
    val pageData = Net.getBidPriceHistory(id, page = 1, perPage = 1)
    val productData = Net.checkBidPrice(id)

    val request = Observable.zip(pageData, productData, BiFunction<NetResult<PageResult<BidLog>>, NetResult<Product>, Boolean> { pageResult, priceResult ->
      val product = pageResult.data?.meta?.product
      priceResult.data?.let { data ->
        product?.myHighBid = data.myHighBid
        product?.minPrice = data.minPrice
        product?.nextPrice = data.nextPrice
      }
      this.product = product ?: this.product
      // The constant result only signals the subscriber that both responses arrived.
      return@BiFunction true
    })
    request.bindToLifecycle(this).subscribeNext {
      this@BidActivity.inflateProduct()
      this@BidActivity.inflatePrice()
    }
  }

  override fun onDestroy() {
    // Both timers are cancelled before super, so no tick reaches a destroyed activity; the polling
    // timer would otherwise keep running.
    timer?.cancel()
    secondTimer?.cancel()
    super.onDestroy()
  }
}
