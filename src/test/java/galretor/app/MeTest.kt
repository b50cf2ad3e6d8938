/*
 * Checks the Me tab for signed-in and signed-out users, a session whose token the server drops,
 * opened push notifications, and customer service. Tests sign in, start the main screen on the Me
 * tab, and compare what it shows or opens with the server's own answers, fetched with await on Net
 * calls. The two maps pair each tappable view with the screen it must open. sessionEntries need a
 * session, while openEntries open either way.
 */
package galretor.app

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView

import androidx.test.platform.app.InstrumentationRegistry
import androidx.viewpager.widget.ViewPager

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.qiyukf.unicorn.api.Unicorn
import com.qiyukf.unicorn.api.msg.MessageService

import galretor.app.net.Net
import galretor.app.ui.collection.CollectionActivity
import galretor.app.ui.common.WebActivity
import galretor.app.ui.main.MainActivity
import galretor.app.ui.order.OrderActivity
import galretor.app.ui.order.OrderDetailActivity
import galretor.app.ui.usercenter.AddressActivity
import galretor.app.ui.usercenter.EditProfileActivity
import galretor.app.ui.usercenter.GroupInfoActivity
import galretor.app.ui.usercenter.NotificationActivity
import galretor.app.ui.usercenter.QAActivity
import galretor.app.ui.usercenter.SettingActivity
import galretor.core.Core
import galretor.core.store.Session

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MeTest : AccountAppTest() {

    /**
     * Views whose screens require a session. When signed out, each must lead to sign-in instead.
     */
    private val sessionEntries = mapOf(
        R.id.messageIV to NotificationActivity::class, R.id.avatarLL to EditProfileActivity::class,
        R.id.addressTV to AddressActivity::class, R.id.collectTV to CollectionActivity::class,
        R.id.allOrderTV to OrderActivity::class, R.id.order1FL to OrderActivity::class, R.id.order2FL to OrderActivity::class,
        R.id.order3FL to OrderActivity::class, R.id.orderTV to OrderActivity::class)
    /**
     * Views that open their screen whether or not anyone is signed in.
     */
    private val openEntries = mapOf(R.id.settingIV to SettingActivity::class, R.id.qaTV to QAActivity::class,
        R.id.groupTV to GroupInfoActivity::class, R.id.protocolTV to WebActivity::class)

    @Test
    fun theMeTabShowsTheRefreshedProfileTheUnreadBadgeTheLastOrderAndOpensEveryEntry() {
        signIn()
        // The profile is changed before the Me tab starts, so the tab must show the server's
        // updated name, and the session's user must hold it too.
        await(Net.updateProfile("新名字", null, null, null))
        val main = startMe()
        val last = await(Net.getOrder("last")).data!!
        waitUntil { main.me.texts().containsAll(listOf("新名字", "玩家号：u1")) }
        assertEquals("新名字", Session.current!!.user.name)
        // The badge must show the profile's unreadCount as plain text.
        assertEquals(await(Net.getProfile()).data!!.unreadCount.toString(), main.me.findViewById<TextView>(R.id.messageUnreadTV).text.toString())
        waitUntil { main.me.texts().any { it.endsWith(last.product!!.productTitle!!) } }

        (sessionEntries + openEntries).forEach { (id, screen) ->
            main.tap(id)
            // Each tap takes one started intent off the shadow's queue, so every check reads the
            // intent that its own tap started.
            assertEquals(screen.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        }
        main.tap(R.id.itemMeProduct)
        val detail = shadowOf(main).nextStartedActivity
        assertEquals(OrderDetailActivity::class.java.name, detail.component!!.className)
        // The last-order row opens that order's detail and passes its id as the id extra.
        assertEquals(last.id, detail.getStringExtra("id"))
    }

    @Test
    fun signedOutTheSessionEntriesAskForSignInAndTheOthersOpen() {
        val main = startMe()
        assertTrue(main.me.texts().contains("登录 / 注册"))
        assertEquals(View.GONE, main.me.findViewById<View>(R.id.itemMeProduct).visibility)
        // signInScreen is given each session entry in turn; signed out, every one must ask for
        // sign-in.
        sessionEntries.keys.forEach { signInScreen(main, it) }
        openEntries.forEach { (id, screen) -> assertEquals(screen.java, opened(main.also { it.tap(id) }).javaClass) }
    }

    @Test
    fun aTokenTheServerNoLongerKnowsClosesTheSession() {
        signIn()
        val main = startMe()
        waitUntil { main.me.texts().contains("卡友小林") }
        // Resetting the server makes it forget the token. Switching to home and back to Me must
        // then end the session and return the pager to page 0.
        server.reset()
        main.click(R.id.tabHomeRL)
        main.click(R.id.tabMeRL)
        waitUntil { Session.current == null }
        waitUntil { main.findViewById<ViewPager>(R.id.contentVP).currentItem == 0 }
        main.click(R.id.tabMeRL)
        assertTrue(main.me.texts().contains("登录 / 注册"))
        assertFalse(main.me.texts().contains("卡友小林"))
    }

    @Test
    fun anOpenedPushNotificationOpensItsPathForTheBoundAccount() {
        signIn()
        // The main screen is made anew (as on a rotation): only the new one opens the path.
        val gone = startApp().also { InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(it) }
        val main = start(Intent(Core.instance, MainActivity::class.java))
        // The push service's account must be bound to the signed-in user's id, u1.
        assertEquals("u1", PushServiceFactory.getCloudPushService().account)
        // The broadcast carries the push action and is limited to this package. Its extraMap holds
        // the path that the notification should open.
        Core.instance.sendBroadcast(Intent("com.alibaba.sdk.android.push.RECEIVE").setPackage(Core.instance.packageName)
            .putExtra("type", "notification").putExtra("title", "发货通知")
            .putExtra("extraMap", """{"path":"/pages/order-detail/order-detail?id=o3"}"""))
        // The condition is already true, so this call serves only for the waiting it does before
        // the posted notification is read.
        waitUntil { true }
        val manager = Core.instance.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // single() requires exactly one posted notification, and sending its contentIntent acts as
        // the user opening it.
        shadowOf(manager).allNotifications.single().contentIntent.send()
        val detail = opened(main)
        assertEquals(OrderDetailActivity::class.java, detail.javaClass)
        assertEquals("o3", detail.intent.getStringExtra("id"))
        // The destroyed screen must start nothing, so only the live MainActivity handles the path.
        assertNull(shadowOf(gone).nextStartedActivity)
    }

    @Test
    fun customerServiceGetsTheUserTheSourceAndTheCard() {
        signIn()
        val main = startMe()
        assertEquals("u1", Unicorn.user!!.userId)
        assertTrue(Unicorn.user!!.data!!.contains("卡友小林"))
        main.tap(R.id.serviceTV)
        assertEquals("客服", Unicorn.lastSource!!.title)
        // Clearing lastSource proves that the route below sets it again on its own.
        Unicorn.lastSource = null
        Router.navigate(main, "/pages/qiyu")
        assertEquals("客服", Unicorn.lastSource!!.title)

        Router.navigate(main, "/pages/product-detail/product-detail?id=t1")
        val product = opened(main)
        waitUntil { product.findViewById<View>(R.id.serviceTV).hasOnClickListeners() }
        product.click(R.id.serviceTV)
        val title = await(Net.getProduct("teamup", "t1")).data!!.title
        // From a product, the service title is 商品 followed by the product title, and the product
        // card sent carries the same title.
        assertEquals("商品$title", Unicorn.lastSource!!.title)
        assertEquals(title, MessageService.lastProduct!!.title)

        main.tap(R.id.itemMeProduct)
        val order = opened(main)
        waitUntil { order.findViewById<View>(R.id.serviceTV).hasOnClickListeners() }
        order.click(R.id.serviceTV)
        val tradeNo = await(Net.getOrder("last")).data!!.tradeNo
        // From an order, the title is 订单： followed by the trade number, and the card sent carries
        // the trade number as its title.
        assertEquals("订单：$tradeNo", Unicorn.lastSource!!.title)
        assertEquals(tradeNo, MessageService.lastProduct!!.title)
    }
}
