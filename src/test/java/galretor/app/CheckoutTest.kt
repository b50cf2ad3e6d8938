/*
 * Drives the checkout of product t1 against the stub server, from the product detail's buy button
 * through the pay dialog to the order screen it leads to. Each test enters through checkout() and
 * waits for the seeded address to show, which signals that the order screen has loaded. It then
 * presses through the screen with the BuyingTest helpers. Finally it checks both the screen's
 * texts and the orders the server holds, read back through orders().
 */
package galretor.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelpay.PayResp

import galretor.app.net.Net
import galretor.app.ui.order.OrderCreateActivity
import galretor.app.ui.order.OrderDetailActivity
import galretor.app.ui.usercenter.AddressModifyActivity
import galretor.app.wxapi.WXPayEntryActivity
import galretor.core.Core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class CheckoutTest : BuyingTest() {

    /**
     * Opens t1's detail as the seeded user and waits for the buy text, so the press lands on a
     * loaded screen. It returns the order screen that press opens.
     */
    private fun checkout(): Activity {
        val detail = route("/pages/product-detail/product-detail?id=t1")
        detail.waitFor("立即购买")
        detail.click(R.id.buyTV)
        return opened(detail)
    }

    /**
     * Reads the quantity field as text, so waits can compare it with "2" or "3".
     */
    private fun count(create: Activity) = create.findViewById<TextView>(R.id.countET).text.toString()

    /** Orders three, opens the pay dialog and pays with the method of this id. */
    private fun payThree(method: Int): Activity {
        val create = checkout()
        create.waitFor("锦绣路1888弄6号302室")
        create.click(R.id.plusIV)
        // Each press is awaited before the next one, so the second press starts from 2: 1 → 2 → 3.
        waitUntil { count(create) == "2" }
        create.click(R.id.plusIV)
        waitUntil { count(create) == "3" }
        // Three at 118.00 each gives the 354.00 total, which the pay dialog must show as well.
        assertTrue(create.texts().containsAll(listOf("满3件 每件¥118.00", "已选", "354.00")))
        create.click(R.id.buyTV)
        val pay = create.dialog()
        assertEquals("354.00", pay.findViewById<TextView>(R.id.totalTV).text.toString())
        pay.click(method)
        pay.click(R.id.payTV)
        return create
    }

    /**
     * Checks that the shown screen is the order detail for a quantity of three. It then checks
     * that the first unpaid order on the server has product t1, quantity 3, total 354.00 and the
     * given payment method.
     */
    private fun assertUnpaidOrderOfThree(method: String, shown: Activity) {
        assertTrue(shown is OrderDetailActivity)
        shown.waitFor("数量3")
        assertTrue(shown.texts().containsAll(listOf("待支付", "立即支付")))
        val order = orders("unpaid").first()
        assertEquals(listOf("t1", "3", "354.00", method), listOf(order.product!!.id, "${order.quantity}", order.totalAmount, order.paymentMethod))
    }

    @Test
    fun payingWithAlipayLeavesTheNewOrderUnpaidAndShowsIt() {
        assertUnpaidOrderOfThree("app-alipay", opened(payThree(R.id.aliTV)))
    }

    @Test
    fun whenWechatAnswersThatThePaymentWasCancelledTheOrderStaysUnpaid() {
        val create = payThree(R.id.wechatTV)
        // Waits for the server to list three unpaid orders, so the new order exists before
        // WeChat's answer arrives.
        waitUntil { orders("unpaid").size == 3 }
        // WeChat answers through the SDK's message channel, as it does on a device.
        MMessageActV2.send(Core.instance, MMessageActV2.Args().apply {
            targetPkgName = Core.instance.packageName
            targetClassName = WXPayEntryActivity::class.java.name
            token = ConstantsAPI.Token.WX_TOKEN_VALUE_MSG
            content = "weixin://sendresp"
            // -2 is the WeChat SDK's code for a payment the user cancelled.
            bundle = Bundle().also { PayResp().apply { errCode = -2 }.toBundle(it) }
        })
        // Robolectric records the activity that the send starts instead of running it. The test
        // therefore starts that activity itself, with the message token extra set.
        val answer = shadowOf(Core.instance).nextStartedActivity
        val entry = start(answer.putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG))
        // The entry screen finishes as soon as it has handled the answer.
        assertTrue(entry.isFinishing)
        assertUnpaidOrderOfThree("app-wechat", opened(create))
    }

    @Test
    fun aQuantityTypedBeforeBuyingIsCheckedOutFirstAndOrderedAtItsTotal() {
        val create = checkout()
        create.waitFor("锦绣路1888弄6号302室")
        create.type(R.id.countET, "3")
        // With a typed quantity, the first press only brings the total up to date; the second
        // press opens the pay dialog.
        create.click(R.id.buyTV)
        waitUntil { create.findViewById<TextView>(R.id.totalTV).text.toString() == "354.00" }
        create.click(R.id.buyTV)
        val pay = create.dialog()
        assertEquals("354.00", pay.findViewById<TextView>(R.id.totalTV).text.toString())
        pay.click(R.id.aliTV)
        pay.click(R.id.payTV)
        assertUnpaidOrderOfThree("app-alipay", opened(create))
    }

    @Test
    fun theNoticePanelShowsTheNoticesAndTheQuantityStaysWithinTheStock() {
        val create = checkout()
        create.waitFor("锦绣路1888弄6号302室")
        create.click(R.id.infoLL)
        assertTrue(create.findViewById<TextView>(R.id.infoTV).text.startsWith("拼团成功后将在直播间统一拆卡，卡片随机分配。\n未成团"))
        // Places an order of ten t1 straight through Net before the presses. After it, the plus
        // button is still enabled at 2 and disabled at 3.
        await(Net.createOrder("teamup", "t1", "1080.00", 10, "ad1", "app-alipay"))
        create.click(R.id.plusIV)
        waitUntil { count(create) == "2" }
        assertTrue(create.findViewById<View>(R.id.plusIV).isEnabled)
        create.click(R.id.plusIV)
        waitUntil { count(create) == "3" }
        assertFalse(create.findViewById<View>(R.id.plusIV).isEnabled)
        create.click(R.id.minusIV)
        waitUntil { count(create) == "2" }
        create.click(R.id.minusIV)
        waitUntil { count(create) == "1" }
        // 1 is the lowest quantity, so the minus button is disabled there.
        assertFalse(create.findViewById<View>(R.id.minusIV).isEnabled)
    }

    @Test
    fun withoutTheAgreementTickedNothingIsOrdered() {
        val create = checkout()
        create.waitFor("锦绣路1888弄6号302室")
        val before = orders().size
        // Clicks the agreement row once before buying; the order count read before and after must
        // then match.
        create.click(R.id.protocolLL)
        create.click(R.id.buyTV)
        assertEquals("请同意服务协议", lastToast())
        assertEquals(before, orders().size)
    }

    @Test
    fun withoutAnAddressBuyingAsksForOneFirst() {
        // Signs in as a different mobile, one the test expects to have no address.
        val detail = route("/pages/product-detail/product-detail?id=t1", "13900000009")
        detail.waitFor("立即购买")
        detail.click(R.id.buyTV)
        val ask = detail.dialog()
        waitUntil { ask.texts().contains("无地址可用 请添加地址") }
        ask.click(R.id.confirmTV)
        assertTrue(opened(detail) is AddressModifyActivity)
        // Starts the order screen directly with the extras the detail would pass, because the
        // confirm led to the address screen instead.
        val create = start(Intent(Core.instance, OrderCreateActivity::class.java).putExtra("id", "t1").putExtra("type", "teamup"))
        create.waitFor("请添加地址")
        create.click(R.id.buyTV)
        assertEquals("请添加地址", lastToast())
        assertTrue(orders().isEmpty())
    }
}
