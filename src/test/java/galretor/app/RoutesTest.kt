/*
 * Checks how Router paths are handled from the main screen. In-app paths map to an activity and
 * its extras, tab paths switch MainActivity's pager, and some paths act without starting an
 * activity, opening customer service or a WeChat live launch. An unknown path starts nothing, and
 * web links load with client parameters appended. main.route(path) gives the intent a path
 * produces, and assertOpens compares its class and extras.
 */
package galretor.app

import android.view.View
import android.webkit.WebView

import androidx.viewpager.widget.ViewPager

import com.qiyukf.unicorn.api.Unicorn

import galretor.app.config.Config
import galretor.app.ui.common.WebActivity
import galretor.app.ui.main.BidFragment
import galretor.app.ui.main.LiveActivity
import galretor.app.ui.main.MainActivity
import galretor.app.ui.order.OrderActivity
import galretor.app.ui.order.OrderDetailActivity
import galretor.app.ui.product.AuctionActivity
import galretor.app.ui.product.EvaluationActivity
import galretor.app.ui.product.ExternalCardActivity
import galretor.app.ui.product.MarketActivity
import galretor.app.ui.product.ProductDetailActivity
import galretor.app.ui.product.RelatedActivity
import galretor.app.ui.product.SearchActivity
import galretor.app.ui.usercenter.QAActivity
import galretor.core.utils.AppUtils

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RoutesTest : BrowsingTest() {

    @Test
    fun everyRouteOpensItsScreenWithItsExtras() {
        // WeChat must be installed and a user signed in so that the live path below is recorded as
        // a launch.
        installWeChat()
        signIn()
        val main = startApp()
        waitUntil { AppShare.initInfo != null }
        val detail = ProductDetailActivity::class.java
        // Compares the intent for path with the expected class and extras.
        fun opens(path: String, type: Class<*>, vararg extras: Pair<String, Any?>) = assertOpens(main.route(path), type, *extras)
        opens("/pages/product-detail/product-detail?id=t2", detail, "id" to "t2", "type" to "teamup")
        // Without an id in the query, the detail gets id "current"; the kind comes from the path.
        opens("/pages/auction/auction", detail, "id" to "current", "type" to "auction")
        opens("/pages/auction/auction?id=a2", detail, "id" to "a2", "type" to "auction")
        opens("/pages/bid/bid?id=b1", detail, "id" to "b1", "type" to "bid")
        opens("/pages/evaluation/evaluation", detail, "id" to "current", "type" to "evaluation")
        opens("/pages/moment/moment", detail, "id" to "current", "type" to "moment")
        // Search defaults to type teamup when the query names no type.
        opens("/pages/search/search?word=星辰", SearchActivity::class.java, "type" to "teamup", "word" to "星辰")
        opens("/pages/search/search?word=林&type=bid", SearchActivity::class.java, "type" to "bid", "word" to "林")
        opens("/pages/order-list/order-list", OrderActivity::class.java)
        opens("/pages/order-detail/order-detail?id=o1", OrderDetailActivity::class.java, "id" to "o1")
        opens("/pages/faq/faq", QAActivity::class.java)
        opens("/pages/card-query/card-query", ExternalCardActivity::class.java)
        opens("/pages/related-list/related-list", RelatedActivity::class.java)
        opens("/pages/auction-list/auction-list", AuctionActivity::class.java)
        opens("/pages/evaluation-list/evaluation-list", EvaluationActivity::class.java)
        opens("/pages/live/live", LiveActivity::class.java)
        opens("/pages/chaika/chaika", MarketActivity::class.java)
        // The agreement path becomes a page on the server with its title; an absolute server url
        // is passed through with no title extra.
        opens("/pages/agreement/agreement", WebActivity::class.java, "url" to server.baseUrl() + "page/agreement", "title" to "用户协议")
        opens(server.baseUrl() + "page/service", WebActivity::class.java, "url" to server.baseUrl() + "page/service")
        Router.navigate(main, "/pages/qiyu")
        assertEquals("客服", Unicorn.lastTitle)
        // The query id becomes roomid in the path that WeChat is asked to open, as the third of
        // the five recorded arguments.
        Router.navigate(main, "/pages/live/live?id=1002")
        assertEquals(listOf(Config.info.wechatId, "gh_000000000000", "/pages/live/live?roomid=1002", "0", ""),
            BrowsingTest.WeChat.launches().single())
        Router.navigate(main, "/pages/nowhere")
        // An unknown path starts no activity.
        assertEquals(null, shadowOf(main).nextStartedActivity)
    }

    @Test
    fun tabRoutesSwitchTheMainScreensTab() {
        val main = startApp()
        val tab = { main.findViewById<ViewPager>(R.id.contentVP).currentItem }
        waitUntil { main.findViewById<View>(R.id.tabBidRL).visibility == View.VISIBLE }
        main.click(R.id.tabBidRL)
        main.page<BidFragment>().products(3)
        // Each tab path resolves to MainActivity itself, and the pager moves to the paired index:
        // marketing 2, my 3, index 0, bid-list 1.
        listOf("/pages/marketing/marketing" to 2, "/pages/my/my" to 3, "/pages/index/index" to 0, "/pages/bid-list/bid-list" to 1).forEach { (path, index) ->
            assertEquals(MainActivity::class.java.name, main.route(path).component!!.className)
            advance(500)
            waitUntil { tab() == index }
        }
        advance(200)
        assertEquals(listOf("马可·维林 主场球衣卡 /50"), main.page<BidFragment>().products(1))
    }

    @Test
    fun webPageLoadsTheLinkWithClientParametersAndItsBridgeFollowsRoutes() {
        val main = startApp()
        val client = "client-platform=app-android&client-version=${AppUtils.getVersionName()}&client-version-code=${AppUtils.getVersionCode(main)}"
        // The client parameters are joined with "?" when the link has no query and with "&" when
        // it already has one, as in page/service?from=banner&client-platform=….
        listOf("page/service" to "?", "page/service?from=banner" to "&").forEach { (page, joint) ->
            val web = start(main.route(server.baseUrl() + page))
            assertEquals(server.baseUrl() + page + joint + client, shadowOf(web.findViewById<WebView>(R.id.webV)).lastLoadedUrl)
        }
        val web = start(main.route("/pages/agreement/agreement"))
        assert("用户协议" in web.texts())
        (shadowOf(web.findViewById<WebView>(R.id.webV)).getJavascriptInterface("app") as WebActivity).goPage("/pages/faq/faq")
        assertOpens(shadowOf(web).nextStartedActivity, QAActivity::class.java)
    }
}
