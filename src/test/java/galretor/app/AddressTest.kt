/*
 * Drives the address screens against the stub server: adding, editing, making default, deleting
 * and picking an address for an order, plus the save button's checks. Most tests sign in with the
 * seeded user and reach the list from the Me tab. The last test instead opens the list from an
 * order screen. Each change is checked twice: in the texts on screen, and in saved, which reads
 * the user's addresses back from the server through Net. The seeded user starts with two saved
 * addresses.
 */
package galretor.app

import android.app.Activity
import android.content.DialogInterface
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import galretor.app.net.Net
import galretor.app.ui.usercenter.AddressActivity

import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog

class AddressTest : BuyingTest() {

    /** The address list, from the Me tab. */
    private fun addresses(): Activity {
        // The session is opened before the app starts, so the Me tab opens signed in. Waiting for
        // a seeded address means the list's first reply has arrived.
        signIn()
        val main = startApp()
        main.click(R.id.tabMeRL)
        main.click(R.id.addressTV)
        return opened(main).apply { waitFor("文三路99号创意园B座") }
    }

    /**
     * index counts the list's laid-out child views, not adapter positions, so it only holds while
     * those rows are on screen.
     */
    private fun Activity.row(index: Int): View = findViewById<RecyclerView>(R.id.contentRV).getChildAt(index)

    private fun saved() = await(Net.getAddresses()).data!!

    /** Picks the region the picker shows first (its preset), as a user confirming it does. */
    private fun pickRegion(edit: Activity) {
        // The field refuses taps until the regions are loaded, so the tap is retried until it is
        // handled. The picker opens at its preset, and the positive button confirms that preset.
        waitUntil { runCatching { edit.click(R.id.addressTV) }.isSuccess }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun aNewAddressWithItsRegionPickedAndSetAsDefaultLeadsTheList() {
        val list = addresses()
        list.click(R.id.bottomTV)
        val edit = opened(list)
        edit.type(R.id.contactET, "王小明")
        edit.type(R.id.mobileET, "13912345678")
        edit.type(R.id.detailET, "长安街1号")
        pickRegion(edit)
        assertEquals("北京市北京市东城区", edit.findViewById<TextView>(R.id.addressTV).text.toString())
        edit.findViewById<CompoundButton>(R.id.switchS).performClick()
        edit.click(R.id.bottomTV)
        waitUntil { edit.isFinishing }
        back(edit, list)
        // The list refreshes asynchronously, so its first eight texts are polled. On timeout the
        // error reports every text seen. The new default address leads the rows.
        runCatching { waitUntil { list.texts().take(8) == listOf("返回", "地址管理", "编辑", "删除", "默认", "北京市北京市东城区", "长安街1号", "王小明 139****5678") } }.onFailure { throw AssertionError("" + list.texts()) }
        // On the server the new address comes first and is the only default.
        assertEquals(listOf("长安街1号" to 1, "锦绣路1888弄6号302室" to 0, "文三路99号创意园B座" to 0), saved().map { it.detail to it.isDefault })
    }

    @Test
    fun theRegionFieldOpensThePickerOnceTheRegionsAreRead() {
        val list = addresses()
        list.click(R.id.bottomTV)
        // The regions are read off the main thread: held back here, as on a slow device.
        val reading = TestScheduler()
        // Every io scheduler the editor asks for while it is created becomes this TestScheduler,
        // so reading the regions waits for triggerActions. The finally block restores the real io
        // scheduler for whatever runs next.
        RxJavaPlugins.setIoSchedulerHandler { reading }
        val edit = try { opened(list) } finally { RxJavaPlugins.setIoSchedulerHandler(null) }
        // Before the regions arrive, the tap is not handled: performClick returns false.
        assertFalse(edit.findViewById<View>(R.id.addressTV).performClick())
        reading.triggerActions()
        pickRegion(edit)
        assertEquals("北京市北京市东城区", edit.findViewById<TextView>(R.id.addressTV).text.toString())
    }

    @Test
    fun anAddressIsEditedAndMadeDefaultThenDeletedThroughItsSwipeMenu() {
        val list = addresses()
        list.row(1).click(R.id.modifyTV)
        val edit = opened(list)
        assertEquals("文三路99号创意园B座", edit.findViewById<TextView>(R.id.detailET).text.toString())
        edit.type(R.id.detailET, "文三路100号")
        pickRegion(edit)
        assertEquals("浙江省杭州市西湖区", edit.findViewById<TextView>(R.id.addressTV).text.toString())
        edit.findViewById<CompoundButton>(R.id.switchS).performClick()
        edit.click(R.id.bottomTV)
        waitUntil { edit.isFinishing }
        assertEquals(listOf("文三路100号" to 1, "锦绣路1888弄6号302室" to 0), saved().map { it.detail to it.isDefault })
        back(edit, list)
        list.waitFor("文三路100号")
        val rows = list.findViewById<RecyclerView>(R.id.contentRV)
        // The swipe runs along the row's vertical middle, from x 300 to x 100. That is a 200 px
        // horizontal drag left with no vertical motion. The 200 ms advance lets the slide
        // animation finish before the offset is checked.
        val y = list.row(1).let { it.top + it.height / 2f }
        val start = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 300f, MotionEvent.ACTION_MOVE to 250f, MotionEvent.ACTION_MOVE to 100f, MotionEvent.ACTION_UP to 100f)
            .forEach { (action, x) -> rows.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), action, x, y, 0)) }
        advance(200)
        assertTrue(list.row(1).findViewById<View>(R.id.contentLL).translationX < 0)
        // After the edit, the edited address leads the list as the default, so row 1 is now the
        // other address, and deleting it leaves one.
        list.row(1).click(R.id.deleteTV)
        waitUntil { !list.texts().contains("锦绣路1888弄6号302室") }
        assertEquals(listOf("文三路100号"), saved().map { it.detail })
    }

    @Test
    fun anEmptyContactMobileOrRegionIsRefusedAndTheServerRefusesAWrongMobile() {
        val list = addresses()
        list.click(R.id.bottomTV)
        val edit = opened(list)
        val save = edit.findViewById<View>(R.id.bottomTV)
        edit.type(R.id.contactET, "王小明")
        edit.type(R.id.mobileET, "123")
        edit.type(R.id.detailET, "长安街1号")
        // Save stays disabled until contact, mobile, detail and region are all filled. A mobile of
        // one space counts as empty, but a short number such as 123 enables the button.
        assertFalse(save.isEnabled)
        pickRegion(edit)
        assertTrue(save.isEnabled)
        edit.type(R.id.contactET, "")
        assertFalse(save.isEnabled)
        edit.type(R.id.contactET, "王小明")
        edit.type(R.id.mobileET, " ")
        assertFalse(save.isEnabled)
        edit.type(R.id.mobileET, "123")
        // Saving with 123 produces a toast, keeps the editor open and leaves the server's two
        // addresses unchanged.
        edit.click(R.id.bottomTV)
        waitUntil { lastToast() == "请输入正确的手机号码" }
        assertFalse(edit.isFinishing)
        assertEquals(2, saved().size)
    }

    @Test
    fun anAddressPickedForTheOrderReplacesTheDefaultOne() {
        // The test enters through the router at a product page; buying then opens the order
        // screen, which shows the default address.
        val detail = route("/pages/product-detail/product-detail?id=t1")
        detail.waitFor("立即购买")
        detail.click(R.id.buyTV)
        val create = opened(detail)
        create.waitFor("锦绣路1888弄6号302室")
        create.click(R.id.addressHeaderLL)
        val list = opened(create)
        assertTrue(list is AddressActivity)
        list.waitFor("文三路99号创意园B座")
        // Opened from an order, the list marks the address in use. Tapping another row's content
        // hands that address back, finishes the list and updates the order screen.
        assertEquals(View.VISIBLE, list.row(0).findViewById<View>(R.id.selectedIV).visibility)
        list.row(1).click(R.id.contentLL)
        assertTrue(list.isFinishing)
        assertTrue(create.texts().containsAll(listOf("浙江省杭州市西湖区", "文三路99号创意园B座")))
    }
}
