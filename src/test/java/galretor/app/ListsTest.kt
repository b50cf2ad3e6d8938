/*
 * Exercises the product, live and card-price lists of the running app under Robolectric. Each test
 * starts the app, opens a list by its route or by tapping an entry, then drives it with taps,
 * typed keywords, further pages and pulls, and checks the titles shown. Some tests first edit the
 * server state returned by serverState (banners, card options, extra cards), so those edits must
 * be made before the screen loads. Row reads are wrapped in waitUntil, or passed an expected
 * count, so the asynchronous replies have time to reach the views.
 */
package galretor.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import android.view.View
import android.widget.EditText

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.youth.banner.Banner

import galretor.app.config.Config
import galretor.app.model.ExternalCard
import galretor.app.ui.main.HomeFragment
import galretor.app.ui.product.AuctionActivity
import galretor.app.ui.product.EvaluationActivity
import galretor.app.ui.product.MarketActivity
import galretor.app.ui.product.ProductDetailActivity

import net.idik.lib.slimadapter.SlimAdapter

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode


class ListsTest : BrowsingTest() {


    /** On a tall screen a page of the list lays out whole: reading it needs no scrolling. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h5000dp-xhdpi")
    fun marketAndAuctionListsOpenFromTheirRoutesAndSearchTheTeamUps() {
        val main = startApp()
        val market = start(main.route("/pages/chaika/chaika"))
        assertTrue(market is MarketActivity && "拼团" in market.texts())
        // The number passed to products is the row count expected at each step: 20 unfiltered, 10
        // after the category tap, then 7 after the status tab. A stale reply would leave the wrong
        // count, and the step would not pass.
        market.products(20)
        market.tap("篮球")
        market.products(10)
        market.tap("进行中")
        assertEquals("降价拍 · 林远航 新秀签字卡 /25", market.products(7).last())

        val auctions = start(main.route("/pages/auction-list/auction-list"))
        assertTrue(auctions is AuctionActivity && "拍卖" in auctions.texts())
        auctions.products(20)
        // The auction list's search box opens a separate screen, taken with next. Typing there
        // narrows the rows to exactly the two titles asserted below.
        auctions.click(R.id.searchContainerFL)
        val search = next(auctions)
        search.type("降价拍")
        assertEquals(listOf("降价拍 · 林远航 新秀签字卡 /25", "降价拍 · 绿茵传奇 金框平行卡 /10"), search.products(2))
    }

    @Test
    fun searchDebouncesTheKeywordAndPagesTheResults() {
        val main = startApp()
        main.page<HomeFragment>().findViewById<View>(R.id.searchContainerFL).performClick()
        val search = next(main)
        // Two keywords are typed one right after the other. Only the second should produce
        // results: 20 rows on the first page, and 24 once loadMore has appended the next page.
        search.type("星")
        search.type("星辰")
        search.products(20)
        search.screen.loadMore()
        assertEquals("2022-23 星辰系列 篮球整盒拼团（已开卡）", search.products(24).last())
        // A keyword with no match must replace every old row with the single empty-state row, so
        // earlier results cannot linger.
        search.type("没有这张卡")
        waitUntil { search.rows() == listOf(listOf("暂无相关内容")) }
    }

    @Test
    fun liveListFiltersByStatusAndOpensARoomInWeChat() {
        // WeChat is installed before the app starts, and the last assertion reads the launch it
        // records.
        installWeChat()
        val main = startApp()
        main.page<HomeFragment>().tap("直播")
        val live = next(main)
        // For each row that contains the 观看 label, rooms reads the text right after that label.
        // For a row read as [..., "观看", title], that gives the title.
        val rooms = { live.rows().filter { "观看" in it }.map { it[it.indexOf("观看") + 1] } }
        waitUntil { rooms() == listOf("星辰系列整盒直播拆卡", "新品首发 福袋现场抽取", "绿茵传奇半盒拆卡预告", "钻石联赛拆卡回放") }
        // A tab left while its reply is on the way shows none of that reply.
        live.screen.tapAhead("直播回放", "直播预告")
        // After tapAhead, the 直播预告 tab is the one left selected. Its two rooms must appear and the
        // first tab's room must be gone. The exact equality then proves that no reply for the
        // abandoned 直播回放 tab was added.
        val pending = listOf("新品首发 福袋现场抽取", "绿茵传奇半盒拆卡预告")
        waitUntil { rooms().containsAll(pending) && "星辰系列整盒直播拆卡" !in rooms() }
        assertEquals(pending, rooms())
        live.tap("直播回放")
        waitUntil { rooms() == listOf("钻石联赛拆卡回放") }
        live.screen.tapRow("钻石联赛拆卡回放", "观看")
        // WeChat records the launch as five values: the configured WeChat id, a fixed id, the room
        // page path with roomid 1003, and two trailing values. single() fails if the tap started
        // more than one launch.
        assertEquals(listOf(Config.info.wechatId, "gh_000000000000", "/pages/live/live?roomid=1003", "0", ""),
            BrowsingTest.WeChat.launches().single())
    }

    @Test
    fun evaluationListShowsItsBannerAndPagesTheServersServices() {
        // The copies of e1 are made before the app starts and push the list past one page: 20 rows
        // first, then 21 after loadMore, the last being copy 19.
        copyProduct("e1", 19)
        val main = startApp()
        main.page<HomeFragment>().tap("评级服务")
        val list = next(main)
        assertTrue(list is EvaluationActivity && "送评抢购" in list.texts())
        list.products(20)
        list.screen.loadMore()
        assertEquals("评级代送 · 标准服务 19", list.products(21).last())
        // The banner leads to the product detail with id current and type evaluation.
        list.screen.tapBanner()
        assertOpens(shadowOf(list).nextStartedActivity, ProductDetailActivity::class.java, "id" to "current", "type" to "evaluation")
    }

    @Test
    fun pullingTheRelatedListReloadsItsFirstPage() {
        val list = start(startApp().route("/pages/related-list/related-list"))
        val products = listOf("师徒专享 · 新手入门卡包", "师徒专享 · 进阶收藏套装")
        assertEquals(products, list.products(2))
        // Waiting for isRefreshing to drop ensures the reload has finished, so the comparison
        // below sees the reloaded first page and not the old rows.
        list.screen.pull()
        waitUntil { !list.screen.refreshLayout().isRefreshing }
        assertEquals(products, list.products(2))
        list.screen.tapRow(products[0])
        assertOpens(shadowOf(list).nextStartedActivity, ProductDetailActivity::class.java, "id" to "r1", "type" to "related")
    }

    @Test
    fun evaluationAndRelatedListsRetryAFailedFirstLoadIntoTheirBannerAndProducts() {
        val main = startApp()
        // The server fails on a banner it cannot read, until that banner is gone.
        val banners = serverState<JsonObject>("seed").getAsJsonArray("banners").also { it.add(JsonPrimitive(0)) }
        val lists = listOf("/pages/evaluation-list/evaluation-list", "/pages/related-list/related-list").map { start(main.route(it)) }
        // Both screens must be showing 重试 before the banner is removed. Otherwise their first load
        // could succeed, and the retry would go untested.
        lists.forEach { list -> waitUntil { list.screen.find("重试") != null } }
        banners.remove(banners.size() - 1)
        lists.forEach { it.tap("重试") }
        assertEquals(listOf("评级代送 · 标准服务", "评级代送 · 加急服务"), lists[0].products(2))
        assertEquals(listOf("师徒专享 · 新手入门卡包", "师徒专享 · 进阶收藏套装"), lists[1].products(2))
        // Finding the banner view proves that the retry rebuilt the banner as well as the
        // products.
        lists.forEach { assertNotNull(it.findViewById<Banner<*, *>>(R.id.banner)) }
    }

    /** The names of the looked-up cards, waited for until there are this many. */
    private fun Activity.cards(count: Int): List<String> {
        // A card row is one with a text starting with 成交时间：, and the card name is the text just
        // before it. For texts [name, 成交时间：…], indexOfFirst returns 1 and the name is taken from
        // index 0.
        val cards = { rows().filter { it.any { t -> t.startsWith("成交时间：") } }.map { it[it.indexOfFirst { t -> t.startsWith("成交时间：") } - 1] } }
        waitUntil { cards().size == count }
        return cards()
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h5000dp-xhdpi")
    fun cardPriceLookupSearchesWithFiltersAndKeepsTheKeywordHistory() {
        val lookup = start(startApp().route("/pages/card-query/card-query"))
        // Waiting for typeFL to show makes the filter controls tapped below available.
        waitUntil { lookup.findViewById<View>(R.id.typeFL).visibility == View.VISIBLE }
        lookup.type("星辰")
        lookup.cards(8)
        // ENTER commits the keyword to history. The last assertion expects only 星辰 there, not the
        // empty keyword typed later.
        lookup.findViewById<EditText>(R.id.searchET).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        lookup.tap("排序")
        lookup.tap("价格从低到高")
        waitUntil { lookup.cards(8).first() == "2021 星辰系列 林远航 新秀签字卡 /99 评级10分 · 第4笔" }
        // An empty keyword lists every card: 16 rows, now ordered by the chosen price sort.
        lookup.type("")
        waitUntil { lookup.cards(16).first() == "2019 钻石联赛 芬恩 新秀卡 评级9.5分 · 第4笔" }
        lookup.tap("类型")
        // The search for 一口价 is limited to generalOptionLL so that the tap hits that option panel.
        lookup.findViewById<View>(R.id.generalOptionLL).tap("一口价")
        lookup.cards(4)
        lookup.tap("价格")
        lookup.tap("确定")
        // Confirming the price panel must put the range label $233-$2150 on screen. The dollar
        // sign is escaped because Kotlin strings use $ for templates.
        waitUntil { "\$233-\$2150" in lookup.texts() }
        lookup.tap("运动")
        lookup.tap("足球")
        // The football filter combined with the earlier choices matches no card, which shows the
        // not-found text.
        waitUntil { "没有找到相关卡片" in lookup.texts() }
        assertEquals(listOf("星辰"), lookup.findViewById<View>(R.id.historyTag).texts())
    }

    /** A bid's tag takes its own colour; the other labels of that background keep theirs. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aBidTagsColourStaysOnTheTag() {
        val main = startApp()
        // The bid search runs first, so a bid tag has been drawn before the lookup screen's label
        // is checked.
        val search = start(main.route("/pages/search/search?type=bid"))
        search.type("马可")
        search.products(1)
        val lookup = start(main.route("/pages/card-query/card-query"))
        lookup.type("芬恩")
        lookup.cards(4)
        val label = lookup.findViewById<View>(R.id.tradeTypeTV)
        // Draws the label into an ARGB bitmap and samples the pixel at x = 1, halfway down its
        // height.
        val colour = Bitmap.createBitmap(label.width, label.height, Bitmap.Config.ARGB_8888).also { label.draw(Canvas(it)) }.getPixel(1, label.height / 2)
        assertEquals(0xFFE53935.toInt(), colour)
    }

    @Test
    fun cardPriceLookupLoadsItsNextPageOfAHundred() {
        val cards = serverState<MutableList<JsonObject>>("cards")
        // Adds 110 copies of the first card, with ids p0..p109 and names 翻页卡 0..109. The keyword
        // then matches 110 cards, enough to fill a first page of 100 and leave 10 for the next.
        repeat(110) { n -> cards += cards[0].deepCopy().apply { addProperty("id", "p$n"); addProperty("name", "翻页卡 $n") } }
        val lookup = start(startApp().route("/pages/card-query/card-query"))
        lookup.type("翻页卡")
        // shown reads the adapter's data rather than its child views, so rows that are not laid
        // out are counted too.
        val shown = { (lookup.findViewById<RecyclerView>(R.id.contentRV).adapter as SlimAdapter).data.orEmpty().map { (it as ExternalCard).name!! } }
        waitUntil { shown().size == 100 }
        lookup.screen.loadMore()
        // Both sides are sorted, so the check covers only that every card arrives once, not the
        // order of the pages.
        assertEquals((0 until 110).map { "翻页卡 $it" }.sorted(), shown().sorted())
    }

    @Test
    fun aKeywordTypedWithoutTheLookupOptionsStillSearches() {
        // With card_options removed from the seed, the lookup has no filter options, yet typing a
        // keyword must still return cards.
        serverState<JsonObject>("seed").remove("card_options")
        val lookup = start(startApp().route("/pages/card-query/card-query"))
        lookup.type("芬恩")
        assertEquals("2019 钻石联赛 芬恩 新秀卡 评级9.5分", lookup.cards(4).first())
    }
}
