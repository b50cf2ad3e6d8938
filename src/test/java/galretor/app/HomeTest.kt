/*
 * Checks the main screen's home, auction and market tabs against the stub server's seeded
 * products. It uses BrowsingTest's helpers, which wait for a page's product titles or rows and tap
 * by shown text. Some tests change the server first, through serverProducts, serverState or Net
 * calls made as another user, and only then start the app so it loads the changed data. Where a
 * test taps several tabs without waiting, only the last tab's results are expected to show. That
 * is how tapAhead checks that replies to earlier taps are dropped.
 */
package galretor.app

import android.view.View

import androidx.viewpager.widget.ViewPager

import com.scwang.smart.refresh.layout.constant.RefreshState

import galretor.app.bus.MarketTabEvent
import galretor.app.model.Filter
import galretor.app.model.Tab
import galretor.app.net.Net
import galretor.app.ui.common.NetworkManualActivity
import galretor.app.ui.common.WebActivity
import galretor.app.ui.main.BidFragment
import galretor.app.ui.main.HomeFragment
import galretor.app.ui.main.LiveActivity
import galretor.app.ui.main.MarketFragment
import galretor.app.ui.product.EvaluationActivity
import galretor.app.ui.product.SearchActivity
import galretor.core.bus.RxBus
import galretor.core.store.Session

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HomeTest : BrowsingTest() {

    /**
     * Holds the titles of the three bids in the order the server lists them by default; several
     * tests compare whole lists with it.
     */
    private val bids = listOf("林远航 新秀金属卡 评级9分", "周子墨 双签卡 /10", "绿茵传奇 全家福卡 /5")

    @Test
    fun homeTabShowsTheServersSectionsAndItsBottomListInTwoTabs() {
        val main = startApp()
        val home = main.page<HomeFragment>()
        // Expects ten titles: the bids, the team-up and its three copies (it + 1 turns 1..3 into
        // 第2团 to 第4团), then the bids again.
        assertEquals(bids + "2023-24 星辰系列 篮球整盒拼团" + (1..3).map { "2023-24 星辰系列 篮球整盒拼团（第${it + 1}团）" } + bids,
            home.products(10))
        val rows = home.rows()
        assertEquals(listOf("降价拍", "评级服务", "师徒专区", "成交查询"), rows[1])
        // The in check compares whole rows, so each row must hold exactly these texts.
        assertTrue(listOf("正在竞拍", "交易保障") in rows && listOf("热门拼团", "查看全部") in rows)
        // Taps ahead of the replies: only the last tab's products show.
        home.rowViews().first { it.rowTexts() == listOf("拍卖", "拼团") }.tapAhead("拼团", "拍卖", "拼团")
        // Waits for 25 titles, then drops the upper sections' 3 bids and 4 team-ups, leaving the
        // 18 of the last list.
        val teamUps = home.products(3 + 4 + 18).drop(7)
        assertEquals(listOf("2023-24 星辰系列 篮球整盒拼团", "降价拍 · 林远航 新秀签字卡 /25"), listOf(teamUps.first(), teamUps.last()))

        home.tap("评级服务")
        assertOpens(shadowOf(main).nextStartedActivity, EvaluationActivity::class.java)
        // The next tap is made only once the auction tab shows; that tap moves the pager to page
        // 1.
        waitUntil { main.findViewById<View>(R.id.tabBidRL).visibility == View.VISIBLE }
        home.tap("交易保障")
        waitUntil { main.findViewById<ViewPager>(R.id.contentVP).currentItem == 1 }
        home.tapRow("热门拼团", "查看全部")
        waitUntil { main.findViewById<ViewPager>(R.id.contentVP).currentItem == 2 }
    }

    @Test
    fun homeHeaderOpensSearchLiveAndTheServicePage() {
        val main = startApp()
        val home = main.page<HomeFragment>()
        home.findViewById<View>(R.id.searchContainerFL).performClick()
        assertOpens(shadowOf(main).nextStartedActivity, SearchActivity::class.java, "type" to "teamup")
        home.tap("直播")
        assertOpens(shadowOf(main).nextStartedActivity, LiveActivity::class.java)
        // The service link is tapped only after the init info has loaded.
        waitUntil { AppShare.initInfo != null }
        home.tap("售后无忧")
        assertOpens(shadowOf(main).nextStartedActivity, WebActivity::class.java, "url" to server.baseUrl() + "page/service")
    }

    @Test
    fun reselectingTheHomeTabReloadsTheServersLatestPrices() {
        val main = startApp()
        val home = main.page<HomeFragment>()
        home.products(7 + 3)
        // Advances the clock 10 ms per check until the first load's refresh has ended, so the
        // later reselect starts a new refresh.
        waitUntil { advance(10); home.refreshLayout().state == RefreshState.None }
        // Another user bids 160.29 on b1 through Net, and that session is then closed before the
        // tab is reselected.
        signIn("13900000001")
        await(Net.commitBidPrice("b1", "160.29"))
        Session.close()
        main.click(R.id.tabHomeRL)
        waitUntil { advance(10); home.refreshLayout().state == RefreshState.None }
        // The new price shows split into "¥160" and ".29".
        waitUntil { home.rows().any { it.containsAll(listOf(bids[0], "¥160", ".29")) } }
    }

    @Test
    fun anEmptyBidListOnTheFirstLoadGivesWayToTheTeamUpsAndTheirNextPage() {
        // Removes every product whose type starts with "bid", so the first load finds no bids. It
        // also adds three copies of t2 to fill a further page.
        serverProducts.values.removeIf { it.get("type").asString.startsWith("bid") }
        copyProduct("t2", 3)
        val home = startApp().page<HomeFragment>()
        home.products(4 + 20)
        home.loadMore()
        // After the next page loads, the 25th title is the third copy.
        assertEquals("绿茵传奇 足球半盒拼团 3", home.products(4 + 21).last())
    }

    @Test
    fun offlineBannerShowsOnReturnAndOpensTheNetworkHelp() {
        val main = startApp()
        val banner = main.page<HomeFragment>().findViewById<View>(R.id.netStatusTV)
        setOnline(false)
        // The banner reflects the network state only after the screen has been left and resumed.
        main.leaveAndReturn()
        waitUntil { banner.visibility == View.VISIBLE }
        banner.performClick()
        val help = next(main)
        assertTrue(help is NetworkManualActivity && "无网络连接" in help.texts())
        setOnline(true)
        main.leaveAndReturn()
        waitUntil { banner.visibility == View.GONE }
    }

    @Test
    fun auctionTabListsTheServersBidsBySportAndStatusAndSearchesBids() {
        // Clears the cached init info, so none is held when the app starts.
        AppShare.initInfo = null
        val main = startApp()
        waitUntil { main.findViewById<View>(R.id.tabBidRL).visibility == View.VISIBLE }
        main.click(R.id.tabBidRL)
        val tab = main.page<BidFragment>()
        assertEquals(bids, tab.products(3))
        assertTrue(listOf("全部", "篮球", "足球", "棒球", "进行中", "即将开始", "已结束", "排序") in tab.rows())
        // Makes two status taps without waiting; only the ended list's two bids show.
        tab.tapAhead("即将开始", "已结束")
        assertEquals(listOf("陈启明 全明星补丁卡 /49", "芬恩 新秀卡 评级9.5分"), tab.products(2))
        tab.tap("足球")
        waitUntil { tab.products() == listOf(bids[2]) }
        tab.tap("即将开始")
        waitUntil { tab.products() == listOf("马可·维林 主场球衣卡 /50") }

        tab.findViewById<View>(R.id.searchContainerFL).performClick()
        val search = next(main)
        search.type("林")
        waitUntil { search.rows().any { it.containsAll(listOf(bids[0], "¥150", ".00")) } }
        assertEquals(listOf(bids[0], "马可·维林 主场球衣卡 /50"), search.products())
    }

    @Test
    fun auctionTabSortsByPriceAndEndTime() {
        val main = startApp()
        waitUntil { main.findViewById<View>(R.id.tabBidRL).visibility == View.VISIBLE }
        main.click(R.id.tabBidRL)
        val tab = main.page<BidFragment>()
        tab.products(3)
        tab.tap("排序")
        tab.tap("价格")
        // The first price tap gives one order and the second tap reverses it, as the expected
        // lists show.
        waitUntil { tab.products() == listOf(bids[1], bids[2], bids[0]) }
        tab.tap("价格")
        waitUntil { tab.products() == listOf(bids[0], bids[2], bids[1]) }
        tab.tap("结束时间")
        waitUntil { tab.products() == listOf(bids[2], bids[1], bids[0]) }
        tab.tap("默认")
        waitUntil { tab.products() == bids }
    }

    @Test
    fun auctionTabShowsOnlyANoticeWhileTheServerKeepsBiddingClosed() {
        // Turns bidding off in the seeded init, and clears the cached init info so the app has
        // none at start.
        serverState<com.google.gson.JsonObject>("seed").getAsJsonObject("init").addProperty("can_part_in_bid", false)
        AppShare.initInfo = null
        val main = startApp()
        waitUntil { main.findViewById<View>(R.id.tabBidRL).visibility == View.VISIBLE }
        main.click(R.id.tabBidRL)
        main.page<BidFragment>().pull()
        assertEquals(listOf(listOf("拍卖功能加速内测中，敬请期待～")), main.page<BidFragment>().rows())
    }

    @Test
    fun marketTabPagesTheTeamUpsAndSelectsTheTabOfAMarketTabEvent() {
        val main = startApp()
        main.click(R.id.tabMarketRL)
        val tab = main.page<MarketFragment>()
        assertEquals("2023-24 星辰系列 篮球整盒拼团", tab.products(20).first())
        assertTrue(listOf("全部", "篮球", "足球", "棒球", "全部", "进行中", "即将开始", "已结束") in tab.rows())
        tab.loadMore()
        // A further page brings the list from 20 titles to 29.
        assertEquals("2022-23 星辰系列 篮球整盒拼团（已开卡）", tab.products(29).last())
        val shown = tab.products()
        tab.tapAhead("即将开始", "已结束")
        val ended = await(Net.getTeamupIndex(Filter("all", "finished"), 1)).data!!.data!!.map { it.productTitle }
        // Waits until the list has changed and is at least as long as the server's first page of
        // finished team-ups, then compares the two.
        waitUntil { tab.products() != shown && tab.products().size >= ended.size }
        assertEquals(ended, tab.products())

        // The event selects the tab with this title and filter; the 200 ms advance lets it take
        // effect.
        RxBus.defaultBus.post(MarketTabEvent(Tab("即将开始", Filter("soccer", "comming_soon"))))
        advance(200)
        assertEquals(listOf("2023-24 星辰系列 篮球整盒拼团（第14团）", "降价拍 · 绿茵传奇 金框平行卡 /10"), tab.products(2))
        tab.findViewById<View>(R.id.searchContainerFL).performClick()
        assertOpens(shadowOf(main).nextStartedActivity, SearchActivity::class.java, "type" to "teamup")
    }
}
