package galretor.app

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage

import com.google.gson.JsonObject
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.youth.banner.Banner

import galretor.core.Core

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkInfo

import stubserver.StubServer

import java.time.Duration

/** Drives the browsing screens as a user does: taps texts, scrolls and drags lists. */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
abstract class BrowsingTest : AppTest() {

    fun View.find(text: String): View? = when {
        visibility != View.VISIBLE -> null
        this is TextView && this.text.toString().trim() == text -> this
        this is ViewGroup -> (0 until childCount).asSequence().mapNotNull { getChildAt(it).find(text) }.firstOrNull()
        else -> null
    }

    /** Taps the text on screen once it shows, through the view that takes the tap. */
    fun View.tap(text: String) {
        var view: View? = null
        waitUntil { find(text).also { view = it } != null }
        while (!view!!.isClickable) view = view!!.parent as View
        check(view!!.performClick())
        waitUntil { true }
    }

    /** Taps these texts in turn, each while the reply to the tap before it is on its way back. */
    fun View.tapAhead(vararg texts: String) = texts.forEachIndexed { i, text ->
        if (i > 0) for (wait in 1..250) if (shadowOf(Looper.getMainLooper()).isIdle) Thread.sleep(20)
        generateSequence(find(text)) { it.parent as? View }.first { it.isClickable }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    val Activity.screen: View get() = window.decorView

    fun Activity.tap(text: String) = screen.tap(text)

    fun Activity.type(text: String, id: Int = R.id.searchET) = findViewById<EditText>(id).setText(text)

    /** The page of the main screen's tab that this fragment shows. */
    inline fun <reified T : Fragment> Activity.page(): View =
        (this as FragmentActivity).supportFragmentManager.fragments.first { it is T }.requireView()

    /** Each row of the list on screen, scrolled into view in turn; only a drag up ([loadMore]) pages it. */
    fun View.rowViews(): Sequence<View> {
        findViewById<SmartRefreshLayout?>(R.id.refreshL)?.setEnableAutoLoadMore(false)
        val list = findViewById<RecyclerView>(R.id.contentRV)
        val count = { if (list.isShown) list.adapter?.itemCount ?: 0 else 0 }
        return generateSequence(0) { it + 1 }.takeWhile { it < count() }.mapNotNull { i ->
            list.scrollToPosition(i)
            for (frame in 1..100) if (list.findViewHolderForAdapterPosition(i) == null && i < count()) list.requestLayout().also { advance(10) }
            list.findViewHolderForAdapterPosition(i)?.itemView
        }
    }

    fun View.rowTexts() = texts().map { it.trim() }.filter { it.isNotEmpty() }

    /** The texts of each row of the list. */
    fun View.rows(): List<List<String>> = rowViews().map { it.rowTexts() }.toList().also {
        findViewById<RecyclerView>(R.id.contentRV).scrollToPosition(0)
        waitUntil { true }
    }

    /** Taps the last of these texts in the first row that shows them all. */
    fun View.tapRow(vararg texts: String) = rowViews().first { it.rowTexts().containsAll(texts.toList()) }.tap(texts.last())

    fun Activity.rows() = screen.rows()

    /** The names of the rows that show a price. */
    fun View.products(): List<String> = rows().filter { row -> row.any { it.startsWith("¥") } }.map { it.first() }

    fun Activity.products() = screen.products()

    fun View.products(count: Int): List<String> {
        waitUntil { products().size == count }
        return products()
    }

    fun Activity.products(count: Int) = screen.products(count)

    fun View.refreshLayout(): SmartRefreshLayout = findViewById(R.id.refreshL)

    /** Drags the list down by this distance (up when negative) and lets it go. */
    fun View.drag(distance: Float) {
        val layout = refreshLayout()
        val start = SystemClock.uptimeMillis()
        val (x, y) = layout.width / 2f to layout.height / 2f
        layout.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0))
        for (step in 1..10) {
            advance(16)
            layout.dispatchTouchEvent(MotionEvent.obtain(start, start + 16L * step, MotionEvent.ACTION_MOVE, x, y + distance * step / 10, 0))
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(start, start + 176, MotionEvent.ACTION_UP, x, y + distance, 0))
        advance(2000)
    }

    /** Pulls the list down to refresh it. */
    fun View.pull() = drag(600f)

    /** Scrolls to the end of the list and drags it further up to load its next page. */
    fun View.loadMore() {
        val list = findViewById<RecyclerView>(R.id.contentRV)
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        waitUntil { true }
        drag(-600f)
        waitUntil { advance(10); !refreshLayout().isLoading }
    }

    /** Taps the page the banner shows. */
    fun View.tapBanner() {
        val pages = findViewById<Banner<*, *>>(R.id.banner).viewPager2
        (pages.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pages.currentItem)!!.itemView.performClick()
    }

    /** Follows a route of the app's Router from this screen to the screen it starts. */
    fun Activity.route(path: String): Intent {
        Router.navigate(this, path)
        return shadowOf(this).nextStartedActivity ?: error("nothing started for $path")
    }

    fun assertOpens(intent: Intent?, type: Class<*>, vararg extras: Pair<String, Any?>) {
        assertEquals(type.name, intent?.component?.className)
        assertEquals(extras.toMap(), intent!!.extras?.let { e -> e.keySet().associateWith { e.get(it) } } ?: emptyMap<String, Any?>())
    }

    fun setOnline(online: Boolean) {
        val manager = Core.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(manager).setActiveNetworkInfo(if (!online) null else ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
    }

    /** A field of the server's store, for states its seed does not have. */
    @Suppress("UNCHECKED_CAST")
    fun <T> serverState(name: String): T {
        val store = StubServer::class.java.getDeclaredField("store").also { it.isAccessible = true }.get(server)
        return store.javaClass.getDeclaredField(name).also { it.isAccessible = true }.get(store) as T
    }

    val serverProducts get() = serverState<MutableMap<String, JsonObject>>("products")

    /** Adds copies of a server product, named after it with a number. */
    fun copyProduct(id: String, count: Int) = (1..count).forEach { n ->
        serverProducts["$id-c$n"] = serverProducts[id]!!.deepCopy().apply {
            addProperty("id", "$id-c$n")
            addProperty("name", "${get("name").asString} $n")
        }
    }

    /** WeChat as installed on a device: its signed package, and its provider, keeping the SDK's requests. */
    class WeChat : ContentProvider() {
        companion object {
            val requests = mutableListOf<List<String?>>()

            /** Mini-program launches: app id, program, path, type, extra data. */
            fun launches() = requests.filter { it[0] == "launchWXMiniprogram" }.map { it.drop(1) }
        }

        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, args: Array<String>?, o: String?) =
            null.also { requests += listOf(uri.lastPathSegment) + args.orEmpty() }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, args: Array<String>?) = 0
    }

    fun installWeChat() {
        val sdk = javaClass.classLoader!!.getResourceAsStream("com/tencent/mm/opensdk/openapi/WXApiImplComm.class")!!.readBytes()
        val certificate = Regex("308202eb[0-9a-f]+").find(String(sdk, Charsets.ISO_8859_1))!!.value
        shadowOf(Core.instance.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            @Suppress("DEPRECATION")
            signatures = arrayOf(Signature(certificate))
        })
        Robolectric.setupContentProvider(WeChat::class.java, "com.tencent.mm.sdk.comm.provider")
        WeChat.requests.clear()
    }
}
