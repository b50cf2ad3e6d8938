/*
 * Drives the order screens: the list with its status tabs and paging, order detail in each status,
 * express tracking, card secrets, the opening report, and the auction-win notice. Most tests open
 * a detail by route, wait for a known text with waitFor, tap, then check the screen started with
 * opened or the order's server state read through order(id). Each order id used in a path is one
 * the server state already holds.
 */
package galretor.app

import android.app.Activity
import android.content.ClipboardManager
import android.view.View
import android.widget.LinearLayout

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.tabs.TabLayout
import com.qiyukf.unicorn.api.Unicorn
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState

import galretor.app.image.ContentImagePreviewActivity
import galretor.app.net.Net
import galretor.app.ui.dialog.PayDialog
import galretor.app.ui.order.ExpressActivity
import galretor.app.ui.order.OrderCreateActivity
import galretor.app.ui.order.OrderDetailActivity
import galretor.app.ui.product.CardListActivity
import galretor.app.ui.product.CarmiListActivity
import galretor.app.ui.product.ProductDetailActivity
import galretor.core.Core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class OrderTest : BuyingTest() {

    /** The Me tab of the signed-in user. */
    private fun me(): Activity {
        signIn()
        return startApp().apply { click(R.id.tabMeRL) }
    }

    /** The order list page of this status. */
    private fun Activity.page(status: String): View =
        (this as FragmentActivity).supportFragmentManager.fragments.first { it.arguments?.getString("status") == status }.requireView()

    private fun View.rows() = findViewById<RecyclerView>(R.id.contentRV)

    private fun order(id: String) = await(Net.getOrder(id)).data!!

    /**
     * Reads the text of the first item of the primary clip; the !! fails the test when nothing was
     * copied.
     */
    private fun clipboard() = Core.instance.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun theFiveTabsListTheirOrdersAndARowOpensItsOrderOrItsExpress() {
        val main = me()
        main.click(R.id.allOrderTV)
        val orders = opened(main)
        val tabs = orders.findViewById<TabLayout>(R.id.secondTabs)
        assertEquals(listOf("全部", "待支付", "待发货", "待收货", "已完成"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        waitUntil { orders.page("all").rows().adapter!!.itemCount == 7 }
        // Tab 3 is 待收货, and its page has the status shipping.
        tabs.getTabAt(3)!!.view.performClick()
        val shipping = orders.page("shipping")
        val tradeNo = order("o3").tradeNo
        waitUntil { shipping.texts().contains("订单号：$tradeNo") }
        assertEquals(1, shipping.rows().adapter!!.itemCount)
        assertTrue(shipping.texts().containsAll(listOf("待收货", "数量：8", "¥704.00", "查看物流")))
        // The row's action button opens the express screen, while the row body opens the order
        // detail with id o3.
        shipping.rows().getChildAt(0).click(R.id.orderActionTV)
        assertTrue(opened(orders) is ExpressActivity)
        shipping.rows().getChildAt(0).click(R.id.contentV)
        val detail = opened(orders)
        assertTrue(detail is OrderDetailActivity)
        assertEquals("o3", detail.intent.getStringExtra("id"))
    }

    @Test
    fun theListLoadsItsNextPageAndRefreshesToTheNewestOrder() {
        signIn()
        // The 20 new orders, with the 7 already listed, make 27. The first page holds 20, and
        // load-more brings the other 7.
        repeat(20) { await(Net.createOrder("luckybox", "lb1", "39.00", 1, "ad1", "app-wechat")) }
        val main = startApp().apply { click(R.id.tabMeRL) }
        main.click(R.id.allOrderTV)
        val all = opened(main).page("all")
        waitUntil { all.rows().adapter!!.itemCount == 20 }
        val refresh = all.findViewById<SmartRefreshLayout>(R.id.refreshL)
        refresh.autoLoadMore()
        // Each poll advances the clock by 100 ms. RefreshState.None means the load-more has
        // finished.
        waitUntil { advance(100); all.rows().adapter!!.itemCount == 27 && refresh.state == RefreshState.None }
        await(Net.createOrder("teamup", "t1", "128.00", 1, "ad1", "app-wechat"))
        // After one more order, a refresh resets the list to its first page of 20, and the newest
        // order must be on it.
        refresh.autoRefresh()
        waitUntil { advance(100); all.rows().adapter!!.itemCount == 20 }
        // Scrolling to the top lays out the first row, so the new order's title appears among the
        // visible texts.
        all.rows().scrollToPosition(0)
        waitUntil { advance(100); all.texts().any { it.endsWith("2023-24 星辰系列 篮球整盒拼团") } }
    }

    @Test
    fun anUnpaidOrderCountsDownAndIsCancelledOnlyAfterConfirming() {
        val detail = route("/pages/order-detail/order-detail?id=o1")
        detail.waitFor("取消订单")
        assertTrue(detail.texts().containsAll(listOf("订单支付", "待支付", "数量2", "立即支付")))
        // The payment countdown is shown as mm:ss, starting at 29 or 30 minutes.
        assertTrue(detail.texts().any { it.matches(Regex("(29|30):\\d\\d")) })
        detail.click(R.id.cancelTV)
        // The dialog's own cancelTV dismisses it, so the order must stay unpaid. Only confirmTV
        // below cancels the order.
        detail.dialog().apply { assertTrue(texts().contains("确定取消该订单？")) }.click(R.id.cancelTV)
        assertEquals("unpaid", order("o1").status)
        detail.click(R.id.cancelTV)
        detail.dialog().click(R.id.confirmTV)
        waitUntil { lastToast() == "订单已取消" }
        assertTrue(detail.isFinishing)
        assertEquals("cancelled", order("o1").status)
        Router.navigate(detail, "/pages/order-detail/order-detail?id=o2")
        val paid = opened(detail)
        paid.waitFor("订单详情")
        // A paid order's detail shows no cancel button.
        assertFalse(paid.findViewById<View>(R.id.cancelTV).isShown)
    }

    @Test
    fun leavingAnUnpaidOrderStopsItsCountdown() {
        val detail = route("/pages/order-detail/order-detail?id=o1")
        detail.waitFor("立即支付")
        detail.click(R.id.backIV)
        back(detail)
        // The clock advances 31 minutes, past the 30-minute countdown. The countdown on the closed
        // screen must start no screen when it runs out.
        advance(31 * 60_000L)
        assertNull(shadowOf(detail).peekNextStartedActivity())
    }

    @Test
    fun theLastOrderWithoutAMethodAsksForOneAndAlipayLeavesItUnpaid() {
        val main = me()
        main.waitFor("陈启明 全明星补丁卡 /49")
        main.click(R.id.itemMeProduct)
        val detail = opened(main)
        detail.waitFor("立即支付")
        // The order is taken from the screen, so the server checks below read the same order by
        // id.
        val won = (detail as OrderDetailActivity).order
        detail.click(R.id.buyTV)
        val pay = detail.dialog()
        assertTrue(pay.texts().contains("260.00"))
        pay.click(R.id.aliTV)
        pay.click(R.id.payTV)
        val shown = opened(detail)
        shown.waitFor("立即支付")
        // Choosing Alipay records app-alipay as the payment method, but the order stays unpaid.
        assertEquals(listOf("unpaid", "app-alipay"), order(won.id).let { listOf(it.status, it.paymentMethod) })
        shown.click(R.id.buyTV)
        assertTrue(opened(shown) is OrderDetailActivity)
        // Paying again from the reopened detail opens another detail instead of showing a
        // PayDialog.
        assertTrue((shown as FragmentActivity).supportFragmentManager.fragments.none { it is PayDialog })
        assertEquals("unpaid", order(won.id).status)
    }

    @Test
    fun aShippedOrderCopiesItsNumberAndOpensItsServiceExpressCardsAndRecommendations() {
        val detail = route("/pages/order-detail/order-detail?id=o3")
        detail.waitFor("推荐商品")
        val tradeNo = order("o3").tradeNo!!
        assertTrue(detail.texts().containsAll(listOf("待收货", tradeNo, "我的卡密", "中卡")))
        detail.click(R.id.tradNOCopyTV)
        assertEquals(tradeNo, clipboard())
        detail.click(R.id.contactMerchantTV)
        assertEquals("订单：$tradeNo", Unicorn.lastSource!!.title)
        detail.click(R.id.actionTV)
        assertTrue(opened(detail) is ExpressActivity)
        detail.click(R.id.listLL)
        assertTrue(opened(detail) is CardListActivity)
        // Tapping child 1 of the recommendation row opens that product's detail.
        detail.findViewById<LinearLayout>(R.id.recommendLL).getChildAt(1).click(R.id.item)
        assertTrue(opened(detail) is ProductDetailActivity)
    }

    @Test
    fun expressShowsTheCarrierNumberAndTracesAndCopiesTheTrackingNumber() {
        val detail = route("/pages/order-detail/order-detail?id=o3")
        detail.waitFor("查看物流")
        detail.click(R.id.actionTV)
        val express = opened(detail)
        // The tracking number appears once the express reply has arrived; the same number is
        // copied below.
        express.waitFor("运单号：SD1234567890")
        assertTrue(express.texts().containsAll(listOf("国内承运人：闪电快递", "锦绣路1888弄6号302室", "快件已到达上海浦东新区营业点", "商家已发货")))
        express.click(R.id.copyTV)
        assertEquals("SD1234567890", clipboard())
    }

    @Test
    fun theCardSecretsArePaged() {
        val detail = route("/pages/order-detail/order-detail?id=o3")
        detail.waitFor("查看更多")
        detail.click(R.id.carmiLL)
        val secrets = opened(detail)
        assertTrue(secrets is CarmiListActivity)
        secrets.waitFor("1/2")
        // On the first of two pages, previous is disabled. The last page holds 4 secrets, and next
        // is disabled.
        assertFalse(secrets.findViewById<View>(R.id.previousTV).isEnabled)
        secrets.click(R.id.nextTV)
        secrets.waitFor("2/2")
        assertEquals(4, secrets.findViewById<RecyclerView>(R.id.contentRV).adapter!!.itemCount)
        assertFalse(secrets.findViewById<View>(R.id.nextTV).isEnabled)
    }

    @Test
    fun theReportPagesByFiveSearchesAndPreviewsAndAFinishedOrderIsBoughtAgain() {
        val detail = route("/pages/order-detail/order-detail?id=o4")
        detail.waitFor("查看开卡报告")
        detail.click(R.id.buyTV)
        val report = opened(detail)
        report.waitFor("1/5")
        // The report shows five entries per page, as 1/5 with five adapter items.
        assertEquals(5, report.findViewById<RecyclerView>(R.id.contentRV).adapter!!.itemCount)
        report.click(R.id.nextTV)
        report.waitFor("2/5")
        report.type(R.id.searchET, "林远航")
        // The search is done only when there are item names and every one of them contains the
        // keyword.
        waitUntil { report.texts().filter { it.startsWith("卡密名称：") }.let { it.isNotEmpty() && it.all { t -> "林远航" in t } } }
        report.findViewById<RecyclerView>(R.id.contentRV).getChildAt(0).click(R.id.ivThumb)
        assertTrue(opened(report) is ContentImagePreviewActivity)
        Router.navigate(report, "/pages/order-detail/order-detail?id=o9")
        val finished = opened(report)
        // A finished order offers 再来一单, and tapping it opens order creation for the same product.
        finished.waitFor("再来一单")
        finished.click(R.id.buyTV)
        val create = opened(finished)
        assertTrue(create is OrderCreateActivity)
        create.waitFor("师徒专享 · 进阶收藏套装")
    }

    @Test
    fun theWinNoticeOpensTheWonOrderAndIsMarkedRead() {
        signIn()
        val main = startApp()
        // Right after sign-in, the main screen shows the win dialog.
        val win = main.dialog()
        assertTrue(win.texts().containsAll(listOf("恭喜中拍", "您拍中的商品已生成订单，请尽快查看")))
        win.click(R.id.checkoutTV)
        val won = opened(main)
        won.waitFor("陈启明 全明星补丁卡 /49")
        assertTrue(won.texts().containsAll(listOf("待支付", "¥260.00")))
        // Once the dialog has led to the order, the server has no last notification left, so the
        // notice was marked read.
        assertNull(await(Net.getLastNotification()).data)
    }
}
