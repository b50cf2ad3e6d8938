/*
 * Exercises the product detail screen for each of its kinds (team-up, auction, bid, evaluation,
 * moment and an id the server does not know), plus the card list it opens. Every test starts from
 * the app's main screen, reaches the detail through a route path or a tapped row, and waits until
 * the server's answer is on screen. It then checks shown texts, the intents the screen starts, its
 * dialogs, and values read back from Unicorn, MessageService, GSYVideoManager and the recorded
 * WeChat launches. Several tests wait for AppShare.initInfo before they route or tap, and the
 * buying paths depend on the signed-in Session.
 */
package galretor.app

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.qiyukf.unicorn.api.Unicorn
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.qiyukf.unicorn.api.msg.MessageService
import com.youth.banner.Banner

import galretor.app.image.ContentImagePreviewActivity
import galretor.app.net.Net
import galretor.app.ui.auth.SignInActivity
import galretor.app.ui.dialog.AuctionDialog
import galretor.app.ui.main.HomeFragment
import galretor.app.ui.order.OrderCreateActivity
import galretor.app.ui.product.BidActivity
import galretor.app.ui.product.CardListActivity
import galretor.app.ui.product.ProductDetailActivity
import galretor.app.ui.usercenter.AddressModifyActivity
import galretor.app.ui.usercenter.ReportActivity
import galretor.app.widget.VideoPlayer
import galretor.core.Core
import galretor.core.store.Prefs

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class ProductDetailTest : BrowsingTest() {

    /**
     * Starts the activity that route(path) resolves to and returns it once either productLL or
     * emptyLL is visible, so one helper serves both a loaded product and the not-found page.
     */
    private fun Activity.detail(path: String): Activity = start(route(path)).also { d -> waitUntil { d.findViewById<View>(R.id.productLL).visibility == View.VISIBLE || d.findViewById<View>(R.id.emptyLL).visibility == View.VISIBLE } }

    /**
     * Texts of the latest dialog, but only while it is still showing; a dismissed or absent dialog
     * gives an empty list, which lets a test assert that no dialog is up.
     */
    private fun dialogTexts() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.texts() ?: emptyList()

    /**
     * Passes when every given text appears somewhere on the screen, in any order; on failure the
     * message is the screen's full text list.
     */
    private fun Activity.shows(vararg texts: String) = assertTrue(texts().toString(), texts().containsAll(texts.toList()))

    @Test
    fun teamUpDetailShowsTheServersProductAndItsPrompts() {
        val main = startApp()
        val home = main.page<HomeFragment>()
        home.products(10)
        waitUntil { AppShare.initInfo != null }
        home.tapRow("2023-24 星辰系列 篮球整盒拼团")
        // next(main) yields the detail activity that the row tap started from main.
        val detail = next(main)
        waitUntil { "2023-24 星辰系列 篮球整盒拼团" in detail.texts() }
        // Besides the title and base price, this one server response supplies the tier prices for
        // 3 and 5 items, the 17/30 progress, the latest purchase, the shop card and the buy
        // button.
        detail.shows("限时拼团", "¥128.00", "距结束还剩", "随机球队 · 每盒12包", "商品编号：GR10001", "满3件 每件¥118.00", "满5件 每件¥108.00",
            "随机球队", "已拼 17/30", "成团后48小时内直播拆卡", "直播随机", "拆** 购买了 3 份", "x3", "星港卡社", "已完成组队数：1263组", "金牌商家", "立即购买")
        detail.tap("拼团方式")
        detail.shows("拼团方式说明", "每份对应一支随机球队，拆出该队的卡归你")
        // After 300 ms the prompt bar rests at translationY 0, fully shown; closing it slides it
        // down by its own height, so after another 300 ms translationY equals prompt.height.
        advance(300)
        val prompt = detail.findViewById<View>(R.id.itemPromptTeamupLL)
        assertEquals(0f, prompt.translationY)
        prompt.findViewById<View>(R.id.promptCloseIV).performClick()
        advance(300)
        assertEquals(prompt.height.toFloat(), prompt.translationY)
    }

    @Test
    fun teamUpDetailBannerPlaysItsVideoAndPreviewsItsImages() {
        val detail = startApp().detail("/pages/product-detail/product-detail?id=t1")
        val banner = detail.findViewById<Banner<*, *>>(R.id.banner)
        // A lambda, read afresh on each call, that finds the item view of the banner's current
        // page through the RecyclerView inside its ViewPager2; the !! throws if that page has no
        // bound view holder.
        val page = { (banner.viewPager2.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(banner.viewPager2.currentItem)!!.itemView }
        // Three banner items: the video page followed by the two images listed below.
        waitUntil { banner.realCount == 3 }
        val player = page().findViewById<VideoPlayer>(R.id.videoPlayer)
        // Pairs visibility and url so that one assertEquals checks both; the video url is built on
        // the test server's base url.
        assertEquals(View.VISIBLE to server.baseUrl() + "video/t1-unboxing.mp4", player.visibility to player.url)
        player.findViewById<View>(R.id.coverV).performClick()
        assertTrue(GSYVideoManager.instance().playTag == "product_detail" && GSYVideoManager.instance().player!!.isPlaying)

        // Moves to the next page without animation; the player there is hidden because that page
        // holds an image.
        banner.setCurrentItem(banner.currentItem + 1, false)
        waitUntil { page().findViewById<VideoPlayer>(R.id.videoPlayer).visibility == View.GONE }
        detail.screen.tapBanner()
        val images = listOf("cover-red", "cover-blue").map { server.baseUrl() + "img/$it.png" }
        // Banner page 1 is the first image, so the preview opens at index 0: image indexes leave
        // out the video page.
        assertOpens(shadowOf(detail).nextStartedActivity, ContentImagePreviewActivity::class.java,
            "images" to Core.gson.toJson(images), "index" to 0, "unique_id" to null, "fade_out" to true)
        (detail.findViewById<ViewGroup>(R.id.detailLL).getChildAt(1)).performClick()
        assertEquals(1, shadowOf(detail).nextStartedActivity.getIntExtra("index", -1))
    }

    @Test
    fun teamUpDetailSharesCallsServiceListsCardsAndDragsItsLiveWindowIntoWeChat() {
        // WeChat is installed first so that sharing resolves to WXEntryActivity and the
        // live-window tap is recorded as a launch.
        installWeChat()
        val detail = startApp().detail("/pages/product-detail/product-detail?id=t1")
        detail.tap("客服")
        // Customer service gets the route path as its source uri, and the product description
        // carries the code, the kind and the id, with the price as a note without the currency
        // sign.
        assertEquals("/pages/product-detail/product-detail?id=t1", Unicorn.lastSource!!.uri)
        assertEquals("GR10001 组队 t1" to "128.00", MessageService.lastProduct!!.desc to MessageService.lastProduct!!.note)
        detail.tap("卡片列表")
        assertOpens(shadowOf(detail).nextStartedActivity, CardListActivity::class.java, "id" to "t1", "type" to "teamup", "title" to "随机球队 · 每盒12包")
        detail.tap("分享")
        var share: Intent? = null
        // The share intent is started after some delay, so the loop keeps reading
        // nextStartedActivity until one arrives and keeps it.
        waitUntil { shadowOf(detail).nextStartedActivity.also { share = it } != null }
        assertEquals("com.tencent.mm.plugin.base.stub.WXEntryActivity", share!!.component!!.className)
        assertEquals("2023-24 星辰系列 篮球整盒拼团", share!!.getStringExtra("_wxobject_title"))

        val live = detail.findViewById<View>(R.id.liveFL)
        val (x, y) = live.x to live.y
        // Sends a touch to the live window 10 px inside its top-left corner, shifted horizontally
        // by dx, with both timestamps set to the current time.
        fun touch(action: Int, dx: Float) = live.dispatchTouchEvent(
            MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x + 10 + dx, y + 10, 0))
        // Down, a move 100 px left, then up is a drag: the window follows to x − 100 and nothing
        // is launched. The next down/up at −100 lands 10 px inside the moved window with no
        // movement, so it counts as a tap and launches the live page with roomid 1001, the third
        // recorded argument.
        touch(MotionEvent.ACTION_DOWN, 0f)
        touch(MotionEvent.ACTION_MOVE, -100f)
        touch(MotionEvent.ACTION_UP, -100f)
        advance(200)
        assertEquals(x - 100, live.x)
        assertTrue(BrowsingTest.WeChat.launches().isEmpty())
        touch(MotionEvent.ACTION_DOWN, -100f)
        touch(MotionEvent.ACTION_UP, -100f)
        advance(200)
        assertEquals("/pages/live/live?roomid=1001", BrowsingTest.WeChat.launches().single()[2])
    }

    @Test
    fun auctionDetailShowsItsPriceLadderAndItsWelcomeUntilAgreedThenBuysTheShownProduct() {
        val main = startApp()
        waitUntil { AppShare.initInfo != null }
        // The auction route carries no id; the screen shows whatever the server reports as the
        // current auction.
        val detail = main.detail("/pages/auction/auction")
        detail.shows("降价拍 · 林远航 新秀签字卡 /25", "当前价：", "¥1800.00", "10分钟", "¥2000.00", "¥800.00", "¥400.00", "¥1200.00", "¥1600.00")
        waitUntil { "欢迎参加降价拍" in dialogTexts() }
        ShadowDialog.getLatestDialog().window!!.decorView.tap("我已了解")
        // Agreeing to the welcome clears Prefs.showAuctionProtocol, so the dialog does not come
        // back after leaving and returning or after signing in.
        assertFalse(Prefs.showAuctionProtocol)
        detail.leaveAndReturn()
        detail.tap("立即抢购")
        waitUntil { shadowOf(detail).peekNextStartedActivity() != null }
        // Without a session, buying opens sign-in with third set to false.
        assertOpens(shadowOf(detail).nextStartedActivity, SignInActivity::class.java, "third" to false)
        // This account has no address, so the next buy attempt shows the no-address dialog, whose
        // button opens the address editor.
        signIn("13900009999")
        assertTrue(dialogTexts().isEmpty())
        detail.tap("立即抢购")
        waitUntil { "无地址可用 请添加地址" in dialogTexts() }
        ShadowDialog.getLatestDialog().window!!.decorView.tap("新增地址")
        assertOpens(shadowOf(detail).nextStartedActivity, AddressModifyActivity::class.java)
        // Back on the default account, buying opens order creation with id a1, the id of the shown
        // auction, not the "current" id from the route.
        signIn()
        detail.leaveAndReturn()
        detail.tap("立即抢购")
        waitUntil { shadowOf(detail).peekNextStartedActivity() != null }
        assertOpens(shadowOf(detail).nextStartedActivity, OrderCreateActivity::class.java, "id" to "a1", "type" to "auction")
    }

    @Test
    fun theAuctionWelcomeMadeAnewOnARotationCloses() {
        val main = startApp()
        waitUntil { AppShare.initInfo != null }
        // Built through Robolectric rather than started, so that the same activity can be
        // recreated below.
        val screen = Robolectric.buildActivity(ProductDetailActivity::class.java, main.route("/pages/auction/auction")).setup()
        waitUntil { "欢迎参加降价拍" in dialogTexts() }
        // After recreation the fragment manager holds a restored AuctionDialog; agreeing on that
        // new instance must remove it.
        val welcome = screen.recreate().get().supportFragmentManager.fragments.filterIsInstance<AuctionDialog>().first()
        welcome.dialog!!.window!!.decorView.tap("我已了解")
        assertFalse(welcome.isAdded)
    }

    @Test
    fun bidDetailsCountBidsCollectAndOpenTheirBargain() {
        signIn()
        val main = startApp()
        val offer = main.detail("/pages/bid/bid?id=b6")
        offer.shows("限时竞拍", "¥320.00", "编号", "02/5", "一口价 ¥680.00", "我要议价")
        // The bid countdown appears only after the product has loaded.
        waitUntil { offer.findViewById<View>(R.id.bidEndCountTV).visibility == View.VISIBLE }
        offer.click(R.id.collectTV)
        waitUntil { lastToast() == "收藏成功\n可在我的-收藏查看" }
        // Collecting is checked on the server too: page 1 of the collect list must contain b6.
        assertTrue(await(Net.getCollectList(page = 1)).data!!.data!!.any { it.id == "b6" })
        offer.tap("我要议价")
        // The bargain dialog states how many bargain attempts remain, here 3.
        waitUntil { "剩余 3 次议价机会" in dialogTexts() }

        val auction = main.detail("/pages/bid/bid?id=b1")
        // Waits until some view reads exactly "4".
        waitUntil { "4" in auction.texts() }
        auction.click(R.id.bidEndCountTV)
        // Tapping the bid count opens the bid list with type bid_auction; tapping the bid button
        // opens the same screen for b1.
        assertOpens(shadowOf(auction).nextStartedActivity, BidActivity::class.java, "id" to "b1", "type" to "bid_auction")
        auction.tap("我要出价")
        waitUntil { shadowOf(auction).peekNextStartedActivity() != null }
        assertOpens(shadowOf(auction).nextStartedActivity, BidActivity::class.java, "id" to "b1")
    }

    @Test
    fun detailsOfOtherTypesShowTheirOwnRowsAndAnUnknownIdShowsTheEmptyPage() {
        val main = startApp()
        waitUntil { AppShare.initInfo != null }
        val evaluation = main.detail("/pages/evaluation/evaluation")
        evaluation.tap("送评服务清单")
        evaluation.shows("评级代送 · 标准服务", "评级服务清单")
        val moment = main.detail("/pages/moment/moment")
        moment.tap("直播拆卡")
        moment.shows("瞬购福袋 · 足球球星卡随机包", "开售后由商家在直播中拆卡，拆出的卡片按卡片列表分配给买家。")
        moment.tap("卡片列表")
        assertOpens(shadowOf(moment).nextStartedActivity, CardListActivity::class.java, "id" to "lb1", "type" to "luckybox", "title" to "每份随机1张，含限编")

        val opened = main.detail("/pages/product-detail/product-detail?id=t4")
        opened.tap("查看开卡报告")
        assertOpens(shadowOf(opened).nextStartedActivity, ReportActivity::class.java, "id" to "t4", "type" to "teamup")

        // The server has no product for this id, so the detail shows the empty page, and its
        // go-home button finishes the activity.
        val unknown = main.detail("/pages/product-detail/product-detail?id=nope")
        unknown.shows("商品不存在或已下架")
        unknown.click(R.id.emptyGoHomeTV)
        assertTrue(unknown.isFinishing)
    }

    @Test
    fun cardListShowsTheServersColumnsPagesAndSearches() {
        val main = startApp()
        // Starts the intent that the detail's card-list tap produced, bypassing the detail
        // activity.
        val list = start(main.detail("/pages/product-detail/product-detail?id=t1").let { it.tap("卡片列表"); shadowOf(it).nextStartedActivity })
        waitUntil { list.rows().size == 20 }
        // Column headers come from the server: t1 has seven columns, while t2 below has only four.
        assertEquals(listOf("球队(中)", "球队", "球员(中)", "球员", "编号", "系列", "卡号"), list.findViewById<View>(R.id.headerLL).texts())
        assertEquals(listOf("星港飞鹰", "Harbor Eagles", "林远航", "Lin Yuanhang", "1", "基础卡", "/199"), list.rows().first())
        // 24 cards at 20 per page: page 2 holds 4 rows, and the last row's number column, index 4,
        // reads 24.
        list.shows("1/2")
        list.tap("下一页")
        waitUntil { list.rows().size == 4 && "2/2" in list.texts() }
        assertEquals("24", list.rows().last()[4])
        list.tap("上一页")
        waitUntil { list.rows().size == 20 && "1/2" in list.texts() }
        list.type("林远航")
        // Searching a player name leaves only the rows numbered 1 and 13.
        waitUntil { list.rows().map { it[4] } == listOf("1", "13") }

        val other = start(main.detail("/pages/product-detail/product-detail?id=t2").let { it.tap("卡片列表"); shadowOf(it).nextStartedActivity })
        waitUntil { other.rows().size == 12 }
        assertEquals(listOf("球员(中)", "球员", "系列", "卡号"), other.findViewById<View>(R.id.headerLL).texts())
        assertEquals(listOf("马可·维林", "Marco Velin", "基础卡", "/299"), other.rows().first())
    }
}
