/*
 * Tests bidding and bargaining on products reached through router paths. It covers the bid history
 * screen, its five-second price refresh, the bargain dialog and the bid dialog. Every accepted bid
 * or offer is confirmed twice: on screen, and in the server's bid history read back through Net.
 */
package galretor.app

import android.widget.EditText

import galretor.app.net.Net
import galretor.app.ui.common.WebActivity
import galretor.app.ui.dialog.BidDialog
import galretor.app.ui.product.BargainButtonClick
import galretor.app.ui.product.ProductDetailActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BidTest : BuyingTest() {

    private fun bidScreen(): android.app.Activity {
        val detail = route("/pages/bid/bid?id=b1")
        detail.waitFor("出价记录")
        detail.click(R.id.bidEndCountTV)
        // The history screen opens from the detail page's bid count. It is ready once a seeded
        // bidder's name shows.
        return opened(detail).apply { waitFor("周**") }
    }

    private fun history(id: String) = await(Net.getBidPriceHistory(id, 1)).data!!.data!!

    @Test
    fun aBidUnderTheMinimumIsRefusedAndAValidOneIsRecordedAndShown() {
        val bid = bidScreen()
        // The minimum next bid is the top bid plus 10: 150.00 gives 160.00, a bid of 200 gives
        // 210.00, and 300 gives 310.00.
        assertTrue(bid.texts().containsAll(listOf("160.00", "周**", "150.00", "1")))
        bid.type(R.id.priceET, "155")
        bid.click(R.id.commitTV)
        // The toast is read right after the tap, with no wait, so a bid under the minimum is
        // refused before any reply.
        assertEquals("当前最低出价为：¥160.00", lastToast())
        bid.type(R.id.priceET, "200")
        bid.click(R.id.commitTV)
        bid.waitFor("卡友小林")
        assertEquals("已提交", lastToast())
        assertTrue(bid.texts().containsAll(listOf("¥200.00", "210.00", "200.00")))
        // The server's history lists prices from highest down, with the new 200.00 first.
        assertEquals(listOf("200.00", "150.00", "130.00", "110.00", "100.00"), history("b1").map { it.price })
    }

    @Test
    fun whileOnSaleThePriceRefreshesEveryFiveSecondsAndTheRuleLinkOpensTheRules() {
        val bid = bidScreen()
        // A second user bids 300 straight on the server. After five seconds of main-thread time,
        // the screen has refreshed and shows that bid and the new minimum.
        assertEquals(200, post("13900000002", "bid/price/create", """{"id":"b1","price":"300"}"""))
        advance(5000)
        bid.waitFor("¥300.00")
        assertTrue(bid.texts().contains("310.00"))
        bid.click(R.id.ruleLL)
        val rules = opened(bid)
        assertTrue(rules is WebActivity)
        // The rules page's address is built from the server's base URL.
        assertEquals(server.baseUrl() + "page/bid-rules", rules.intent.getStringExtra("url"))
    }

    @Test
    fun aProductThatBargainsTakesAnOfferInTheBargainDialog() {
        // Product b5 bargains. Its sheet starts with two chances left and a price of 550.00.
        val detail = route("/pages/bid/bid?id=b5") as ProductDetailActivity
        detail.waitFor("我要议价")
        // The bargain button's own handler, as the browsing issue joins it.
        BargainButtonClick(detail, detail.product.wechatButtons!!.bargainin!!).invoke()
        val sheet = detail.dialog()
        waitUntil { sheet.texts().contains("剩余 2 次议价机会") }
        assertTrue(sheet.texts().contains("¥550.00"))
        sheet.findViewById<EditText>(R.id.priceET).setText("600")
        sheet.click(R.id.commitTV)
        // An offer of 600 uses one chance, leaving 1, and becomes the newest entry in the server's
        // history.
        waitUntil { detail.dialog().texts().contains("报价已提交，剩余 1 次机会，结束后最高报价者成交") }
        assertEquals("600.00", history("b5").first().price)
    }

    @Test
    fun theBidDialogRefusesABidUnderTheMinimumAndPlacesAValidOne() {
        val detail = route("/pages/bid/bid?id=b1") as ProductDetailActivity
        detail.waitFor("出价记录")
        var placed = false
        // The dialog reports its outcome to the lambda, and placed changes only when that outcome
        // is true.
        BidDialog().show(detail.supportFragmentManager, detail.product) { placed = it }
        val sheet = detail.dialog()
        assertTrue(sheet.texts().containsAll(listOf("160.00", "0.00")))
        sheet.findViewById<EditText>(R.id.priceET).setText("150")
        sheet.click(R.id.commitTV)
        // As on the bid screen, 150 is under the 160.00 minimum and is refused at once.
        assertEquals("当前最低出价为：¥160.00", lastToast())
        sheet.findViewById<EditText>(R.id.priceET).setText("170")
        sheet.click(R.id.commitTV)
        waitUntil { placed }
        assertEquals("170.00", history("b1").first().price)
    }
}
