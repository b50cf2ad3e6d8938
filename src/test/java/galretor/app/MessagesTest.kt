/*
 * Covers the notification list and the collection. Each is shown as two fragment pages inside one
 * screen. The helpers read a page's visible rows from its contentRV, keeping only children that
 * have a titleTV. Each check is compared with the server's answer fetched directly through Net,
 * such as the profile's unread count, so the screen and the server must agree after each tap.
 */
package galretor.app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import galretor.app.model.Notification
import galretor.app.net.Net
import galretor.app.ui.collection.CollectionListFragment
import galretor.app.ui.common.WebActivity
import galretor.app.ui.order.OrderDetailActivity
import galretor.app.ui.product.ProductDetailActivity
import galretor.app.ui.usercenter.NotificationActivity
import galretor.app.ui.usercenter.NotificationListFragment

import net.idik.lib.slimadapter.SlimAdapter

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

import java.time.Duration

/** Notifications and the collection: two-tab lists of the Me tab. */
class MessagesTest : AccountAppTest() {

    /**
     * Picks the index-th fragment of type T in the manager's list; index 0 and 1 are the two pages
     * here. requireView throws if that fragment has no view yet.
     */
    private inline fun <reified T : Fragment> Activity.page(index: Int): View =
        (this as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<T>()[index].requireView()

    /**
     * Only laid-out children are read, and a child without a titleTV is not counted as a row.
     */
    private fun View.rows(): List<View> = findViewById<RecyclerView>(R.id.contentRV).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<View>(R.id.titleTV) != null }
    }

    /**
     * endsWith allows a title that carries text in front; first() throws when no row matches.
     */
    private fun View.row(title: String) = rows().first { it.findViewById<TextView>(R.id.titleTV).text.endsWith(title) }

    private fun unread() = await(Net.getProfile()).data!!.unreadCount

    @Test
    fun notificationsPageMarkOneReadAndOpenItsLinkThenMarkAllRead() {
        signIn()
        // The 20 created orders add order notifications. The first page shows 20, and the server's
        // total for the order kind, read through page 2, is 23.
        repeat(20) { await(Net.createOrder("luckybox", "lb1", "39", 1, "ad1", "app-wechat")) }
        val messages = opened(startMe().also { it.tap(R.id.messageIV) })
        val order = messages.page<NotificationListFragment>(0)
        waitUntil { order.rows().isNotEmpty() }
        val shown = (order.findViewById<RecyclerView>(R.id.contentRV).adapter as SlimAdapter).data.filterIsInstance<Notification>()
        assertEquals(20, shown.size)
        assertEquals(23, await(Net.getNotifications("order", 2)).data!!.meta!!.total)

        val newest = await(Net.getNotifications("order", 1)).data!!.data!![0]
        val row = order.rows()[0]
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.unreadIV).visibility)
        val before = unread()
        // Tapping a row opens its link and marks that notification read, so the profile's unread
        // count must fall by exactly one.
        row.findViewById<View>(R.id.cardV).performClick()
        val detail = opened(messages)
        assertEquals(OrderDetailActivity::class.java, detail.javaClass)
        // The detail's id extra is the part of the notification link after id=.
        assertEquals(newest.link!!.substringAfter("id="), detail.intent.getStringExtra("id"))
        waitUntil { unread() == before - 1 }
        assertNotEquals(View.VISIBLE, order.rows()[0].findViewById<View>(R.id.unreadIV).visibility)

        val system = messages.page<NotificationListFragment>(1)
        system.row("用户协议更新").findViewById<View>(R.id.cardV).performClick()
        assertEquals(WebActivity::class.java, opened(messages).javaClass)

        // The screen's titleTV marks everything read. Afterwards both pages must show no unread
        // marker, and the server's count must be 0.
        messages.click(R.id.titleTV)
        waitUntil { lastToast() == "已清除" }
        assertEquals(0, unread())
        assertTrue((order.rows() + system.rows()).all { it.findViewById<View>(R.id.unreadIV).visibility != View.VISIBLE })
    }

    @Test
    fun notificationsAreAllMarkedReadAfterTheScreenIsRecreated() {
        signIn()
        // Only the intent is kept from the tap. The screen is then built from it directly, so it
        // can be recreated.
        val intent = shadowOf(startMe().also { it.tap(R.id.messageIV) }).nextStartedActivity
        // As after a rotation: the pager shows the fragments restored with the screen.
        val messages = Robolectric.buildActivity(NotificationActivity::class.java, intent).setup().recreate().get()
        val order = messages.page<NotificationListFragment>(0)
        waitUntil { order.rows().isNotEmpty() }
        messages.click(R.id.titleTV)
        waitUntil { lastToast() == "已清除" }
        assertEquals(0, unread())
        assertTrue(order.rows().all { it.findViewById<View>(R.id.unreadIV).visibility != View.VISIBLE })
    }

    @Test
    fun theCollectionCountsDownUncollectsAndBuys() {
        signIn()
        val collection = opened(startMe().also { it.tap(R.id.collectTV) })
        val onsale = collection.page<CollectionListFragment>(0)
        val finished = collection.page<CollectionListFragment>(1)
        waitUntil { onsale.rows().size == 2 && finished.rows().size == 2 }
        val remaining = { onsale.rows()[0].findViewById<TextView>(R.id.remainingTimeTV).text.toString() }
        val first = remaining()
        assertTrue(first, first.matches(Regex("剩余：(\\d+天)?\\d\\d:\\d\\d:\\d\\d")))
        // Each poll advances the main looper by one second, until the remaining text differs from
        // the first reading.
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); remaining() != first }
        // Items still on sale show no delete icon.
        assertTrue(onsale.rows().all { it.findViewById<View>(R.id.deleteIV).visibility != View.VISIBLE })

        val titles = { page: View -> page.rows().map { it.findViewById<TextView>(R.id.titleTV).text.trim().toString() } }
        val collected = { status: String -> await(Net.getCollectList(null, status, 1)).data!!.data!!.map { it.productTitle } }
        // The on-sale page followed by the finished page must list the same titles, in the same
        // order, as the server returns for those two statuses.
        assertEquals(collected("onsale") + collected("finished"), titles(onsale) + titles(finished))
        finished.rows()[0].findViewById<View>(R.id.deleteIV).performClick()
        waitUntil { finished.rows().size == 1 }
        assertEquals(titles(finished), collected("finished"))

        onsale.rows()[0].findViewById<View>(R.id.buyTV).performClick()
        val detail = opened(collection)
        assertEquals(ProductDetailActivity::class.java, detail.javaClass)
        val product = await(Net.getCollectList(null, "onsale", 1)).data!!.data!![0]
        assertEquals(product.bidProductId, detail.intent.getStringExtra("id"))
        assertEquals(product.productType, detail.intent.getStringExtra("type"))
        // Checking the id is non-empty stops the equality above from passing with two nulls.
        assertFalse(detail.intent.getStringExtra("id").isNullOrEmpty())
    }
}
